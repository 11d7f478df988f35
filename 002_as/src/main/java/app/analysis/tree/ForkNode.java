/*
 * A branching tree node: the integer its validator returns picks the child that apply returns. A
 * fork is built either from a registry id, which is kept as arity for naming, or from a validator
 * instance such as an abort condition. Branches are placed by result index, and any gap is padded
 * with placeholders that throw if reached.
 */
package app.analysis.tree;

import app.analysis.condition.AbortCondition;
import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import as.you.engine.filter.pipeline.ValidatorRegistry;

class ForkNode extends Node {

    private ValidatorRegistry.Validator validator;
    private int arity;

    /**
     * Placeholder for result indices below the highest branch set; applying it throws.
     */
    private static Node invalidNode()
    {
        return new Node() {
            @Override
            public int getType() {
                return TYPE_INVALID;
            }

            @Override
            public Node apply(Source source, Context context) {
                throw new IllegalArgumentException("Invalid node.");
            }
        };
    }

    public ForkNode(int fork)
    {
        this.arity = fork;
        this.validator = ValidatorRegistry.get(fork);

        assert validator != null;
    }

    public ForkNode(ValidatorRegistry.Validator validator)
    {
        assert validator != null;
        // Arity stays 0 here, so describe falls back to the validator's toString.
        this.validator = validator;
    }

    @Override
    public int getType() {
        return TYPE_FORK;
    }

    @Override
    public int getArity() {
        return arity;
    }

    protected String describe()
    {
        return arity != 0 ? ValidatorRegistry.getName(arity) : validator.toString();
    }

    public String toString()
    {
        return "Fork: " + describe();
    }

    @Override
    protected void attach(Node n)
    {
        if(validator instanceof AbortCondition)
        {
            // Non-abort forks need an explicit result index, so a plain attach is rejected.
            setBranch(AbortCondition.ABORT_CONTINUE, n);
        }
        else
            throw new IllegalArgumentException("Invalid branche type. Use setForkBranche() instead.");
    }

    @Override
    public Node setBranch(int result, Node n)
    {
        if(!validator.applies(result))
            throw new IllegalArgumentException("Invalid result index ("+result+") for fork: "+validator);

        // fill the branches before the requested index with invalid nodes
        int count = getChildCount();
        // Example: with no children and result 1, an invalid node fills index 0 and n is appended
        // at 1; with two children already present, index 0 is replaced.
        while(count < result) {
            ++count;
            appendChild(invalidNode());
        }

        if(count == result)
            appendChild(n);
        else
            replaceChild(result, n);

        return n;
    }

    @Override
    public Node apply(Source source, Context params)
    {
        // The validator result is used directly as the child index.
        return (Node)getChild(validator.validate(source, params));
    }
}
