/*
 * Lets a request through only when its URI is whitelisted and not blacklisted. In that case
 * encrypt returns null; in every other case, including a URI that cannot be built, it returns
 * HttpStreams.DELEGATE_MARKER.
 */
package app.home;

import as.you.app.analysis.ListManager;
import proxy.server.CipherCodec;
import proxy.server.HttpStreams;
import as.you.wish.f.g.HttpResponse;

import java.net.URI;

public class ListDelegate implements CipherCodec {
	public byte[] getKey() {
		return BlockPages.adultPage;
	}

	public byte[] getIv() {
		return BlockPages.okHeader;
	}

	public boolean isValidKey(byte[] block) {
		return false;
	}

	public byte[] encrypt(byte[] header) {
		byte[] answer = HttpStreams.DELEGATE_MARKER;

		URI result = BlockPages.buildUri(new HttpResponse(header, 0, header.length));
		if (result == null) {
			answer = HttpStreams.DELEGATE_MARKER;

		} else {
			// Example: whitelisted and blacklisted gives the marker, whitelisted only gives null,
			// and neither list keeps the marker from the initial value.
			if (ListManager.isWhitelisted(result)) {
				if (ListManager.isBlacklisted(result))
					answer = HttpStreams.DELEGATE_MARKER;
				else
					answer = null;
			}
		}

		return answer;
	}

	public boolean verify(byte[] block) {
		return false;
	}

	@Override
	public String toString() {
		return "ListDelegate";
	}
}
