package as.you.wish.f.f;

import as.you.wish.f.Log;
import as.you.wish.young.RequestManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Calendar;

public class HttpUtil {

	/**
	 * Line break string (CR+LF).
	 */
	public static final String LINE_BREAK = "\r\n";
	/**
	 * Connection timeout (ms).
	 */
	private final static int CONNECT_TIMEOUT = 10000;

	/**
	 * Read timeout (ms).
	 */
	private final static int READ_TIMEOUT = 10000;

	/**
	 * Get the server datetime.
	 * 
	 * @return The first line returned by the server, holding its datetime.
	 * @throws Exception
	 *             If there is an error during the operation.
	 */
	public static String getServerDatetime(URL serverUrl) throws Exception {
		try {
			if (Log.isDebugEnabled()) {
				Log.info("Getting Server Datetime");
			}
			// Both timeouts are 10000 ms, so a server that never answers fails after about ten
			// seconds at each stage instead of blocking the caller.
			HttpURLConnection connection = HttpUtil.openConnectionWithTimeouts(serverUrl, CONNECT_TIMEOUT, READ_TIMEOUT);
			// Any status other than 200 is treated as a failure before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Cannot retrieve server datetime");
			}
			BufferedReader connectionReader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), Charset.defaultCharset()));
			try {
				// Only the first line is returned; it is null if the body is empty.
				String datetime = connectionReader.readLine();
				if (Log.isDebugEnabled()) {
					Log.info("Server Datetime: " + datetime);
				}
				return datetime;
			} finally {
				// Closing the reader also closes the connection's input stream.
				connectionReader.close();
			}
		} catch (Exception e) {
			// handles all exceptions equally
			Log.error(e);
			// Every failure, including the IOException above, is logged and then rethrown wrapped
			// in a plain Exception, so callers see one exception type.
			throw new Exception(e);
		}
	}

	/**
	 * Open a new HttpUrlConnection to the given URL.
	 * 
	 * @param url
	 *            URL of the connection.
	 * @throws IOException
	 *             Throws an error if there is an error during the operation.
	 */
	public static HttpURLConnection openConnection(URL url) throws IOException {
		// Proxy.NO_PROXY makes the connection go direct even if a system proxy is configured.
		final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		// setFollowRedirects is static, so it changes the default for every HttpURLConnection
		// created afterwards in the JVM, not only this one.
		HttpURLConnection.setFollowRedirects(true);
		urlConnection.setRequestProperty("Accept-Language", "fr,en");
		return urlConnection;
	}

	/**
	 * Open an HttpUrlConnection to the given URL with the given timeouts.
	 * 
	 * @param url
	 *            URL of the connection.
	 * @param connectTimeout
	 *            Connection timeout.
	 * @param readTimeout
	 *            Read timeout.
	 * @throws IOException
	 *             Throws an error if there is an error during the operation.
	 */
	public static HttpURLConnection openConnectionWithTimeouts(URL url, int connectTimeout, int readTimeout)
			throws IOException {
		final HttpURLConnection urlConnection = HttpUtil.openConnection(url);
		urlConnection.setConnectTimeout(connectTimeout);
		urlConnection.setReadTimeout(readTimeout);
		return urlConnection;
	}

	/**
	 * Converts the String made from the byte array (default charset) into a printable String (the character
	 * replacement happens here).
	 * 
	 * @param bytes
	 *            Bytes to be converted.
	 * @return A printable string.
	 */
	public static String toPrintable(byte[] bytes) {
		// Decodes with the default charset. Spaces and control bytes 0, 5, 6 and 7 become '.', and
		// line controls become escapes. For example, "a b\n" becomes "a.b\\n".
		return new String(bytes).replace(' ', '.').replace((char) 0, '.').replace((char) 5, '.').replace((char) 6, '.')
				.replace((char) 7, '.').replace("\b", "\\b").replace("\f", "\\f").replace("\n", "\\n")
				.replace("\r", "\\r").replace("" + (char) 13 + (char) 10, "\\n");
	}

	/**
	 * Get current server calendar date.
	 * 
	 * @return The current server time.
	 * @throws Exception
	 *             Throws an error if not able to determine current server time.
	 */
	public static Calendar getServerDate() throws Exception {
		// Starts from the local current time, so the hour, minute and other fields not set below
		// keep their local values.
		final Calendar date = Calendar.getInstance();
		// The first line must start with three colon-separated decimal fields. Fewer fields throw
		// ArrayIndexOutOfBoundsException, and non-numeric fields throw NumberFormatException.
		final String[] dateSplit = getServerDatetime(RequestManager.serverUrl).split(":", 4);
		date.set(Calendar.YEAR, Integer.parseInt(dateSplit[0], 10));
		date.set(Calendar.MONTH, Integer.parseInt(dateSplit[1], 10) - 1);
		date.set(Calendar.DATE, Integer.parseInt(dateSplit[2], 10));
		return date;
	}
}
