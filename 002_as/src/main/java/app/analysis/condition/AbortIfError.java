/*
 * Turns an ErrorSource into a two-way fork validator. When the source yields an error, the error
 * is recorded on the context and 1 selects the stop branch; otherwise 0 selects the continue
 * branch.
 */
package app.analysis.condition;

import as.you.engine.filter.Context;
import as.you.engine.filter.FilterError;
import as.you.engine.filter.pipeline.Source;
import app.logging.Log;

public class AbortIfError extends AbortCondition
{
    private ErrorSource source;

    public AbortIfError(ErrorSource source)
    {
        this.source = source;
    }

    @Override
    public int validate(Source source, Context params)
    {
        // The parameter named source shadows the field, so this.source is the ErrorSource and
        // source is the pipeline input.
        FilterError err = this.source.evaluate(source, params);

        if(null != err) {
            params.addError(err);
            Log.info("Abort with error: "+err.getMessage());
            return ABORT_STOP;
        }

        return ABORT_CONTINUE;
    }

    public String toString() {
        return "Abort if error";
    }

    public interface ErrorSource
    {
        FilterError evaluate(Source source, Context params);
    }
}
