/*
 * Filter context that adds a query string and a mode to what Context is built from. The query is
 * fixed at construction. The mode starts at 0 until setMode is called, and ImageSearchStep reads
 * it to choose which pipeline runs the nested search.
 */
package app.urlfilter;

import as.you.engine.filter.Context;
import as.you.d.j.Dictionary;
import as.you.core.download.DownloadResponse;
import as.you.wish.e.BitFlags;

import java.net.URI;

public class UrlDetectionRequest extends Context
{
    private String query;
    private int mode;
    
    public UrlDetectionRequest(DownloadResponse response, String query, URI uri, Dictionary dictionary, BitFlags flags)
    {
        super(response, uri, dictionary, flags);
        this.query = query;
    }
    
    /**
     * @return the query
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * @return the mode
     */
    public int getMode()
    {
        return mode;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }
}
