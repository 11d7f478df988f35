/*
 * A tree leaf that records its fixed FilterError on the context when applied, then returns null so
 * traversal ends there.
 */
package app.analysis.tree;

import as.you.engine.filter.Context;
import as.you.engine.filter.FilterError;
import as.you.engine.filter.pipeline.Source;

class ErrorNode extends Node {

    private FilterError error;

    public ErrorNode(FilterError error)
    {
        // The error must be non-null because both apply and toString use it.
        assert error != null;
        this.error = error;
    }

    @Override
    public int getType() {
        return TYPE_ERROR;
    }

    @Override
    public Node apply(Source source, Context context) {
        context.addError(error);

        return null;
    }

    @Override
    public String toString()
    {
        return "Error: "+error.getMessage();
    }
}
