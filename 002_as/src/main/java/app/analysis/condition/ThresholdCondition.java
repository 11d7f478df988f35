/*
 * Returns 0 when the result's word counter holds at least the source's word threshold, else 1. It
 * also resets the token counter as a side effect.
 */
package app.analysis.condition;

import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import app.analysis.result.Result;

public class ThresholdCondition extends BaseCondition
{
    public int validate(Source source, Context params)
    {
        Result res = params.result;

        if(null != res) {
            if(null != res.tokenCounter)
                res.tokenCounter.reset();

            // Example: with threshold 5, a counter of size 5 gives 0, while size 4 or a null
            // counter gives 1.
            final int threshold = source.getWords().getThreshold();
            if(null != res.counter && res.counter.size() >= threshold)
                return 0;
        }

        return 1;
    }
}
