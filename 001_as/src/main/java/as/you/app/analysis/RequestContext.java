/*
 * Carries one request through analysis: the fetched content and its type, the URI, a Dictionary of
 * options, a node filter, and two writable slots. Rules fill in the AnalysisResult slot, and the
 * Result slot holds the status.
 */
package as.you.app.analysis;

import as.you.app.loader.ContentResult;
import as.you.core.categorization.result.AnalysisResult;
import as.you.core.dictionary.Dictionary;
import as.you.wish.words.Flags;
import as.you.wish.f.g.ContentType;

import java.net.URI;

public class RequestContext {
  // All nodes allowed
  private static final Flags DEFAULT_FLAGS = new Flags(-1);

  // Read-Only (content to classify)
  private ContentResult payload;

  private URI uri;

  protected Flags filter;

  // Read-Write (result)
  public AnalysisResult result;

  private Dictionary options;

  // Read-Write (status or error)
  private Result status;


  public RequestContext(ContentResult payload, URI uri, Dictionary options, Flags filter) {
    this.payload = payload;
    this.uri = uri;
    this.options = options;
    // A null filter becomes DEFAULT_FLAGS, so after construction the filter is non-null unless a
    // subclass assigns the protected field.
    this.filter = filter != null ? filter : DEFAULT_FLAGS;
  }

  /**
   * Returns a boxed Boolean that is true when the payload's content type is HTML.
   */
  public Object getResultValue() {
    return getNode().isHtml();
  }

  public Dictionary getOptions() {
    return options;
  }

  public byte[] getBytes() {
    return payload.data;
  }


  public ContentType getNode() {
    return payload.contentType;
  }


  public URI getUri() {
    return uri;
  }

  /**
   * Width comes from the options' category count, and height from its language count.
   */
  public int getWidth() {
    return options.getCategoryCount();
  }

  public int getHeight() {
    return options.getLanguageCount();
  }

  public Flags getFilter() {
    return filter;
  }

  /**
   * The null branch covers only a subclass that sets the protected filter to null, and then every
   * node is allowed.
   */
  public boolean allowsNode(int flag) {
    return filter != null ? filter.isSet(flag) : true;
  }

  public Result getStatus() {
    return status;
  }

  public void setStatus(Result status) {
    this.status = status;
  }

  /**
   * A null type is not textual, and HTML always is. Any type with subtype json is textual, as is
   * any text type except css and javascript. So text/plain gives true, text/css gives false and
   * application/json gives true.
   */
  public static boolean isTextual(ContentType type) {
    if (null == type) {
      return false;
    }
    if (type.isHtml()) {
      return true;
    }
    String subtype = type.getSubtype();
    return subtype.equals("json") || (type.isText() && !subtype.equals("css") && !subtype.equals("javascript"));
  }


}
