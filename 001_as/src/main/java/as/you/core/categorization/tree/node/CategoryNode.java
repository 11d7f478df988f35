package as.you.core.categorization.tree.node;

import as.you.app.analysis.RequestContext;
import as.you.app.analysis.Result;
import as.you.app.analysis.tree.NodeTree;
import as.you.core.categorization.tree.condition.AbortCondition;
import as.you.core.categorization.tree.condition.AbortIfError;
import as.you.core.categorization.tree.condition.AbortIfResult;
import as.you.core.categorization.result.CategorySet;
import as.you.wish.words.TreeNode;

/**
 * Base abstract class for all nodes used in classification tree.
 * Some predefined implementations are returned by various factory methods of this class.
 */

public abstract class CategoryNode extends TreeNode {

	/**
	 * Values returned by getKind(); each node reports exactly one of them.
	 */
	public static final int KIND_INVALID = 0;
	public static final int KIND_GENERIC = 1;
	public static final int KIND_STEP = 2;
	public static final int KIND_FORK = 3;
	public static final int KIND_END = 4;
	public static final int KIND_ERROR = 5;
	public static final int KIND_STOP = 6;
	
	
	public abstract int getKind();

	
	/**
	 * Registry index for steps and forks; every other node kind reports 0.
	 */
	public int getRegistryIndex() {
		return 0;
	}
	
	
	// ----------------------------------------------------------------------------------------------------
	// Creation section
	// ----------------------------------------------------------------------------------------------------

	
	protected static CategoryNode createEnd() {
		// Terminal node: it returns null as the next node, so nothing runs after it.
		return new CategoryNode() {
			@Override public int getKind() { return KIND_END; }
			@Override public CategoryNode execute( NodeTree tree, RequestContext context ) { return null; }
			@Override public String toString() { return "End of categorization"; }
		};
	}

	
	public static CategoryNode createStop() {
		return new CategoryNode() {
			@Override public int getKind() { return KIND_STOP; }
			@Override public CategoryNode execute( NodeTree tree, RequestContext context ) {
				// Replaces any categories with an empty set sized to the context width, without
				// confidences; a missing result is left untouched.
				if ( null != context.result ) {
					// TODO Should it be false or true ???
					context.result.categories = new CategorySet( context.getWidth(), false );
				}
				return null;
			}
			@Override public String toString() { return "Stop with negative result"; }
		};
	}
	

	/*
	 * Creates single step node with given step definition.
	 */
	public static CategoryNode createStep( int index ) {
		return new StepNode( index );
	}
	
	
	/*
	 * Creates special branch node with given fork definition.
	 */
	public static CategoryNode createFork( int index ) {
		return new ForkNode( index );
	}

	
	protected static CategoryNode createError( Result error ) {
		return new ErrorNode( error );
	}

	
	// ----------------------------------------------------------------------------------------------------
	// Construction section
	// ----------------------------------------------------------------------------------------------------

	
	/**
	 * Adds direct step into the current node (using index to tables).
	 * In case of branching nodes, the step is added to the first branch.
	 */
	public CategoryNode appendStep( int index ) {
		// Returns the new child so calls can be chained; attachChild throws when a branch is
		// already set.
		CategoryNode child = CategoryNode.createStep( index );
		attachChild( child );
		return child;
	}


	/**
	 * Add a set of steps as instruction for simple rules.
	 * @param indexes	An array of indexes into the step definition table
	 * @return The last inserted node 
	 */
	public CategoryNode appendSteps( int[] indexes ) {
		// Each step is hung under the previous one, so indexes {a, b, c} build the chain this -> a
		// -> b -> c. An empty array returns this node.
		CategoryNode node = this;
		for ( int index : indexes ) {
			node = node.appendStep( index );
		}
		return node;
	}
	
	
	public CategoryNode appendFork( int index ) {
		CategoryNode child = CategoryNode.createFork( index );
		attachChild( child );
		return child;
	}

	
	/**
	 * ForkNode overrides this to route the child into branch 0 of abort conditions.
	 */
	protected void attachChild( CategoryNode child ) {
		if ( hasChildren() ) {
			throw new IllegalStateException( "This node branch is already set." );
		}
		else {
			appendChild( child );
		}
	}

	
	/*
	 * Creates AbortIfError node and returns a node representing the next step in the classification 
	 */
	public CategoryNode appendAbortIfError( AbortIfError.ErrorSource source ) {
		// Branch 1 (abort) ends the job. The next node appended to the returned fork lands in
		// branch 0 through ForkNode.attachChild.
		CategoryNode node = new ForkNode( new AbortIfError( source ) );
		node.setBranch( AbortCondition.BRANCH_ONE, CategoryNode.createEnd() );
		attachChild( node );
		return node;
	}	

	
	/**
	 * Same shape as appendAbortIfError: branch 1 ends the job, and branch 0 continues.
	 */
	public CategoryNode appendAbortIfResult( AbortIfResult.ResultSource source ) {
		CategoryNode node = new ForkNode( new AbortIfResult( source ) );
		node.setBranch( AbortCondition.BRANCH_ONE, CategoryNode.createEnd() );
		attachChild( node );
		return node;
	}	

	
	/*
	 * Adds a branche onto this node.
	 */
	public CategoryNode setBranch( int index, CategoryNode node ) {
		// Only forks have numbered branches; every other node type rejects this call.
		throw new IllegalArgumentException( "Invalid node type" );
	}


	/**
	 * Adds a step to one of the branches.
	 */
	public CategoryNode setStepBranch( int index, int branch ) {
		return setBranch( index, CategoryNode.createStep( branch ) );
	}

	
	public CategoryNode setForkBranch( int index, int branch ) {
		return setBranch( index, CategoryNode.createFork( branch ) );
	}

	
	public CategoryNode setErrorBranch( int index, Result error ) {
		return setBranch( index, CategoryNode.createError( error ) );
	}

	
	// ----------------------------------------------------------------------------------------------------
	// Execution section
	// ----------------------------------------------------------------------------------------------------

	
	/**
	 * Executes the step represented by actual node.
	 * This method is designed to be overriden for more complicated nodes.
	 * @param tree Contains the complete tree definition
	 * @param context Analysis request context
	 */
	public CategoryNode execute( NodeTree tree, RequestContext context ) {
		// Default flow continues with the first child.
		return (CategoryNode)getFirstChild();
	}


	
}
