/*
 * Filters one proxied HTTP exchange in three steps that share fields on this object.
 * rewriteRequest parses the client request, keeps its cookie and URI, and sets state by checking
 * the URI against lists, blocklists and a per-URL cache. verify reads the server's response header
 * and chooses the decoders. validate decodes the body, categorizes it, caches the matched flags
 * under the URL and reports the decision. validate reads the response stored by verify, so the
 * calls must come in that order.
 */
package as.you.app.home;

import app.killer.ReportManager;
import app.killer.profile.CategoryFilter;
import app.proxy.HttpStreams;
import app.proxy.KeyPair;
import app.urlfilter.UrlDetectionRequest;
import app.urlfilter.UrlFilterPipeline;
import as.you.engine.config.LivemarkSettings;
import as.you.core.download.DownloadResponse;
import as.you.engine.filter.Context;
import as.you.engine.filter.UrlListFilter;
import as.you.d.j.DictionaryManager;
import as.you.like.CuratedList;
import as.you.wish.e.BitFlags;
import as.you.wish.e.UrlBlocklist;
import as.you.wish.e.UrlFilter;
import as.you.wish.util.ConfigStore;
import as.you.wish.util.Log;
import as.you.wish.common.util.IOUtils;
import as.you.wish.util.stream.ChunkedInputStream;
import as.you.wish.f.g.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class LivemarkFilter implements KeyPair {

  /**
   * Values of state set by classify: 1 and 3 make verify accept the response without filtering, 2
   * and 4 make rewriteRequest return the delegate response, 4 also makes validate accept without
   * categorizing, and 0 runs full categorization.
   */
  private static final int STATE_ALLOW_FLAG = 1;
  private static final int STATE_BYPASS_FLAG = 2;
  private static final int STATE_NONE = 0;
  private static final int STATE_ALLOW_ONCE = 3;
  private static final int STATE_BYPASS_CACHED = 4;
 
  // 10 MB
  private static final long MAX_CONTENT_LENGTH = 10 * 1024 * 1024;

  /**
   * Constant names are lowercase so valueOf matches the lowercased header token; decodeStream
   * handles only chunked, gzip, deflate and identity and throws for the rest.
   */
  private enum ContentEncoding {
    chunked, gzip, compress, deflate,
    identity, exi, sdch, bzip2, peerdist
  }

  private CategoryFilter categoryFilter;
  private URI uri;
  private int state = STATE_NONE;
  private ContentEncoding contentEncoding, transferEncoding;
  private String cookie;
  private UrlDetectionRequest categorizer;
  private HttpResponse response;

  /**
   * Boolean.getBoolean is true only when the system property livemark.safe is set to "true",
   * ignoring case.
   */
  private boolean safeSearchEnabled = Boolean.getBoolean("livemark.safe");
   final String adfParam = "adf";
   final String onValue = "on";

  final String adfName = adfParam;
  final String onName = onValue;
   final String safeName = "safe";
   final String sourceName = "source";

   final String onSuffix = onValue;
   final String hpName = "hp";

  /**
   * The leading "&" matches because rewriteQuery prefixes the query with "&", so the first
   * parameter is found too.
   */
  final String safeParam = "&" + safeName + "=";
  final String sourceParam = "&" + sourceName + "=";

  public LivemarkFilter(CategoryFilter categoryFilter) {
    this.categoryFilter = categoryFilter;
  }


  /**
   * Returns null when the request passes unchanged. If the blank line ending the headers starts at
   * byte 120, i becomes 124; with no blank line the whole array is parsed.
   */
  public byte[] rewriteRequest(byte[] userRequest) {
	  int i = IOUtils.indexOf(userRequest, "\r\n\r\n".getBytes(), 0);
    if (i > 0) i = i + "\r\n\r\n".length();
    else i = userRequest.length;
    HttpResponse userResponse = new HttpResponse(userRequest, 0, i);
    cookie = userResponse.getHeader("Cookie");
    uri = BlockPages.buildUri(userResponse);
    byte[] rewritten = null;
    if (uri != null) {
      state = classify(uri);
      switch (state) {
        case STATE_BYPASS_FLAG:
        case STATE_BYPASS_CACHED:
          rewritten = HttpStreams.DELEGATE_RESPONSE;
          recordDecision(true);
          break;
 
        default:
          // Reached for states 0, 1 and 3; only hosts containing "google." get the safe parameter,
          // and only when the property is on.
          if (uri.getHost().indexOf("google.") >= 0) {
            if (safeSearchEnabled) {
              rewritten = rewriteQuery(userRequest, userResponse, safeParam, onSuffix);
            }
        }
      }
    }
    return rewritten; 
  }


  /**
   * For query "q=x&safe=off", the search runs on "&q=x&safe=off": idx lands after "&safe=" at 10,
   * end is 13, value is "off", and the bytes "&safe=off" become "&safe=on". A value already equal
   * to "on", ignoring case, returns null.
   */
  private byte[] rewriteQuery(byte[] userRequest, HttpResponse userResponse, String parameterName, String parameterValue) {
    byte[] rewritten = null;
    String query = uri.getQuery();
    if (query != null) {
      String value = null;
      query = "&" + query;
      int idx = query.indexOf(parameterName);
      if (idx >= 0) {
        idx += parameterName.length();
        int end = query.indexOf("&", idx);
        if (end < 0) end = query.length();
        value = query.substring(idx, end);
      }
      if (!parameterValue.equalsIgnoreCase(value)) {
    	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String name = parameterName;
        int length;
        if (value != null) {
        	String current = parameterName + value;
          idx = IOUtils.indexOf(userRequest, current.getBytes(), 0);
          // When safe is the first parameter the request line holds "?safe=off", so the search is
          // retried with "?" and that prefix is kept in the replacement.
          if (idx < 0) {
            name = "?" + parameterName.substring(1);
            current = name + value;
            idx = IOUtils.indexOf(userRequest, current.getBytes(), 0);
          }
          length = current.length();
          baos.write(userRequest, 0, idx);
        } else {
        	// With no safe parameter, "&safe=on" is inserted right after the request URI, which
        	// includes the query, so "/search?q=x" becomes "/search?q=x&safe=on".
        	String requestUri = userResponse.getRequestUri();
            length = requestUri.length();
            idx = IOUtils.indexOf(userRequest, requestUri.getBytes(), 0);
            baos.write(userRequest, 0, idx + length);
        }
        byte[] replacement = (name + parameterValue).getBytes();
        baos.write(replacement, 0, replacement.length);
        baos.write(userRequest, idx + length, userRequest.length - idx - length);
        rewritten = baos.toByteArray();
      }
    }
    return rewritten;
  }


  /**
   * Returns true only for status 200 or 100, a length absent or at most 10 MB, and an allowed
   * content type; the non-short-circuit | evaluates all three checks. Encodings are stored only
   * when the result is true.
   */
  public boolean verify(byte[] serverResponseHeader) {
    boolean result;
    switch (state) {
      case STATE_ALLOW_FLAG:
      case STATE_ALLOW_ONCE:
        result = false;
        recordDecision(false);
        break;
 
      default:
        response = new HttpResponse(serverResponseHeader, 0, serverResponseHeader.length);
         int statusCode = response.getStatusCode();
 
         String lenSpec = response.getHeader("content-length");
         long len = -1;
        if (lenSpec != null) len = Long.parseLong(lenSpec);
 
        result = true;
         if ((statusCode != 200 && statusCode != 100)
             | len > MAX_CONTENT_LENGTH
            | !Context.isAllowedContentType(response.getContentType())) {
          result = false;
        } else {
          contentEncoding = parseEncoding(response.getHeader("content-encoding"));
          transferEncoding = parseEncoding(response.getHeader("transfer-encoding"));
         }
    }

    return result;
  }


  /**
   * Only the token after the last comma counts, so "gzip, chunked" yields chunked. A null header
   * gives null. An unknown token is logged and also gives null, which decodeStream treats as
   * identity.
   */
  private ContentEncoding parseEncoding(String header) {
    ContentEncoding encoding = null;
     try {
      encoding = header != null ? ContentEncoding.valueOf(header.substring(header.lastIndexOf(',') + 1).trim().toLowerCase(Locale.ROOT)) : null;
     } catch (IllegalArgumentException iae) {
       String message = "Encoding \"" + header + "\" is not supported";
       Log.error(iae, message);
    }
 
    return encoding;
  }


  /**
   * State 4 accepts at once; every other state takes its result from filterContent, and the result
   * is reported either way.
   */
  public boolean validate(byte[] serverResponse) {
 
    boolean result;
 
    switch (state) {
      case STATE_BYPASS_CACHED:
        result = true;
        recordDecision(true);
        break;
 
      default:
        result = filterContent(serverResponse);
    } // switch(state) ...
 
    recordDecision(result);
 
    return result;
  }

  private boolean filterContent(byte[] serverResponse) {

    boolean blocked = false;

    ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
 
    InputStream contents = new ByteArrayInputStream(serverResponse);
    // The transfer encoding is removed first because it wraps the content encoding; the try block
    // closes the outer stream.
    try (InputStream decoded = decodeStream(decodeStream(contents, transferEncoding), contentEncoding)) {
      // Identity returns the same stream object, so identical references mean no decoding and the
      // raw bytes are copied in one write.
      if (decoded != contents) {
        int c;
        while (contentBuffer.size() < MAX_CONTENT_LENGTH && (c = decoded.read()) >= 0) {
          contentBuffer.write(c);
        }
      } else {
        contentBuffer.write(serverResponse);
      }
    } catch (IOException ioe) {
      Log.error(ioe, "Error while decoding contents");
      // A decoding failure, including an unsupported encoding, returns true, the same result as a
      // response that needs filtering.
      return true;
    }
 
     // The zero byte is appended after the content, so the buffer handed on is never empty.
     contentBuffer.write(0);
    if (contentBuffer.size() > 0) {
      byte[] buff = contentBuffer.toByteArray();
      UrlFilterPipeline filterpipeline = UrlFilterPipeline.getInstance(categoryFilter.mode, true);  
      DownloadResponse download =new DownloadResponse(response.getContentType(), buff);
 
      categorizer = new UrlDetectionRequest(download, cookie,uri, DictionaryManager.getLibrary(),categoryFilter.categories);
      categorizer.setMode(categoryFilter.mode);
       
      if(Log.isDebugEnabled()) Log.debug("Categorizing " + new String(buff));
      filterpipeline.filter(categorizer);
 
      // blocked becomes true only when the categorizer asks for filtering and checkFiltering finds
      // a matching flag.
      if (categorizer != null && categorizer.result != null && categorizer.result.needsFiltering()) {
    	  blocked = checkFiltering();
      }
    }
    return blocked;
  }

  private InputStream decodeStream(InputStream contents, ContentEncoding encoding)  throws IOException {
 
    // A missing encoding is treated as identity.
    if (encoding == null) {
      encoding = ContentEncoding.identity;
    }
 
    InputStream result;
    switch (encoding) {
      case chunked:
        result = new ChunkedInputStream(contents);
        break;
       
      case gzip:
        result = new GZIPInputStream(contents);
        break;
         
      case deflate:
        result = new InflaterInputStream(contents);
        break;
         
      case identity:
        result = contents;
        break;
       
      default:
        Log.warn("Unsupported content-encoding " + encoding);
        throw new IOException("Unsupported content-encoding " + encoding);
    } // switch(encoding) ...
     
    return result;
  }

  /**
   * Stores the encoded flags under the URL string, the same key classify looks up on later
   * requests, so a later request for that URL is decided from the cache. The result is whether any
   * flag matched.
   */
  private boolean checkFiltering() {
	  byte []needs = new byte[categorizer.result.flags.size()];
    for (int i = 0; i < needs.length; i++) {
      needs[i] = (byte) (categorizer.result.flags.matches(i) ? 1 : 0);
    }
 
    if (uri != null) {
    	ConfigStore.getInstance().putEntry(uri.toString(),
    			categorizer.result.flags.encode());
    }
 
    boolean result = categorizer.result.flags.hasMatch();
     
    if (Log.isInfoEnabled()) {
      if (result) Log.info("Filtering needed for " + uri);
      else        Log.info("No filtering for " + uri);
    }
    return result;
  }


  private void recordDecision(boolean flag) {
    // The placeholder "kapouet" is recorded when no URI was parsed.
    ReportManager.getInstance().getRecorder().record(uri != null ? uri.toASCIIString() : "kapouet", flag);
  }


  /**
   * Both key methods return block-page data from BlockPages rather than key material.
   */
  @Override
  public byte[] getPublicKey() {
    return BlockPages.adultPage;
  }


  @Override
  public byte[] getPrivateKey() {
    return BlockPages.httpHeader;
  }


  /**
   * Checks run in a fixed order and the first hit wins: the settings blacklist and whitelist apply
   * only when LivemarkSettings is enabled. Curated list 0 returning 1 allows, and curated list 1
   * returning 2 bypasses. Category flag 0 with a URL or host blocklist hit bypasses. The cache
   * comes last.
   */
  private int classify(URI uri) {
    if (LivemarkSettings.isEnabled()) {
      if (UrlListFilter.isBlacklisted(uri)) return STATE_BYPASS_FLAG;
       if (UrlListFilter.isWhitelisted(uri)) return STATE_ALLOW_FLAG;
     }

    String sUrl = uri != null ? uri.toString() : "";
    
    // URLs containing this test path skip both curated lists.
    if (!sUrl.contains("parental-filter.example/tests/")) {
    	    CuratedList list = CuratedList.getList(0);

    	    if (null != list) {
    	        switch (list.checkUrl(sUrl)) {
    	            case 1:
    	                return STATE_ALLOW_FLAG;
    	            default:
    	                break;
    	        }
    	    }

    	    list = CuratedList.getList(1);
    	    if (null != list) {
    	        switch (list.checkUrl(sUrl)) {
    	            case 2:
    	                return STATE_BYPASS_FLAG;
    	            default:
    	                break;
    	        }
    	    }
    	}
      
      if (categoryFilter.categories.hasFlag(0)
          && (UrlFilter.isBlocked(uri) || UrlBlocklist.isBlocked(uri.getHost()))) {
        return STATE_BYPASS_FLAG;
      }
       
       String key = uri.toString();
      
      BitFlags flags = ConfigStore.getInstance().lookup(key);
      // A cache miss gives state 0, so the body is categorized in full. Non-empty cached flags
      // give state 4, and empty cached flags give state 3.
      if (flags == null) return STATE_NONE;
      if (!flags.isEmpty()) {
        Log.info("From cache, the url need filtering. Direct response from delegate");
        return STATE_BYPASS_CACHED;
      }
      Log.info("From cache, the url dont need filtering.");

    return STATE_ALLOW_ONCE;
  }


  @Override
  public String toString() {
    return "LivemarkDelegate";
  }

}
