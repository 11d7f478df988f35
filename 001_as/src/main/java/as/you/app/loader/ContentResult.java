package as.you.app.loader;

import as.you.wish.f.g.ContentType;

/**
 * Pairs loaded bytes with their content type; both fields are public and mutable.
 */
public class ContentResult {
	public ContentType contentType;
	public byte[] data;
	
	public ContentResult(ContentType contentType, byte[] data) {
		this.contentType = contentType;
		this.data = data;
	}
}
