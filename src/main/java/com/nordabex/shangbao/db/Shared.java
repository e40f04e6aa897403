/*
 * Keeps settings in one preferences file, named by SHARED_KEY, by passing that name to each read,
 * write and delete of the base class. Every value is stored as text. The int and boolean getters
 * parse the stored string through Parse, and the int saver turns the number into text first. The
 * key constants name the printer and paper settings kept in that file.
 */
package com.nordabex.shangbao.db;

import android.content.Context;

import com.nordabex.shangbao.base.BaseSharedPreferences;
import com.nordabex.shangbao.util.Parse;

import java.util.Map;

public class Shared extends BaseSharedPreferences{
	public static final String PAGER_TYPE = "pager_type";//当前打印的纸张规格
	public static final String PRINTER_TYPE = "printer_type";//当前选中的打印机类型
	public static final String PRINTER_IP = "printer_ip";//当前选中的打印机IP
	public static final String PRINTER_PORT = "printer_port";//当前选中的打印机端口
	public static final String PRINTER_ADDRESS = "printer_address";//当前选中的打印机地址
	public static final String HOST = "host";
	public static final String PRINTER_DEVICE_NAME = "printer_device_name";//当前选中的蓝牙打印机名称
	public static final String PRINTER_DEVICE_ADDRESS = "printer_device_address";//当前选中的蓝牙打印机地址
	/**
	 * 交易参数文件
	 */
	public final static String SHARED_KEY = "hbst_shop";

	public Shared(Context mContext) {
		super(mContext);
	}


	/**
	 * 获取String类型的数据
	 *
	 * @param key
	 */
	public String getStrParam(String key) {
		// Reads from the SHARED_KEY file only, so a key saved with another file name in the base
		// class is not seen here.
		return getStringParam(SHARED_KEY, key);
	}

	/**
	 * 获取int类型的数据
	 *
	 * @param key
	 */
	public int getIntParam(String key) {
		// Reads the text and parses it. A value stored by saveParam(String, int) comes back
		// unchanged, e.g. 9100 is stored as "9100" and read back as 9100.
		return Parse.toInt(getStrParam(key));
	}

	/**
	 * 获取boolean类型的数据
	 *
	 * @param key
	 */
	public Boolean getBoolParam(String key) {
		// Returns a boxed Boolean built by Parse.toBoolean from the stored text.
		return Parse.toBoolean(getStrParam(key));
	}

	/**
	 * 删除指定参数
	 *
	 * @param key
	 */
	public boolean deleteParam(String key) {
		// Removes one key from the SHARED_KEY file. deleteConfigFile removes the whole file.
		return deleteParam(SHARED_KEY, key);
	}

	/**
	 * 删除配置文件
	 */
	public boolean deleteConfigFile() {
		return deleteConfigFile(SHARED_KEY);
	}

	/***
	 * 保存配置文件Map
	 *
	 * @param map
	 *            要保存的Map
	 */
	public boolean saveParam(Map<String, String> map) {
		// Writes every map entry to the SHARED_KEY file in one call.
		return insertOrUpdateParam(SHARED_KEY, map);
	}

	/***
	 * 保存配置文件
	 *
	 * @param key
	 *            key
	 * @param value
	 *            Value
	 */
	public boolean saveParam(String key, String value) {
		return insertOrUpdateParam(SHARED_KEY, key, value);
	}
	/***
	 * 保存配置文件
	 *
	 * @param key
	 *            key
	 * @param value
	 *            Value
	 */
	public boolean saveParam(String key, int value) {
		// Stores the number as decimal text, so other string readers of the same key see digits
		// such as "3".
		return insertOrUpdateParam(SHARED_KEY, key, Integer.toString(value));
	}

}
