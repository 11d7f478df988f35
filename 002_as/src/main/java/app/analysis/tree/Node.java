/*
 * Base for an analysis decision tree: each node's apply does its work on the context and returns
 * the next node, and null ends the traversal. Builder methods return the newly attached node, so a
 * path chains as addStep then addFork, and forks then take explicit branches through the setBranch
 * helpers. The abort helpers insert a fork whose stop branch is already an end node, leaving the
 * continue branch for the next attach.
 */
package app.analysis.tree;

import app.analysis.condition.AbortIfError;
import app.analysis.condition.AbortIfResult;
import app.analysis.result.Ranking;
import as.you.engine.filter.Context;
import as.you.engine.filter.FilterError;
import as.you.engine.filter.pipeline.Source;
import as.you.wish.e.TreeNode;

public abstract class Node extends TreeNode {

    public static final int TYPE_INVALID = 0;
    public static final int TYPE_ROOT = 1;
    public static final int TYPE_STEP = 2;
    public static final int TYPE_FORK = 3;
    public static final int TYPE_END = 4;
    public static final int TYPE_ERROR = 5;
    public static final int TYPE_STOP = 6;

    public abstract int getType();

    /**
     * StepNode and ForkNode return their registry id here, which their describe methods use to
     * look up registry names.
     */
    public int getArity()
    {
        return 0;
    }

    /**
     * Terminal node: apply returns null, so the walk stops without touching the result.
     */
    protected static Node endNode()
    {
        return new Node(){
            public int getType() {
                return TYPE_END;
            }

            @Override
            public Node apply(Source source, Context context) {
                return null;
            }

            @Override
            public String toString() {
                return "End of categorization";
            }
        };
    }

    /**
     * Terminal node that marks a negative outcome by storing an empty ranking sized to the
     * context's category count, when a result exists.
     */
    public static Node stopOnNegative()
    {
        return new Node(){
            public int getType() {
                return TYPE_STOP;
            }

            @Override
            public Node apply(Source source, Context context) {
                if(null != context.result)
                    context.result.categories = new Ranking(context.getCount(), false);
                return null;
            }

            @Override
            public String toString() {
                return "Stop with negative result";
            }
        };
    }

    public static Node newStep(int step)
    {
        return new StepNode(step);
    }

    public static Node newFork(int fork)
    {
        return new ForkNode(fork);
    }

    protected static Node newError(FilterError error)
    {
        return new ErrorNode(error);
    }

    public Node addStep(int step)
    {
        Node n = newStep(step);

        attach(n);

        return n;
    }

    /**
     * Builds a linear chain in which each step becomes the successor of the previous one, and
     * returns the last node; an empty array returns this.
     */
    public Node addSteps(int[] steps)
    {
        Node current = this;

        for (int step : steps) {
            current = current.addStep(step);
        }

        return current;
    }

    public Node addFork(int fork)
    {
        Node n = newFork(fork);

        attach(n);

        return n;
    }

    /**
     * Non-fork nodes take a single successor and reject another once isBranchSet reports one;
     * ForkNode overrides this.
     */
    protected void attach(Node n)
    {
        if(isBranchSet())
            throw new IllegalStateException("This node branch is already set.");

        appendChild(n);
    }

    public Node addAbortIfError(AbortIfError.ErrorSource errorSource)
    {
        Node n = new ForkNode(new AbortIfError(errorSource));
        // Branch 1 is the stop result, wired to an end node before the fork is attached to this
        // node.
        n.setBranch(1, Node.endNode());
        attach(n);

        return n;
    }

    public Node addAbortIfResult(AbortIfResult.ResultSource resultSource)
    {
        Node n = new ForkNode(new AbortIfResult(resultSource));
        n.setBranch(1, Node.endNode());
        attach(n);

        return n;
    }

    /**
     * Among the node kinds shown, only ForkNode overrides this; the others reject indexed
     * branches.
     */
    public Node setBranch(int index, Node n)
    {
        throw new IllegalArgumentException("Invalid node type");
    }

    public Node setBranchStep(int index, int step)
    {
        return setBranch(index, newStep(step));
    }

    public Node setBranchFork(int index, int fork)
    {
        return setBranch(index, newFork(fork));
    }

    public Node setBranchError(int index, FilterError error)
    {
        return setBranch(index, newError(error));
    }

    /**
     * By default control passes to the successor added through attach.
     */
    public Node apply(Source source, Context context)
    {
        return (Node)getFirstChild();
    }
}
