/*
 * Sends HTTP GET or POST requests through NetUtilExtras after a connectivity check. Plain variants
 * always go to the network. Cache variants try NetCache first and store what they fetch.
 * Parameters arrive as a map, turned into text by map2param for cache keys, or as a ready string.
 * isNetAvailable also writes the active network type into AbstractBaseActivity.mNetWorkState,
 * which NetCache reads to pick an expiry. doGet and doPost fix UTF-8 and return null on failure
 * instead of throwing.
 */
package com.nordabex.shangbao.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nordabex.shangbao.base.AbstractBaseActivity;

import java.util.Map;

/**
 * 网络访问类
 */
public class NetUtils {

	/**
	 * These are compared with the value stored from NetworkInfo.getType(), so they must match the
	 * platform's mobile (0) and wifi (1) type codes.
	 */
	public static final int NETWORK_MOBILE = 0;
	public static final int NETWORK_NONE = -1;
	public static final int NETWORK_WIFI = 1;

	protected Context context;
	private static final String TAG = "NetUtils";

	public final static int TIMEOUT = 10000;

	/**
	 * Gates response logging here and in NetCache.
	 */
	public static boolean isDebug = false;

	public final static class EncodingType {
		public static final String UTF_8 = "UTF-8";
	}

	public static enum RequestType {
		POST, GET
	}

	private NetCache mNetCache;

	private NetUtilExtras mExtras;

	public NetUtils(Context context) {
		this.context = context;
		// Shares the NetCache singleton, whose cache directory comes from whichever context first
		// created it.
		mNetCache = NetCache.getInstance(context);
		mExtras = new NetUtilExtras();
	}

	/**
	 * 采用 Map 参数请求数据
	 * 
	 * @param url
	 * @param parameter
	 *            请求参数
	 * @param encoding
	 *            网络通信编码
	 * @throws Exception
	 */
	public String httpRequest(String url, Map<String, String> parameter,
			String encoding, RequestType requestType) throws Exception {

		String responseStr = null;

		try {

			// The check also refreshes mNetWorkState. A request is never sent when it fails, and
			// the exception carries a fixed message.
			if (!isNetAvailable(context)) {
				throw new Exception("\u7f51\u7edc\u4e0d\u901a");
			}

			// Both enum values are handled. A null requestType makes the enum switch throw a
			// NullPointerException.
			switch (requestType) {
			case GET:
				responseStr = mExtras.doGetRequest(url, parameter, encoding);
				break;
			case POST:
				responseStr = mExtras.doPostRequest(url, parameter, encoding);
				break;
			}
		} catch (Exception e) {
			throw e;
		}

		if (isDebug)
			Log.d("ResponseString", responseStr);

		return responseStr;
	}

	/**
	 * 采用字符串参数请求数据
	 * 
	 * @param url
	 *            URL地址
	 * @param parameter
	 *            字符串请求参数
	 * @param encoding
	 *            网络编码
	 * @param requestType
	 *            方式=> POST or GET
	 */
	public String httpRequest(String url, String parameter, String encoding,
			RequestType requestType) throws Exception {

		String responseStr = null;

		try {

			if (!isNetAvailable(context)) {
				throw new Exception("\u7f51\u7edc\u4e0d\u901a");
			}

			switch (requestType) {
			case GET:
				responseStr = mExtras.doGetRequest(url, parameter, encoding);
				break;
			case POST:
				responseStr = mExtras.doPostRequest(url, parameter, encoding);
				break;
			}
		} catch (Exception e) {
			throw e;
		}

		if (isDebug)
			Log.d("ResponseString", responseStr);

		return responseStr;

	}

	/**
	 * 采用 Map 请求方式访问网路（利用网路缓存）
	 * 
	 * @param url
	 * @param parameter
	 * @throws Exception
	 */
	public String httpRequestCache(String url, Map<String, String> parameter,
			String encoding, RequestType requestType) throws Exception {
		String responseStr = null;
		// 读取本地缓存
		responseStr = getURLCache(url, parameter);

		try {

			// An empty cached string counts as a miss, just like null.
			if (responseStr == null || responseStr.equals("")) {
				if (!isNetAvailable(context)) {
					throw new Exception("\u7f51\u7edc\u4e0d\u901a");
				}

				switch (requestType) {
				case GET:
					responseStr = mExtras.doGetRequest(url, parameter, encoding);
					break;
				case POST:
					responseStr = mExtras
							.doPostRequest(url, parameter, encoding);
					break;
				}

				// The fetched text is stored under the same key used for the lookup. A write
				// failure throws here even though the request succeeded.
				setURLCache(url, parameter, responseStr);
			}

		} catch (Exception e) {
			throw e;
		}

		if (isDebug)
			Log.d("ResponseString", responseStr);

		return responseStr;
	}

	/**
	 * 采用字符串参数访问网路（利用网路缓存）
	 * 
	 * @param url
	 * @param parameter
	 * @throws Exception
	 */
	public String httpRequestCache(String url, String parameter,
			String encoding, RequestType requestType) throws Exception {
		String responseStr = null;
		// 读取本地缓存
		responseStr = getURLCache(url, parameter);

		try {

			// Same flow as the map version, but the parameter string is appended to the key as
			// given.
			if (responseStr == null || responseStr.equals("")) {
				if (!isNetAvailable(context)) {
					throw new Exception("\u7f51\u7edc\u4e0d\u901a");
				}

				switch (requestType) {
				case GET:
					responseStr = mExtras.doGetRequest(url, parameter, encoding);
					break;
				case POST:
					responseStr = mExtras
							.doPostRequest(url, parameter, encoding);
					break;
				}

				setURLCache(url, parameter, responseStr);
			}

		} catch (Exception e) {
			throw e;
		}

		if (isDebug)
			Log.d("ResponseString", responseStr);

		return responseStr;
	}

	/**
	 * HttpGet 请求
	 * 
	 * @param url
	 * @param nameValuePairs
	 */
	public String doGet(String url, String nameValuePairs) {
		String result = null;

		try {
			// Any exception, including no network, is printed and turned into a null result.
			result = httpRequest(url, nameValuePairs, NetUtils.EncodingType.UTF_8, RequestType.GET);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * HttpGet 请求
	 * 
	 * @param url
	 * @param map
	 */
	public String doGet(String url, Map<String, String> map) {
		String result = null;

		try {
			// Map parameters are encoded as UTF-8 by the GET path.
			result = httpRequest(url, map, NetUtils.EncodingType.UTF_8, RequestType.GET);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * HttpPost 请求
	 * 
	 * @param url
	 * @param nameValuePairs
	 */
	public String doPost(String url, String nameValuePairs) {
		String result = null;

		try {
			// Same as doGet but sent as a POST, with failures also returning null.
			result = httpRequest(url, nameValuePairs, NetUtils.EncodingType.UTF_8, RequestType.POST);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * HttpPost 请求
	 * 
	 * @param url
	 * @param map
	 */
	public String doPost(String url, Map<String, String> map) {
		String result = null;

		try {
			result = httpRequest(url, map, NetUtils.EncodingType.UTF_8,
					RequestType.POST);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 检查网露是否有效
	 * 
	 * @param mContext
	 */
	public static boolean isNetAvailable(Context mContext) {
		boolean bRet = false;

		try {
			// Any exception below is swallowed and the method returns false. If getSystemService
			// itself throws, mNetWorkState is left unchanged.
			ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// The state is reset first, so a failed or disconnected check leaves NETWORK_NONE.
			AbstractBaseActivity.mNetWorkState = NETWORK_NONE;// 未发现有效网络连接

			// 检查网络连接
			if (mConnectivityManager != null) {
				NetworkInfo mNetworkInfo = mConnectivityManager
						.getActiveNetworkInfo();

				// Requires both isConnected() and the CONNECTED state before the network counts as
				// available.
				if (mNetworkInfo != null && mNetworkInfo.isConnected()
						&& mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
					bRet = true;
					// The raw platform type is stored, which NetCache compares with NETWORK_WIFI
					// and NETWORK_MOBILE.
					AbstractBaseActivity.mNetWorkState = mNetworkInfo.getType();
					if (isDebug) {
						Log.d(TAG, "NetWorkType:" + mNetworkInfo.getType());
					}
				}
			}
		} catch (Exception e) {
		}
		return bRet;
	}

	// ---------------------网络缓存操作------------------------------//

	/**
	 * 采用请求字符串设置本地数据
	 * 
	 * @param urlPath
	 * @param parameter
	 * @param cacheData
	 * @throws Exception
	 */
	private void setURLCache(String urlPath, Map<String, String> parameter,
			String cacheData) throws Exception {
		mNetCache.setURLCache(urlPath + (urlPath.contains("?") ? "&" : "?")
				+ mExtras.map2param(parameter), cacheData);
	}

	private void setURLCache(String urlPath, String parameter, String cacheData)
			throws Exception {
		mNetCache.setURLCache(urlPath + (urlPath.contains("?") ? "&" : "?")
				+ parameter, cacheData);
	}

	/**
	 * 采用请求字符串获取缓存数据
	 * 
	 * @param urlPath
	 * @param parameter
	 */
	private String getURLCache(String urlPath, Map<String, String> parameter) {
		// Uses the same map2param conversion as the map setter, so lookup and store build the same
		// key for the same map.
		return mNetCache.getURLCache(urlPath
				+ (urlPath.contains("?") ? "&" : "?")
				+ mExtras.map2param(parameter));
	}

	private String getURLCache(String urlPath, String parameter) {
		return mNetCache.getURLCache(urlPath
				+ (urlPath.contains("?") ? "&" : "?") + parameter);
	}

}
