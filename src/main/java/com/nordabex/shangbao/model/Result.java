/*
 * Carries a response as a code, a message, a string payload and a key-value map created on first
 * use. Its typed getters run either a map entry or the data string through Parse.
 */
package com.nordabex.shangbao.model;

import com.nordabex.shangbao.util.Parse;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Result implements Serializable {

	/**
	 * The field starts at 0, but the no-argument constructor then sets it to 1.
	 */
	private int code = 0;
	private String message;
	private String data;
	private Map<String, Object> map;

	public Result() {
		this.code = 1;
		this.message = "";
	}

	public Result(int code, String message) {
		this.code = code;
		this.message = message;

	}

	/**
	 * The map is created on the first put. Before that, every keyed getter returns null, or 0 for
	 * getInt.
	 */
	public void put(String key, Object value) {
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		map.put(key, value);
	}

	public Object get(String key) {
		return map == null ? null : map.get(key);
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key) {
		// With no map this returns 0 without calling Parse. With a map, a missing key passes null
		// to Parse.toInt.
		return map == null ? 0 : Parse.toInt(get(key));
	}

	public Double getDouble(String key) {
		return map == null ? null : Parse.toDouble(get(key));
	}

	public Date getDate(String key) {
		return map == null ? null : Parse.toDate(get(key));
	}

	public void remove(String key) {
		if (map != null)
			map.remove(key);
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Same value as getData(). The typed no-key getters below parse this data string.
	 */
	public String getString() {
		return data;
	}

	public int getInt() {
		return Parse.toInt(data);
	}

	public Double getDouble() {
		return Parse.toDouble(data);
	}

	public Date getDate() {
		return Parse.toDate(data);
	}
}
