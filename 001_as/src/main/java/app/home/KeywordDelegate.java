/*
 * Blocks a request whose URI contains any configured keyword, unless it is a /tests/ path on the
 * filterco.example host or its subdomains. encrypt reads the URI from the request header. On a
 * match it returns null and sets the blocked flag, which isValidKey reports; otherwise it returns
 * HttpStreams.DELEGATE_MARKER. getKey returns the bytes given to the constructor.
 */
package app.home;

import proxy.server.CipherCodec;
import proxy.server.HttpStreams;
import as.you.wish.f.g.HttpResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class KeywordDelegate implements CipherCodec {
	private byte[] responseBytes;
	/**
	 * Only ever set to true, so once one request is blocked, isValidKey returns false for the rest
	 * of this object's life.
	 */
	private boolean blocked;
	private String[] keywords;

	public KeywordDelegate(byte[] bytes, String[] words) {
		responseBytes = bytes;
		keywords = words;
	}

	public byte[] getKey() {
		return responseBytes;
	}

	public byte[] getIv() {
		return BlockPages.okHeader;
	}

	public boolean isValidKey(byte[] block) {
		return !blocked;
	}

	public byte[] encrypt(byte[] message) {
		String uri = new HttpResponse(message, 0, message.length).getUri();

		byte[] answer;
		if (containsKeyword(uri) && !isTestUrl(uri)) {
			answer = null;
			blocked = true;
		} else {
			answer = HttpStreams.DELEGATE_MARKER;
		}
		return answer;
	}

	private boolean isTestUrl(String uri) {
		try {
			URI parsed = new URI(uri);
			String host = parsed.getHost();
			String path = parsed.getPath();
			if (host == null || path == null)
				return false;
			host = host.toLowerCase(Locale.ROOT);
			// A URI that cannot be parsed, or that has no host or path, never counts as a test
			// URL.
			return (host.equals("filterco.example") || host.endsWith(".filterco.example")) && path.startsWith("/tests/");
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private boolean containsKeyword(String uri) {
		boolean block = false;
		// Matching is a case-sensitive substring test on the raw URI, and the loop stops at the
		// first hit; an empty keyword array blocks nothing.
		for (String word : keywords) {
			if (uri.contains(word)) {
				block = true;
				break;
			}
		}
		return block;
	}

	public boolean verify(byte[] block) {
		return true;
	}

}
