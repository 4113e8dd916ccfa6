/*
 * Fetches a URL's body as text without caching, with 2 s connect and 4 s read timeouts; any
 * failure, such as a bad URL or a timeout, returns null.
 */
package com.evdarix.lib.mlkc.utilities;

import java.net.URL;
import java.net.URLConnection;

public class UrlUtils {

	public static String readUrlContent(String url) {
		try {
			URL url_ = new URL(url);
			URLConnection connection = url_.openConnection();
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(4000);

			return StreamUtils.readStreamToString(connection.getInputStream());
		} catch (Exception e) {
			// ignored
		}

		return null;
	}
}
