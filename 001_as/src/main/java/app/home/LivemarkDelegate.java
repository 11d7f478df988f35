/*
 * Filters HTTP traffic through one proxy exchange by category, so each instance carries one
 * request/response pair. encrypt sees the request first: it records the cookie and URI, classifies
 * the URL from lists and the flag cache, and either returns the delegate marker, returns a request
 * rewritten to add safe=on for Google hosts, or returns null. verify then checks the response
 * headers and notes its encodings, and isValidKey decodes and categorizes the body. The shared
 * state field carries the classification between these three calls, so they must run in that
 * order.
 */
package app.home;

import app.killer.ReportManager;
import as.you.app.home.profiles.model.CategoryFilter;
import as.you.core.home.detection.DetectionContext;
import as.you.core.home.detection.FilterPipeline;
import as.you.c.c.Settings;
import as.you.app.loader.ContentResult;
import as.you.app.analysis.ListManager;
import as.you.app.analysis.RequestContext;
import as.you.core.dictionary.SharedLibraryManager;
import as.you.like.FilterList;
import as.you.wish.words.ExceptionList;
import as.you.wish.words.Flags;
import as.you.wish.words.PackedDictionary;
import as.you.wish.util.Cache;
import as.you.wish.util.Logger;
import as.you.wish.core.util.IOUtils;
import as.you.wish.f.f.ChunkedInputStream;
import as.you.wish.f.g.HttpResponse;
import proxy.server.CipherCodec;
import proxy.server.HttpStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class LivemarkDelegate implements CipherCodec {
	private static final int STATE_NONE = 0;

	private static final int STATE_ALLOWED = 2;

	private static final int STATE_BLOCKED = 1;

	private static final int STATE_DENIED = 3;

	private static final int STATE_CACHED = 4;

	/**
	 * Constant names match lowercased header tokens so that valueOf can map them directly;
	 * decodeStream only decodes gzip, deflate and chunked.
	 */
	private enum ContentEncoding {
		chunked, gzip, compress, deflate, identity, exi, sdch, bzip2, peerdist
	}

	/**
	 * 10 MiB, which is 10485760 bytes; bounds both the declared content-length and how much
	 * decoded body is read.
	 */
	private static final long MAX_BODY_SIZE = 1024 * 1024 * 10;

	private CategoryFilter config;

	/**
	 * Set by encrypt and read by verify and isValidKey, so it must not be reused across unrelated
	 * requests.
	 */
	private int state = STATE_NONE;

	private URI uri;

	private HttpResponse response;

	private ContentEncoding contentEncoding;

	private ContentEncoding transferEncoding;

	private String cookie;

	private DetectionContext categorization;

	/**
	 * Boolean.getBoolean is true only when the system property livemark.safe equals "true",
	 * ignoring case.
	 */
	private boolean safeSearch = Boolean.getBoolean("livemark.safe");

	final String adfMode = "adf";

	final String onMode = "on";

	final String adfValue = "adf";

	final String onFilter = "on";

	final String safeParam = "safe";

	final String sourceParam = "source";

	final String onValue = "on";

	final String hpValue = "hp";

	/**
	 * Begins with "&" so a match cannot land inside a longer parameter name such as "nosafe=".
	 */
	final String safeQuery = "&safe=";

	final String sourceQuery = "&source=";

	public LivemarkDelegate(CategoryFilter config) {
		this.config = config;
	}

	public byte[] encrypt(byte[] orig) {
		byte[] ret = null;

		// The header ends at the first blank line; with no blank line the whole buffer is taken as
		// header.
		int headerSize = IOUtils.indexOf(orig, "\r\n\r\n".getBytes(), 0);

		if (headerSize > 0) {
			headerSize += "\r\n\r\n".length();
		} else {
			headerSize = orig.length;
		}

		HttpResponse req = new HttpResponse(orig, 0, headerSize);

		cookie = req.getHeader("Cookie");

		uri = BlockPages.buildUri(req);

		if (uri != null) {
			state = classifyUrl(uri);

			// STATE_ALLOWED and STATE_CACHED answer at once with the delegate marker; other states
			// pass the request on, rewritten or unchanged, which a null return signals.
			switch (state) {
			case STATE_ALLOWED:
			case STATE_CACHED:
				ret = HttpStreams.DELEGATE_MARKER;
				recordDecision(true);
				break;
			default:
				byte[] newReq = null;

				if (uri.getHost().indexOf("google.") >= 0 && safeSearch) {
					newReq = rewriteQuery(orig, req, safeQuery, onValue);
				}

				if (newReq != null) {
					ret = newReq;
				}

				break;
			}
		}

		return ret;
	}

	/**
	 * Rebuilds the request so that the given query parameter carries the given
	 * value; returns null when it already does or the URI has no query.
	 */
	private byte[] rewriteQuery(byte[] req, HttpResponse httpReq,
			String paramName, String paramValue) {

		byte[] ret = null;

		String query = uri.getQuery();

		if (query != null) {
			String paramVal = null;
			// The "&" prefix lets a parameter at the start of the query match the same pattern as
			// later ones. Example: "safe=off&q=x" becomes "&safe=off&q=x", so paramVal is "off".
			query = "&" + query;
			int safeIndex = query.indexOf(paramName);

			if (safeIndex >= 0) {
				safeIndex += paramName.length();

				int andIndex = query.indexOf("&", safeIndex);

				if (andIndex < 0) {
					andIndex = query.length();
				}

				paramVal = query.substring(safeIndex, andIndex);
			}

			// A case-insensitive match, so "ON" already counts as set and no rewrite is made.
			if (!paramValue.equalsIgnoreCase(paramVal)) {
				int offset = 0;

				int index;

				ByteArrayOutputStream boa = new ByteArrayOutputStream();

				String name = paramName;

				if (null != paramVal) {
					String oldt = paramName + paramVal;

					index = IOUtils.indexOf(req, oldt.getBytes(), 0);

					// In the raw request line the first parameter follows "?", not "&", so the
					// search is retried with "?safe=" and that prefix is written back.
					if (index < 0) {
						name = "?" + paramName.substring(1);
						oldt = name + paramVal;
						index = IOUtils.indexOf(req, oldt.getBytes(), 0);
					}

					offset = oldt.length();

					boa.write(req, 0, index);
				} else {
					// With no existing parameter, the new one is inserted right after the request
					// target as a whole. Example: "/search?q=x" becomes "/search?q=x&safe=on".
					String tmp = httpReq.getUri();

					offset = tmp.length();

					index = IOUtils.indexOf(req, tmp.getBytes(), 0);

					boa.write(req, 0, index + offset);
				}

				byte[] paramBytes = (name + paramValue).getBytes();

				boa.write(paramBytes, 0, paramBytes.length);

				boa.write(req, index + offset, req.length - index - offset);

				ret = boa.toByteArray();
			}
		}

		return ret;
	}

	public boolean verify(byte[] response) {
		boolean ret = true;

		switch (state) {
		case STATE_BLOCKED:
		case STATE_DENIED:
			ret = false;
			recordDecision(false);
			break;
		default:

			this.response = new HttpResponse(response, 0, response.length);

			int statusCode = this.response.getStatusCode();

			long contentLen = -1;

			String strLen = this.response.getHeader("content-length");

			if (strLen != null) {
				// A value that is not a number throws NumberFormatException, which is not caught
				// here.
				contentLen = Long.parseLong(strLen);
			}

			// Non-200/100 statuses, bodies declared larger than the limit and non-textual types
			// make verify return false, and their encodings are not recorded.
			if ((statusCode != 200 && statusCode != 100)
					| (contentLen > MAX_BODY_SIZE)
					| !RequestContext.isTextual(this.response.getContentType())) {
				ret = false;
			} else {
				contentEncoding = parseEncoding(this.response
						.getHeader("content-encoding"));
				transferEncoding = parseEncoding(this.response
						.getHeader("transfer-encoding"));
			}

			break;
		}

		return ret;
	}

	private ContentEncoding parseEncoding(String e) {
		ContentEncoding ret = null;

		try {
			// Trimmed and lowercased, so " GZIP" maps to gzip; unknown tokens are logged and yield
			// null, which decodeStream treats as identity.
			ret = e != null ? ContentEncoding.valueOf(e.trim().toLowerCase(
					Locale.ROOT)) : null;

		} catch (IllegalArgumentException noSuchEnumConst) {
			String msg = "Encoding \"" + e + "\" is not supported";
			Logger.logExceptionWithMessage(noSuchEnumConst, msg);
		}

		return ret;
	}

	public boolean isValidKey(byte[] payload) {
		boolean ret = true;

		switch (state) {
		// Cached states skip categorization and keep true.
		case STATE_CACHED:
			recordDecision(ret);
			break;
		default:
			ret = categorizeBody(payload);
			break;
		}

		recordDecision(ret);

		return ret;
	}

	private boolean categorizeBody(byte[] buf) {

		boolean needsFiltering = false;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		ByteArrayInputStream bais = new ByteArrayInputStream(buf);

		InputStream decoded = null;

		try {
			// Transfer encoding is removed before content encoding, following the order in which
			// they were applied.
			decoded = decodeStream(bais, transferEncoding);
			decoded = decodeStream(decoded, contentEncoding);

			// If neither layer wrapped the stream, the raw buffer is copied whole; otherwise
			// decoding stops at MAX_BODY_SIZE bytes.
			if (decoded != bais) {
				int c;
				while (baos.size() < MAX_BODY_SIZE
						&& (c = decoded.read()) >= 0) {
					baos.write(c);
				}
			} else {
				baos.write(buf);
			}

		} catch (IOException e) {
			Logger.logExceptionWithMessage(e, "Error while decoding contents");
			// A body that cannot be decoded is treated as needing filtering.
			return true;
		} finally {
			if (decoded != null) {
				try {
					decoded.close();
				} catch (IOException e) {
					Logger.logExceptionWithMessage(e,
							"Error while closing decoded contents");
				}
			}
		}

		// A trailing zero byte is appended to the contents before they are handed to the
		// categorizer.
		baos.write(0);

		if (baos.size() > 0) {
			byte[] contents = baos.toByteArray();

			FilterPipeline pipeline = FilterPipeline.getPipeline(
					config.filterMode, true);

			ContentResult contentType = new ContentResult(
					response.getContentType(), contents);

			// The detection context holds the body, cookie, URI and enabled categories; the
			// pipeline writes its result into it.
			categorization = new DetectionContext(contentType, cookie, uri,
					SharedLibraryManager.getLibrary(), config.categories);

			categorization.setFilterMode(config.filterMode);

			if (Logger.isVerboseEnabled()) {
				Logger.verbose("Categorizing " + new String(contents));
			}

			pipeline.process(categorization);

			if (categorization != null && categorization.result != null
					&& categorization.result.hasCategories()) {
				needsFiltering = needsFiltering();
			}

		}

		return needsFiltering;
	}

	private InputStream decodeStream(InputStream in, ContentEncoding cEnc)
			throws IOException {
		InputStream ret;

		if (cEnc == null) {
			cEnc = ContentEncoding.identity;
		}

		switch (cEnc) {
		case gzip:
			ret = new GZIPInputStream(in);
			break;
		case deflate:
			ret = new InflaterInputStream(in);
			break;
		case chunked:
			ret = new ChunkedInputStream(in);
			break;
		case identity:
			ret = in;
			break;
		default:
			ret = in;
			Logger.warning("Unsupported content-encoding " + cEnc);
		}

		return ret;
	}

	private boolean needsFiltering() {
		byte[] cat = new byte[categorization.result.categories.getSize()];

		for (int i = 0; i < cat.length; i++) {
			cat[i] = (byte) (categorization.result.categories.contains(i) ? 1 : 0);
		}

		if (uri != null) {
			// Caching the flags under the full URI lets classifyUrl decide later requests for the
			// same URL without fetching the body.
			Cache.getInstance().put(uri.toString(),
					categorization.result.categories.getFlags());
		}

		boolean needsFiltering = categorization.result.categories.getFlags().any();
		if (Logger.isInfoEnabled()) {
			if (needsFiltering) {
				Logger.info("Filtering needed for " + uri);
			} else {
				Logger.info("No filtering for " + uri);
			}
		}

		return needsFiltering;
	}

	private void recordDecision(boolean decision) {
		ReportManager.getInstance()
				.getCurrentReport()
				.addEntry(uri != null ? uri.toASCIIString() : "kapouet",
						decision);
	}

	public byte[] getKey() {
		return BlockPages.adultPage;
	}

	public byte[] getIv() {
		return BlockPages.okHeader;
	}

	/**
	 * Checks run in a fixed order and the first match wins: user lists, then the two filter lists,
	 * then the exception sources, then the flag cache.
	 */
	private int classifyUrl(URI uri) {

		if (Settings.isListsEnabled()) {
			if (ListManager.isBlacklisted(uri)) {
				return STATE_ALLOWED;
			}

			if (ListManager.isWhitelisted(uri)) {
				return STATE_BLOCKED;
			}
		}

		final String hostName = uri != null ? uri.toString() : "";

		// URLs containing this test path skip both filter lists.
		if (!hostName.contains("vendor.example/tests/")) {
			final FilterList requestList = FilterList.getList(0);
			if (null != requestList) {
				switch (requestList.checkUrl(hostName)) {
				// Only a result of 1 from list 0 and 2 from list 1 decide the state; other results
				// fall through to the later checks.
				case 1:
					return STATE_BLOCKED;
				}
			}
			final FilterList responseList = FilterList.getList(1);
			if (null != responseList) {
				switch (responseList.checkUrl(hostName)) {
				case 2:
					return STATE_ALLOWED;
				}
			}

		}
		// Exception list and dictionary lookups apply only when category 0 is enabled.
		if (config.categories.isSet(0)) {

			if (ExceptionList.isExcepted(uri)
					|| PackedDictionary.isListed(uri.getHost())) {
				return STATE_ALLOWED;
			}
		}

		String strUri = uri.toString();

		Flags cachedFlags = Cache.getInstance().get(strUri);

		// An uncached URL gets STATE_NONE, so its body is categorized once the response arrives.
		if (cachedFlags == null) {
			return STATE_NONE;
		}

		// Cached flags with any bit set give STATE_CACHED, and an all-clear entry gives
		// STATE_DENIED.
		if (!cachedFlags.none()) {
			Logger.info("From cache, the url need filtering."
					+ " Direct response from delegate");
			return STATE_CACHED;
		}

		Logger.info("From cache, the url dont need filtering.");

		return STATE_DENIED;
	}

	@Override
	public String toString() {
		return "LivemarkDelegate";
	}

}
