package com.qualatia.notificationmediacontrols.utilities;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with HTTP GET and parses the reply as a JSON object.
 */
public class JSONParser {

	private static final String TAG = "JSONParser";

	/**
	 * Returns null when the request or the parse fails.
	 */
	public JSONObject getJSONFromUrl(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			}
			// The whole body is buffered first and decoded as UTF-8, whatever charset the reply
			// declares.
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException | JSONException e) {
			Log.d(TAG, "getJSONFromUrl : " + url, e);
			return null;
		} finally {
			// Null only when the URL or openConnection threw, so there is nothing to close.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
