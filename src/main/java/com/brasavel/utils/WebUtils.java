/*
 * Sends an HTTP request to a URL and returns the response body as a string, or an empty string on
 * failure. httpPost uses HttpURLConnection to send a form-encoded POST with no body and reads the
 * reply line by line. httpGet uses Apache HttpClient and reads the whole entity at once. Both take
 * the timeout in seconds and multiply it by 1000, so 5 becomes 5000 milliseconds.
 */
package com.brasavel.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Each call opens and uses its own connection.
 */
public class WebUtils {

	public static String httpPost(String urlPath, int timeout) {
		String result = "";
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Only the read timeout is applied here, so waiting on the connect itself is not
			// bounded by this value.
			conn.setReadTimeout(timeout * 1000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.connect();
			@SuppressWarnings("unused")
			int resCode = conn.getResponseCode();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			// readLine drops line terminators and each line gets CRLF appended, so a body of
			// "a\nb" comes back as "a\r\nb\r\n".
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\r\n");
			}
			result = buffer.toString();
			result = new String(result.getBytes(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		} finally {
			if (conn != null) {
				try {
					// This finally block also runs after the early return in the catch, and
					// getInputStream can itself throw there, which is why it is wrapped.
					conn.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				conn.disconnect();
			}
		}
		return result;
	}

	public static String httpGet(String urlPath, int timeout) {
		String result = "";
		HttpGet httpRequest;
		HttpClient httpclient;
		try {
			httpRequest = new HttpGet(urlPath);
			httpclient = new DefaultHttpClient();
			// The same seconds value bounds both establishing the connection and each wait for
			// socket data.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout * 1000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout * 1000);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			result = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			// request failures are ignored; an empty string is returned
		}
		return result;
	}
}
