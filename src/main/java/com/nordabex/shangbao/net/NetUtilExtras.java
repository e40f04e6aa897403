/*
 * Performs blocking HTTP GET and POST with HttpURLConnection. Map parameters are first URL-encoded
 * into k=v pairs; GET appends them to the URL and POST sends them as a form body, both through the
 * private request method. Any status other than 200 and any I/O error reach the caller as an
 * exception, and the body is decoded with the caller's encoding.
 */
package com.nordabex.shangbao.net;

import com.nordabex.shangbao.util.FileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP 请求：GET 参数接在 URL 后，POST 参数为表单；失败时抛出异常
 */
public class NetUtilExtras {

	public String doGetRequest(String url, Map<String, String> parameter, String encoding) throws Exception {
		return doGetRequest(url, map2param(parameter), encoding);
	}

	public String doGetRequest(String url, String parameter, String encoding) throws Exception {
		if (parameter != null && !parameter.isEmpty()) {
			url = url + (url.contains("?") ? "&" : "?") + parameter;
		}
		return request(url, null, encoding);
	}

	public String doPostRequest(String url, Map<String, String> parameter, String encoding) throws Exception {
		return doPostRequest(url, map2param(parameter), encoding);
	}

	public String doPostRequest(String url, String parameter, String encoding) throws Exception {
		// Null becomes an empty body so the call stays a POST, since request treats a null form as
		// GET.
		return request(url, parameter == null ? "" : parameter, encoding);
	}

	/**
	 * k=v&k2=v2，键和值按 UTF-8 编码
	 */
	public String map2param(Map<String, String> map) {
		StringBuilder param = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (param.length() > 0) {
					param.append('&');
				}
				// Keys and values are always UTF-8 encoded here, whatever encoding the request
				// methods are given; URLEncoder turns a space into +, so "台 1" becomes the query
				// NetUtilsTest expects.
				param.append(URLEncoder.encode(entry.getKey(), NetUtils.EncodingType.UTF_8)).append('=')
						.append(URLEncoder.encode(entry.getValue(), NetUtils.EncodingType.UTF_8));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this path is not reached in practice;
			// wrapping keeps map2param free of checked exceptions.
			throw new IllegalStateException(e);
		}
		return param.toString();
	}

	/**
	 * form 为 null 时 GET，否则以 form 为请求体 POST
	 */
	private String request(String url, String form, String encoding) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(NetUtils.TIMEOUT);
			connection.setReadTimeout(NetUtils.TIMEOUT);
			if (form != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + encoding);
				// The body must be written before getResponseCode, which is what sends the request
				// and waits for the answer.
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes(encoding));
				out.close();
			}
			int code = connection.getResponseCode();
			// Only 200 counts as success; other 2xx codes throw as well, with code and URL in the
			// message.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + code + " " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				return new String(FileUtils.readAll(in), encoding);
			} finally {
				in.close();
			}
		} finally {
			// Runs on every path, including the throws above.
			connection.disconnect();
		}
	}
}
