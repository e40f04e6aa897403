/*
 * Reads and writes string values in named private SharedPreferences files, opening the file by
 * name on each call. Every write goes through commit, which writes synchronously and returns
 * whether it succeeded.
 */
package com.nordabex.shangbao.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 以文件名区分的 SharedPreferences 读写，写入的结果为是否已提交
 */
public class BaseSharedPreferences {
	private Context mContext;

	public BaseSharedPreferences(Context context) {
		mContext = context;
	}

	private SharedPreferences getPreferences(String file) {
		return mContext.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public String getStringParam(String file, String key) {
		// A missing key gives null.
		return getPreferences(file).getString(key, null);
	}

	public boolean insertOrUpdateParam(String file, String key, String value) {
		return getPreferences(file).edit().putString(key, value).commit();
	}

	/**
	 * All entries go through one editor and one commit, so a single result covers the whole map.
	 */
	public boolean insertOrUpdateParam(String file, Map<String, String> map) {
		SharedPreferences.Editor editor = getPreferences(file).edit();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		return editor.commit();
	}

	public boolean deleteParam(String file, String key) {
		return getPreferences(file).edit().remove(key).commit();
	}

	public boolean deleteConfigFile(String file) {
		// Removes every key of the file in one commit.
		return getPreferences(file).edit().clear().commit();
	}
}
