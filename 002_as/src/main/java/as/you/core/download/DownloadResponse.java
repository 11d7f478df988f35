/*
 * Holds a fetched body together with its content type, as built by Downloader.
 */
package as.you.core.download;

import as.you.wish.f.g.ContentType;

public class DownloadResponse {
	
	public ContentType contentType;
	public byte[] content;

	public DownloadResponse(ContentType contentType, byte[] content) {
		this.contentType = contentType;
		this.content = content;
	}

}
