/*
 * Decides from a request header whether a URL is blocked, and records each URL it can parse in the
 * current report. encrypt builds a URI from the header. When lists are enabled, the blacklist and
 * whitelist settle the case first. Otherwise only hosts accepted by isOwnSite, or URLs the first
 * FilterList scores as 1, are allowed, and certain test pages are blocked regardless. A block is
 * returned as HttpStreams.DELEGATE_MARKER and an allowed request as null.
 */
package app.home;

import as.you.c.c.Settings;
import app.killer.ReportManager;
import as.you.app.analysis.ListManager;
import proxy.server.CipherCodec;
import proxy.server.HttpStreams;
import as.you.like.FilterList;
import as.you.wish.f.g.HttpResponse;

import java.net.URI;
import java.util.Locale;

public class FavoritesDelegate implements CipherCodec {

	public byte[] getKey() {
		return BlockPages.partnerPage;
	}

	public byte[] getIv() {
		return BlockPages.okHeader;
	}

	public boolean isValidKey(byte[] block) {
		// Throws on every call, so this codec must not be asked to validate a key.
		throw new RuntimeException("com.ralmelix.livemark.home.XoolooDelegate.handleBody() should never be called");
	}

	public byte[] encrypt(byte[] header) {
		boolean block = false;
		URI uri = BlockPages.buildUri(new HttpResponse(header, 0, header.length));
		// A header whose URI cannot be built is blocked, and no report entry is written because
		// there is no URL to record.
		if (uri == null) {
			block = true;
		} else {
			String url = uri.toString();

			boolean decided = false;

			// The blacklist is checked before the whitelist, so a URI on both is blocked; a URI on
			// neither leaves decided false and falls through to the favorites check.
			if (Settings.isListsEnabled()) {
				if (ListManager.isBlacklisted(uri)) {
					block = true;
					decided = true;
				} else if (ListManager.isWhitelisted(uri)) {
					block = false;
					decided = true;
				}
			}

			// Not decided by the lists: consult the favorites list
			if (!decided) {
				FilterList goodList = FilterList.getList(0);

				block = (isOwnSite(uri) || goodList.checkUrl(url) == 1) ? false : true;
				
				block |= isBlockedTestPage(url);
			}
			// Record the decision either way
			ReportManager rep = ReportManager.getInstance();
			rep.getCurrentReport().addEntry(url, block);
		}
		// Here the marker means blocked, unlike KeywordDelegate and ListDelegate, which return it
		// for requests they let through.
		return block ? HttpStreams.DELEGATE_MARKER : null;
	}

	private boolean isOwnSite(URI uri) {
		String host = uri.getHost();
		if (host == null)
			return false;
		// Lowercasing with Locale.ROOT keeps the host comparison independent of the default
		// locale's case rules.
		host = host.toLowerCase(Locale.ROOT);
		return host.contains("livemark") || host.equals("filterco.example") || host.endsWith(".filterco.example");
	}

	private boolean isBlockedTestPage(String url) {
		return (url.contains("filterco.example/tests/")
				&& (url.contains("global.php") || url.contains("porn.php") || url.contains("drugs.php")
						|| url.contains("gambling.php") || url.contains("violence.php") || url.contains("racism.php")));
	}

	public boolean verify(byte[] block) {
		return false;
	}

	@Override
	public String toString() {
		return "XoolooDelegate";
	}
	
	
}
