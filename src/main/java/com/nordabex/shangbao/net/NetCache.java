/*
 * Stores response text for request URLs as files in the app cache directory, one file per URL,
 * named by turning punctuation into '+'. A lookup returns the stored text only while the file's
 * age fits a limit. That limit is chosen from the network state last written to
 * AbstractBaseActivity.mNetWorkState by NetUtils.isNetAvailable. One shared instance is built on
 * the first getInstance call, using the context passed then.
 */
package com.nordabex.shangbao.net;

import android.content.Context;
import android.util.Log;

import com.nordabex.shangbao.base.AbstractBaseActivity;
import com.nordabex.shangbao.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * NetCache
 * 
 */
final class NetCache {
	private final String TAG = "NetCache";
	// 缓存目录
	private String mSdcardDataDir;
	// 单例实例
	private static NetCache mNetCache;

	// 手机网络下缓存过期时间
	private int CONFIG_CACHE_MOBILE_TIMEOUT = 60 * 60 * 1000;// 1Hour
	// WIFI网络下缓存过期时间
	private int CONFIG_CACHE_WIFI_TIMEOUT = 5 * 60 * 1000;// 5Mins

	/**
	 * 构造函数
	 * 
	 * @param baseActivity
	 */
	private NetCache(Context baseActivity) {
		// 获得缓存目录
		if (mSdcardDataDir == null) {
			// The cache directory comes from the first context. The connectivity check sets
			// mNetWorkState before any lookup reads it.
			mSdcardDataDir = baseActivity.getCacheDir().toString();
			NetUtils.isNetAvailable(baseActivity);
		}
	}

	/**
	 * 获得实例;
	 * 
	 * @param context
	 */
	protected static NetCache getInstance(Context context) {
		// 获得单例实例。
		if (mNetCache == null)
			mNetCache = new NetCache(context);
		// Later calls return the first instance and ignore their context argument.
		return mNetCache;
	}

	/**
	 * 获得URL对应的本地缓存数据；
	 * 
	 * @param url
	 * @return 没找到或已过期返回null
	 */
	public String getURLCache(String url) {

		String cacheData = null;
		if (url == null) {
			return cacheData;
		}

		File SDCache = new File(mSdcardDataDir + "/"
				+ getCacheDecodeString(url));

		// 检查缓存文件是否可用
		if (SDCache.exists() && SDCache.isFile()) {
			// 判断缓存数据是否还有效
			long Time = System.currentTimeMillis() - SDCache.lastModified();

			if (NetUtils.isDebug)
				Log.d(TAG, SDCache.getAbsolutePath() + " expiredTime:" + Time
						/ (60 * 1000) + "min");

			// 网络可用但缓存修改时间晚于当前时间
			if (AbstractBaseActivity.mNetWorkState != NetUtils.NETWORK_NONE && Time < 0) {
				return cacheData;
			} else if (AbstractBaseActivity.mNetWorkState == NetUtils.NETWORK_NONE
					&& Time > CONFIG_CACHE_WIFI_TIMEOUT) {
				return cacheData;
			} else if (AbstractBaseActivity.mNetWorkState == NetUtils.NETWORK_WIFI
					&& Time > CONFIG_CACHE_WIFI_TIMEOUT) {
				return cacheData;
			} else if (AbstractBaseActivity.mNetWorkState == NetUtils.NETWORK_MOBILE
					&& Time > CONFIG_CACHE_MOBILE_TIMEOUT) {
				// 如果是手机网络，判断是否在有效值内
				return cacheData;
			}

			// 读本地缓存文件
			try {
				// A read failure leaves cacheData null, so the caller treats it as a miss.
				cacheData = FileUtils.readTextFile(SDCache);
			} catch (IOException e) {
				if (NetUtils.isDebug)
					Log.w(TAG, "getUrlCache(String url):" + e.toString());
			}

		}
		
		return cacheData;
	}

	/**
	 * 把URL对应的数据写入缓存
	 * 
	 * @param url
	 * @param cacheData
	 * @throws Exception
	 */
	public void setURLCache(String url, String cacheData) throws Exception {

		File SDCache = new File(mSdcardDataDir + "/"
				+ getCacheDecodeString(url));
		File DIR = new File(mSdcardDataDir + "/");
		try {
			// The directory is passed along with the file.
			FileUtils.writeTextFile(DIR, SDCache, cacheData);
		} catch (IOException e) {
			// The IOException is rewrapped as a plain Exception that names the file path.
			throw new Exception("write " + SDCache.getAbsolutePath()
					+ " data failed!");
		}

	}

	private String getCacheDecodeString(String url) {
		// 将 .:/,%?&= 替换为 +
		String Key = null;
		if (url != null) {
			Key = url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
		}

		return Key;
	}

}
