/*
 * Lazily parses a raw HTTP header held in a byte buffer, telling a response status line from a
 * request line and storing header fields under lowercase names. Every public getter calls
 * ensureParsed first, which parses the status line and then each header line once and reports
 * whether parsing was aborted. The status line fills the shared fields: version, status code or
 * request URI, and a reason field holding either the reason phrase or the request method. Repeated
 * fields are joined, sdch is removed from encoding lists, and hasBody decides from the status and
 * length headers whether a body follows.
 */
package as.you.wish.f.g;

import as.you.wish.f.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

public class HttpResponse extends HeaderParser {

	public static final String CHUNKED = "chunked";
	public static final String CONTENT_ENCODING = "content-encoding";
	public static final String TRANSFER_ENCODING = "transfer-encoding";
	public static final String CONTENT_LENGTH = "content-length";
	public static final String CONTENT_TYPE = "content-type";
	public static final String COOKIE = "Cookie";
	public static final String HOST = "host";

	private int statusCode;
	private boolean parsed;
	private String requestUri;
	private Properties trailers;
	private float httpVersion;
	private boolean isResponse;
	/**
	 * Keys are always lowercased field names, so lookups must lowercase too, as getHeader does.
	 */
	private Properties headers = new Properties();
	private ContentType cachedContentType;
	/**
	 * Holds the reason phrase for a response but the method name for a request; getReasonPhrase
	 * and getRequestMethod choose by isResponse.
	 */
	private String reason;

	public static final String HEAD_METHOD = "HEAD";

	private static final HashSet<String> KNOWN_METHODS;

	private static <E> HashSet<E> toSet(E[] values) {
		final HashSet<E> root = new HashSet<E>();
		Collections.addAll(root, values);
		return root;
	}

	public HttpResponse(byte[] buffer, int offset, int maxlen) {
		super(buffer, offset, maxlen);
	}

	static {
		// known request methods
		KNOWN_METHODS = toSet(new String[] { "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT",
				"PROPFIND", "PROPPATCH", "COPY", "MOVE", "MKCOL", "LOCK", "UNLOCK" });
	}

	/**
	 * The flag is set before parsing, so a parse that aborts is not retried; later calls only
	 * report the aborted state.
	 */
	private boolean ensureParsed() {
		if (!parsed) {
			parsed = true;
			parseStatusLine();
			skipLineBreaks();
			int eol;
			// Reads one header line per pass until no further line break is found or a header
			// aborts parsing.
			while (!isAborted() && (eol = indexOfLineBreak()) > 0) {
				parseHeader(eol);
				skipLineBreaks();
			}
		}
		return !isAborted();
	}

	protected void parseStatusLine() {
		/*
		 * The status line begin with the protocol version followed by a response status code and it reason phrase. <Protocol>/<version><SP><status-code><SP><reason>
		 * For exemple: HTTP/1.1 200 OK
		 */
		int eol = indexOfLineBreak();
		if (eol <= 0) {
			if (Log.isVerboseEnabled()) {
				Log.debug("Strange header (contains only status): " + toString());
			}
			// Without a line break, the whole remaining buffer up to limit is treated as the
			// status line.
			eol = limit;
		}
		// search ' ' before end of line
		int firstWS = indexOf(' ');

		if (firstWS <= 0 || firstWS >= eol) {
			abort("Invalid Status Line (cannot find first space character)");
		}
		if (firstWS > 0 && firstWS < eol) {
			final String start = readAscii(firstWS);
			// Exactly eight characters such as HTTP/1.1 mark a response, and the version is parsed
			// from the text after the slash, giving 1.1f.
			if (start.length() == 8 && start.startsWith("HTTP/")) {
				// We have a response
				isResponse = true;
				httpVersion = Float.parseFloat(start.substring(5));
			} else if (KNOWN_METHODS.contains(start)) {
				// We have a request ?
				isResponse = false;
				reason = start;
			} else {
				abort("Invalid header start: " + start);
			}
			position = firstWS;
			skipSpaces();
			// search ' ' before end of line
			int secondWs = indexOf(' ');
			if (secondWs <= 0 || secondWs >= eol) {
				if (isResponse) {
					// A response line like HTTP/1.1 200 with no reason phrase is tolerated by
					// reading the status up to the line end, which leaves an empty reason.
					secondWs = eol;
					if (Log.isVerboseEnabled()) {
						Log.debug("Invalid Status line: '" + new String(buffer, this.start, eol - this.start) + "'");
					}
				} else {
					abort("Invalid Status Line (cannot find second space character)");
				}
			}
			String token;
			if (isResponse) {
				token = readAscii(secondWs);
				try {
					statusCode = Integer.parseInt(token);
				} catch (NumberFormatException ex) {
					abort("Invalid status: " + token);
				}
			} else {
				requestUri = readAscii(secondWs);
			}
			position = secondWs;
			if (position != eol) {
				skipSpaces();
			}
			if (isResponse) {
				reason = readAscii(eol);
			} else {
				token = readAscii(eol);
				if (token.length() == 8 && token.startsWith("HTTP/")) {
					// We have request
					httpVersion = Float.parseFloat(token.substring(5));
				} else {
					abort("Invalid HTTP version: " + token);
				}
			}
			position = eol;
		}
	}

	protected void parseHeader(int eol) {
		final int sep = indexOf(':');
		if (sep > 0 && sep < eol) {
			final String field = readAscii(sep).trim().toLowerCase();
			position = sep + 1;
			skipSpaces();
			if (position < eol) {
				String previous = headers.getProperty(field);
				final String value = readAscii(eol).trim();
				// A repeated field is joined to the earlier value, so Accept: a then Accept: b
				// gives a, b; a repeated content-length instead replaces the earlier value.
				if (previous != null && isNotContentLength(field)) {
					addHeader(field, previous, value);
				} else {
					addHeader(field, value);
				}
				position = eol;
			} else {
				if (Log.isVerboseEnabled()) {
					Log.debug("Ignoring empty field: " + field);
				}
				position = eol;
			}
		} else {
			if (Log.isVerboseEnabled()) {
				Log.debug("Ignore invalid field (cannot find ':') \n" + toString());
			}
			position = eol;
		}
	}

	private void addHeader(String field, String value) {
		if (isContentEncodingHeader(field)) {
			// Applies only to accept-encoding and content-encoding; for a joined duplicate the
			// whole combined value is filtered again.
			value = removeSdchEncoding(value);
		}
		headers.put(field, value);
	}

	/**
	 * Removes the first sdch token and its separating comma: sdch, gzip becomes gzip; gzip, sdch
	 * becomes gzip after dropping the trailing comma; gzip, sdch, br becomes gzip, br; sdch alone
	 * becomes empty.
	 */
	private String removeSdchEncoding(String value) {
		String encodingName = "sdch";
		int sdchIndex = value.indexOf(encodingName);
		if (sdchIndex >= 0) {
			if (sdchIndex == 0) {
				if (sdchIndex == value.length() - encodingName.length()) {
					// sdch is alone
					value = value.substring(encodingName.length());
				} else {
					// more than one:skip first and trailing ','
					value = value.substring(encodingName.length() + 1).trim();
				}
			} else {
				if (sdchIndex == value.length() - encodingName.length()) {
					// remove trailing ','
					value = value.substring(0, sdchIndex).trim();
					value = value.substring(0, value.length() - 1);
				} else {
					// join beginning and end (skipping the ',')
					value = value.substring(0, sdchIndex) + value.substring(sdchIndex + encodingName.length() + 1).trim();
				}
			}
			if (Log.isVerboseEnabled()) {
				Log.debug("Skipping " + encodingName + "  encoding in " + value);
			}
		}
		return value;
	}

	private boolean isContentEncodingHeader(String field) {
		return "Accept-Encoding".equalsIgnoreCase(field)
				|| "Content-Encoding".equalsIgnoreCase(field);
	}

	private void addHeader(String field, String previous, String value) {
		addHeader(field, previous + ", " + value);
	}

	private boolean isNotContentLength(String field) {
		return !"Content-length".equalsIgnoreCase(field);
	}

	public float getHttpVersion() {
		ensureParsed();
		return httpVersion;
	}

	public String getRequestUri() {
		ensureParsed();
		return requestUri;
	}

	public int getStatusCode() {
		ensureParsed();
		return statusCode;
	}

	public boolean isRequest() {
		ensureParsed();
		return !isResponse;
	}

	public boolean isResponse() {
		ensureParsed();
		return isResponse;
	}

	public String getReasonPhrase() {
		ensureParsed();
		return isResponse ? reason : null;
	}

	public String getRequestMethod() {
		ensureParsed();
		return isResponse ? null : reason;
	}

	public String getHeader(String field) {
		ensureParsed();
		// Lowercased to match how parseHeader stores keys, so HOST and host find the same value.
		field = field.toLowerCase();
		return headers.getProperty(field);
	}

	public ContentType getContentType() {
		// The result is cached after the first call, so later changes to parsing state are not
		// reflected.
		if (cachedContentType != null) {
			return cachedContentType;
		}
		ensureParsed();
		cachedContentType = new ContentType(getHeader(CONTENT_TYPE));
		return cachedContentType;
	}

	public String getTrailer(String field) {
		ensureParsed();
		return !isResponse && trailers != null ? trailers.getProperty(field) : null;
	}

	public boolean hasBody() {
		// Statuses 101, 204 and 304 have no body whatever the headers say.
		switch (getStatusCode()) {
		case 101:
		case 204:
		case 304:
			return false;
		default:
			final String encoding = getHeader(TRANSFER_ENCODING);
			if (encoding != null && encoding.equalsIgnoreCase(CHUNKED)) {
				return true;
			}
			// Without chunked transfer encoding, a missing content-length counts as having a body
			// and a present one must be positive; a non-numeric length makes parseLong throw
			// NumberFormatException.
			final String length = getHeader(CONTENT_LENGTH);
			return length == null || Long.parseLong(length) > 0L;
		}
	}
}
