package as.you.app.loader;

import as.you.wish.util.Logger;
import as.you.wish.core.util.IOUtils;
import as.you.wish.f.g.ContentType;
import as.you.wish.f.f.ServerClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class ResourceLoader {

	private URI uri = null;

	private int readTimeout = 60000;

	private int connectTimeout = 10000;

	private String cookie = null;

	public ResourceLoader(URI uri) {
		this.uri = uri;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Only the file, http and https schemes are handled; any other scheme returns null.
	 */
	public ContentResult load() throws IOException {
		ContentResult result = null;
		String scheme = uri.getScheme();

		if ("file".equals(scheme)) {
			result = loadFile();
		} else if ("http".equals(scheme)) {
			result = loadHttp(false);
		} else if ("https".equals(scheme)) {
			result = loadHttp(true);
		}
		return result;
	}

	/**
	 * The result is always reported as text/html. Gzip is tried first, then the first zip entry,
	 * then the raw file.
	 */
	private ContentResult loadFile() throws IOException {
		File file = new File(uri);
		InputStream in = null;
		FileInputStream fin = new FileInputStream(file);
		try {
			in = new GZIPInputStream(fin);
		} catch (IOException e) {
			// not gzip: try zip, then fall back to the plain file
			fin.close();
			ZipInputStream zip = null;
			in = zip = new ZipInputStream(new FileInputStream(file));
			// Moves the stream to the first entry's data. With no entry, the file is reopened and
			// read as is.
			if (zip.getNextEntry() == null) {
				zip.close();
				in = new FileInputStream(file);
			}
		}

		ByteArrayOutputStream bout = new ByteArrayOutputStream(100);

		IOUtils.copy(in, bout, true);

		return new ContentResult(new ContentType("text/html"), bout.toByteArray());

	}

	/**
	 * A 3xx response replaces uri with the Location target and loads again. 4xx and 5xx codes are
	 * only logged, and the body is still read.
	 */
	private ContentResult loadHttp(boolean secure) throws MalformedURLException, IOException, SocketTimeoutException {
		HttpURLConnection connection = ServerClock.openConnection(uri.toURL(), connectTimeout, readTimeout);
		connection.setRequestProperty("User-Agent",
				"Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.7.10) Gecko/20050716 Firefox/1.0.6");
		if (getCookie() != null)
			connection.setRequestProperty("Cookie", getCookie());

		connection.connect();
		int resCode = connection.getResponseCode();
		// Groups codes by class through integer division, e.g. 302 / 100 = 3.
		switch (resCode / 100) {
		case 1:
		case 2:
			break;
		case 3:
			URI newUri = null;
			try {
				newUri = new URI(connection.getHeaderField("location"));
			} catch (URISyntaxException e) {
				throw new IOException("Invalid URL");
			}

			uri = newUri;

			connection.disconnect();
			if (Logger.isVerboseEnabled())
				Logger.verbose("Connection has disconnected: " + connection);

			// Only an "https" scheme makes the next request secure.
			if (newUri.getScheme().equals("https"))
				return loadHttp(true);
			return loadHttp(false);

		case 4:
			Logger.warning("HTTP 40x Error");
			break;

		case 5:
			Logger.warning("HTTP 50x Error");
			break;
		default:
			Logger.warning("HTTP Error");
		}

		ByteArrayOutputStream bAOS = new ByteArrayOutputStream(100);
		InputStream in = null;

		// getInputStream throws for codes of 400 and above; their body is read from the error stream.
		if (resCode < 400) {
			in = connection.getInputStream();
			IOUtils.copy(in, bAOS, true);
		}

		// The error stream is read only when the normal stream gave no bytes. If both are empty,
		// null is returned.
		if (bAOS.size() == 0) {
			if (connection.getErrorStream() != null) {
				in = connection.getErrorStream();
				IOUtils.copy(in, bAOS);
			}
		}

		if (bAOS.size() == 0)
			return null;
		ContentType contentType = new ContentType(connection.getContentType());
		return new ContentResult(contentType, bAOS.toByteArray());

	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

}
