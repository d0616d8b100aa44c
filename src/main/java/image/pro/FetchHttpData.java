/*
 * Downloads a URL's body as UTF-8 text over HttpURLConnection, copying it through Globals.copy and
 * closing the stream through Globals.closeStream whether or not the download succeeded.
 */
package image.pro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FetchHttpData {
	/**
	 * GETs the URL and returns the body as text. Any failure gives "", since callers run regexes
	 * over the result.
	 */
	public static String fetch2(String url) {
		InputStream in = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// The limits are in milliseconds, 15 s to connect and 30 s between reads; a timeout
			// throws and so also ends in the empty result.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			Globals.copy(in, body);
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			Globals.closeStream(in);
		}
	}
}
