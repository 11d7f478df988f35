/*
 * Sets the blacklisted flag on the request's FilterResult from a check of the uri's text against
 * the UrlDetector blacklist. The pipeline's next abort source reads that flag.
 */
package as.you.core.home.detection.blacklist;

import as.you.core.home.detection.FilterResult;
import as.you.core.home.detection.UrlDetector;
import as.you.app.analysis.RequestContext;
import as.you.app.analysis.tree.NodeTree;
import as.you.app.analysis.tree.RuleRegistry;

/**
 * Test if the context URL matches any blacklisted entry.
 */
public class BlacklistStep implements RuleRegistry.RuleCheck
{
    /**
     * Test if the url is blacklisted
     */
    public void apply(NodeTree step, RequestContext context)
    {
        final UrlDetector options = (UrlDetector)context.getOptions();
        final FilterResult result = (FilterResult)context.result;

        // Without a uri, without node 0 being allowed or without a loaded blacklist, the flag
        // keeps its current value.
        if ((null != context.getUri()) && (context.allowsNode(0))
            && (null != options.getUrlBlacklist()))
        {
            result.blacklisted = options.getUrlBlacklist().isBlacklisted(context.getUri().toString());
        }
    }
}
