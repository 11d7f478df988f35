/*
 * Matches the request URI of the parsed message against substring patterns. A match outside the
 * vendor test path returns null and sets the blocked flag, which validate then reports as false.
 * Test-path matches and non-matches get HttpStreams.DELEGATE_RESPONSE. The flag is never cleared,
 * so one match affects every later validate call on the instance.
 */
package as.you.app.home;

import app.proxy.HttpStreams;
import app.proxy.KeyPair;
import as.you.wish.f.g.HttpResponse;

public class UrlFilterDelegate implements KeyPair {
  private String[] patterns;
  private byte[] responseBody;
  private boolean blocked;

  public UrlFilterDelegate(byte[] responseBody, String[] patterns) {
    this.responseBody = responseBody;
    this.patterns = patterns;
  }

  public byte[] getPublicKey() {
    return responseBody;
  }

  public byte[] getPrivateKey() {
    return BlockPages.httpHeader;
  }

  public boolean validate(byte[] title) {
    return !blocked;
  }

  public byte[] filter(byte[] title) {
    HttpResponse msg = new HttpResponse(title, 0, title.length);
    String s = msg.getRequestUri();
    byte[] b;

    if (matchesPattern(s)) {
      if (isTestUrl(s)) {
        b = HttpStreams.DELEGATE_RESPONSE;
      } else {
        b = null;
        blocked = true;
      }
    } else {
      b = HttpStreams.DELEGATE_RESPONSE;
    }

    return b;
  }

  private boolean isTestUrl(String url) {
    return url.contains("vendor.example/tests/");
  }

  /**
   * An empty pattern array matches nothing, while an empty string pattern matches every URI.
   */
  private boolean matchesPattern(String url) {
    boolean b = false;
    for (String s : this.patterns) {
      if (url.contains(s)) {
        b = true;
        break;
      }
    }
    return b;
  }

  public boolean verify(byte[] b) {
    return true;
  }
}
