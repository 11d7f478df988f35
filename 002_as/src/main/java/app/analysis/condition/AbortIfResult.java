/*
 * Turns a ResultSource into a two-way fork validator. A non-null Ranking from the source becomes
 * the context result's categories and returns 1 to stop; null returns 0 to continue.
 */
package app.analysis.condition;

import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import app.analysis.result.Ranking;
import app.logging.Log;

public class AbortIfResult extends AbortCondition
{
    private ResultSource source;

    public AbortIfResult(ResultSource source)
    {
        assert source != null;
        this.source = source;
    }

    @Override
    public int validate(Source source, Context params) {
        Ranking abort = this.source.evaluate(source, params);

        if(null != abort) {
            // The ranking overwrites any categories already stored on the result.
            params.result.categories = abort;
            Log.info("Abort with result");
            return ABORT_STOP;
        }

        return ABORT_CONTINUE;
    }

    public String toString() {
        return "Abort if result";
    }

    public interface ResultSource
    {
        Ranking evaluate(Source source, Context params);
    }
}
