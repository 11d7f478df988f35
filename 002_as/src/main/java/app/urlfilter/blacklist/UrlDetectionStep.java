/*
 * Pipeline stage that sets the result's urlDetected flag from the URL matcher when the request has
 * a URI, context flag 0 is set and a matcher was loaded. Otherwise the flag is left unchanged. The
 * dictionary must be a UrlFilter and the result a FilterContext.
 */
package app.urlfilter.blacklist;

import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import as.you.engine.filter.pipeline.StageRegistry;
import app.urlfilter.FilterContext;
import app.urlfilter.UrlFilter;

public class UrlDetectionStep implements StageRegistry.Stage
{
    @Override
    public void process(Source sender, Context context)
    {
        UrlFilter d = (UrlFilter) context.getDictionary();
        final FilterContext fc = (FilterContext) context.result;
        if (null != context.getUri() && context.isFlagSet(0) && null != d.getUrlDetector())
            fc.urlDetected = d.getUrlDetector().matches(context.getUri().toString());
    }
}
