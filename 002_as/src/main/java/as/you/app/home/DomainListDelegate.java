/*
 * Decides for each message whether filter returns HttpStreams.DELEGATE_RESPONSE or null. The bytes
 * are parsed into an HttpResponse and a URI is built from it. The URL list filter or the domain
 * list then settles the verdict, which goes to the reporter before filter returns.
 */
package as.you.app.home;

import app.killer.ReportManager;
import app.proxy.HttpStreams;
import app.proxy.KeyPair;
import as.you.engine.config.LivemarkSettings;
import as.you.engine.filter.UrlListFilter;
import as.you.like.DomainList;
import as.you.wish.f.g.HttpResponse;

import java.net.URI;
import java.util.Locale;

/**
 * Implements the {@link KeyPair} interface in order to parse the request and forward it.
 * 
 */
public class DomainListDelegate implements KeyPair {

	public byte[] getPublicKey() {
		return BlockPages.domainListPage;
	}

	public byte[] getPrivateKey() {
		return BlockPages.httpHeader;
	}

	public boolean validate(byte[] title) {
		throw new RuntimeException("com.ralmelix.livemark.home.XoolooDelegate.handleBody() should never be called");
	}

	public byte[] filter(byte[] title) {
		HttpResponse msg = new HttpResponse(title, 0, title.length);
		URI uri = BlockPages.buildUri(msg);
		boolean block = false;

		// A message that yields no URI gets DELEGATE_RESPONSE straight away and is never recorded.
		if (uri == null) {
			block = true;
		}
		else {
			String url = uri.toString();
			boolean listBlock = false;
			boolean listPass = false;

			// List matches count only while filtering is enabled; the blacklist is checked first,
			// so a URI on both lists is blocked.
			if (LivemarkSettings.isFilteringEnabled()) {
				if (UrlListFilter.isBlacklisted(uri)) {
					listBlock = true;
					block = true;
				}
				else if (UrlListFilter.isWhitelisted(uri)) {
					listPass = true;
					block = false;
				}
			}

			// With no list verdict, the URL passes only if its host is a vendor host or domain
			// list 0 answers checkUrl with 1; a vendor test page is blocked even then.
			if (!listBlock && !listPass) {
				DomainList bl = DomainList.getList(0);
				boolean pass = true;

				if (!isVendorHost(uri) && bl.checkUrl(url) != 1) {
					pass = false;
				}
				block = !pass || isBlockedTestPage(url);
			}

			// Every verdict reached from a built URI is recorded, whichever branch made it.
			ReportManager.getInstance().getReporter().record(url, block);
		}

		byte[] b;

		if (block) {
			b = HttpStreams.DELEGATE_RESPONSE;
		}
		else {
			b = null;
		}

		return b;
	}

	private boolean isVendorHost(URI uri) {
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		return host.contains("livemark") || host.equals("vendor.example") || host.endsWith(".vendor.example");
	}

	/**
	 * Only URLs under the vendor test path that also name one of the six category scripts count.
	 */
	private boolean isBlockedTestPage(String url) {
		return url.contains("vendor.example/tests/")
				&& (url.contains("global.php") || url.contains("porn.php") || url.contains("drugs.php")
						|| url.contains("gambling.php") || url.contains("violence.php") || url.contains("racism.php"));
	}

	public boolean verify(byte[] title) {
		return false;
	}

	@Override
	public String toString() {
		return "XoolooDelegate";
	}
}
