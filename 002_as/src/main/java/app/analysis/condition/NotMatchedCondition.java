/*
 * Returns 1 when the result's precondition flags share no bit with the context flags; returns 0
 * otherwise, so a missing result or missing preconditions yields 0.
 */
package app.analysis.condition;

import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import app.analysis.result.Result;

public class NotMatchedCondition extends BaseCondition
{
    public int validate(Source source, Context params)
    {
        Result res = params.result;

        if(null != res && null != res.preconditions && !res.preconditions.intersects(params.getFlags())) {
            return 1;
        }

        return 0;
    }
}
