/*
 * A linear tree node that runs the registry stage for its step id on the source and context, then
 * passes control to its first child.
 */
package app.analysis.tree;

import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import as.you.engine.filter.pipeline.StageRegistry;

class StepNode extends Node
{
    private StageRegistry.Stage delegate;
    private int step;

    public StepNode(int step)
    {
        this.step = step;
        this.delegate = StageRegistry.get(step);

        assert delegate != null;
    }

    @Override
    public int getType() {
        return TYPE_STEP;
    }

    @Override
    public int getArity() {
        // Reports the step id as arity; describe uses a non-zero id to look up the stage name and
        // falls back to the stage's toString for 0.
        return step;
    }

    @Override
    public Node apply(Source source, Context params)
    {
        delegate.process(source, params);

        return super.apply(source, params);
    }

    protected String describe()
    {
        return step != 0 ? StageRegistry.getName(step) : delegate.toString();
    }

    public String toString()
    {
        return "Step: " + describe();
    }
}
