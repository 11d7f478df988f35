package as.you.core.home.detection;

import as.you.core.categorization.result.AnalysisResult;
import as.you.core.categorization.result.CategorySet;

/**
 * Contains overall result of filtering pipeline.
 */
public class FilterResult extends AnalysisResult
{
    /** Category set computed from images */
    public CategorySet imageResult;

    /** Set when the url matches a blacklisted entry */
    public boolean blacklisted;
}
