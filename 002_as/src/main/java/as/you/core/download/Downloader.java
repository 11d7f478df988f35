/*
 * Fetches the bytes behind a URI and wraps them with a content type. fetch picks a path from the
 * scheme. File URIs are read locally, trying gzip, then zip, then raw bytes. http and https go
 * through fetchHttp, which follows 3xx redirects by calling itself again. The cookie and timeouts
 * are instance state read by fetchHttp, so set them before fetch. Any other scheme yields null.
 */
package as.you.core.download;

import as.you.wish.util.Log;
import as.you.wish.common.util.IOUtils;
import as.you.wish.f.f.HttpUtil;
import as.you.wish.f.g.ContentType;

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

public class Downloader {

	/**
	 * Target of fetch; fetchHttp overwrites it when it follows a redirect, so it ends at the last
	 * redirect target.
	 */
	private URI uri = null;
	/**
	 * Milliseconds, passed straight to HttpURLConnection: 60 s to connect and 10 s per read.
	 */
	private int connectTimeout = 60000;
	private int readTimeout = 10000;
	private String cookie = null;

	public Downloader(URI uri) {
		this.uri = uri;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public DownloadResponse fetch() throws IOException {
		DownloadResponse response = null;
		String protocol = uri.getScheme();
		if ("file".equals(protocol)) {
			response = fetchFile();
		} else if ("http".equals(protocol)) {
			response = fetchHttp(false);
		} else if ("https".equals(protocol)) {
			response = fetchHttp(true);
		}
		return response;
	}

	// Reads the file as gzip, then as zip, else as plain data
	private DownloadResponse fetchFile() throws IOException {
		InputStream in = null;
		File file = new File(uri);
		FileInputStream fin = new FileInputStream(file);
		try {
			in = new GZIPInputStream(fin);
		} catch (IOException e) {
			// The gzip header check failed, so the consumed stream is closed and the file is
			// reopened from the start to try zip.
			fin.close();
			in = new ZipInputStream(new FileInputStream(file));
			// A null first entry means the data is not a zip archive, so the file is reopened once
			// more as plain bytes.
			if ((((ZipInputStream) in)).getNextEntry() == null) {
				in.close();
				in = new FileInputStream(file);
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(100);
		IOUtils.copy(in, out, true);

		// File content is labelled text/html whatever the bytes are.
		return new DownloadResponse(new ContentType("text/html"), out.toByteArray());
	}

	private DownloadResponse fetchHttp(boolean https) throws MalformedURLException, IOException, SocketTimeoutException {

		HttpURLConnection conn = HttpUtil.openConnection(uri.toURL());
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);

		String userAgent = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.7.10) Gecko/20050716 Firefox/1.0.6";
		conn.setRequestProperty("User-Agent", userAgent);
		if (getCookie() != null) {
			conn.setRequestProperty("Cookie", getCookie());
		}

		conn.connect();

		// Codes are grouped by hundreds, e.g. 404 / 100 = 4 and 302 / 100 = 3.
		switch (conn.getResponseCode() / 100) {

		case 4:
			Log.warn("HTTP 40x Error");
			break;

		case 5:
			Log.warn("HTTP 50x Error");
			break;

		case 1:
		case 2:
			break;

		case 3:
			URI newUri;
			try {
				newUri = new URI(conn.getHeaderField("location"));
			} catch (URISyntaxException e) {
				throw new IOException("Invalid URL");
			}
			uri = newUri;

			conn.disconnect();

			if (Log.isVerbose()) {
				Log.verbose("Connection has disconnected: " + conn);
			}

			// Each redirect opens a fresh connection to the new URI with the same cookie and
			// timeouts.
			if (newUri.getScheme().equals("https")) {
				return fetchHttp(true);
			} else {
				return fetchHttp(false);
			}

		default:
			Log.warn("HTTP Error");
			break;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(100);
		// A body is read only for codes below 400; the error stream is used when nothing was read
		// and that stream exists.
		if (conn.getResponseCode() < 400) {
			InputStream in = conn.getInputStream();
			IOUtils.copy(in, out, true);
		}

		if (out.size() == 0 && conn.getErrorStream() != null) {
			IOUtils.copy(conn.getErrorStream(), out);
		}

		// If neither stream produced bytes, the caller gets null rather than an empty response.
		if (out.size() == 0) {
			return null;
		}

		ContentType contentType = new ContentType(conn.getContentType());

		DownloadResponse response = new DownloadResponse(contentType, out.toByteArray());

		return response;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
}
