/*
 * Result subclass carrying the URL-detection flag and image-search ranking between pipeline steps.
 */
package app.urlfilter;

import app.analysis.result.Ranking;
import app.analysis.result.Result;

public class FilterContext extends Result
{
    public boolean urlDetected;
    public Ranking imageResult;
}
