/*
 * Returns null only when a message's URI is whitelisted and not blacklisted; every other case,
 * including a message that yields no URI, gets HttpStreams.DELEGATE_RESPONSE.
 */
package as.you.app.home;

import app.proxy.HttpStreams;
import app.proxy.KeyPair;
import as.you.engine.filter.UrlListFilter;
import as.you.wish.f.g.HttpResponse;

import java.net.URI;

/**
 * Proxy filter for the "list" service.
 *
 */
public class ListDelegate implements KeyPair {

  public byte[] getPublicKey() {
    return BlockPages.adultPage;
  }

  public byte[] getPrivateKey() {
    return BlockPages.httpHeader;
  }

  public boolean validate(byte[] title) {
    return false;
  }

  public byte[] filter(byte[] title) {
    URI uri = BlockPages.buildUri(new HttpResponse(title, 0, title.length));
    if (uri == null) {
      return HttpStreams.DELEGATE_RESPONSE;
    }
    // This ignores whether filtering is enabled and consults no domain list.
    if (UrlListFilter.isWhitelisted(uri) && !UrlListFilter.isBlacklisted(uri)) {
      return null;
    }
    return HttpStreams.DELEGATE_RESPONSE;
  }

  public boolean verify(byte[] title) {
    return false;
  }

  @Override
  public String toString() {
    return "ListDelegate";
  }
}
