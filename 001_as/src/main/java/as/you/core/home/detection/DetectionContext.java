/*
 * Carries a request's url and filter mode beside the content, source uri, options and filter held
 * by the base context. ImageSearchStep reads both to query images and to choose the pipeline for
 * its nested run.
 */
package as.you.core.home.detection;

import as.you.app.loader.ContentResult;
import as.you.app.analysis.RequestContext;
import as.you.core.dictionary.Dictionary;
import as.you.wish.words.Flags;

import java.net.URI;

/**
 * Keeps the url and the filter mode
 */
public class DetectionContext extends RequestContext
{
    private String url;
    /**
     * Zero until setFilterMode is called, and getPipeline only accepts 1, 2, 3 or 5.
     */
    private int filterMode;

    public DetectionContext(ContentResult content, String url, URI source, Dictionary options, Flags filter)
    {
        super(content, source, options, filter);
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public int getFilterMode()
    {
        return filterMode;
    }

    public void setFilterMode(int filterMode)
    {
        this.filterMode = filterMode;
    }
}
