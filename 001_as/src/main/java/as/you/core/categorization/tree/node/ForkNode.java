/*
 * Tree node whose next node is picked by a fork check: execute calls the check and uses its return
 * value as a child index. Branches are stored as children by index. setBranch pads missing lower
 * indexes with placeholder nodes that throw if executed. Only abort checks allow plain child
 * attachment, which fills branch 0.
 */
package as.you.core.categorization.tree.node;

import as.you.app.analysis.RequestContext;
import as.you.app.analysis.tree.CheckRegistry;
import as.you.app.analysis.tree.NodeTree;
import as.you.core.categorization.tree.condition.AbortCondition;

/**
 * Category node that represents the branching in classification job. 
 * Such node typically does not have any definition (the branching itself is described by its branch selector).
 */


class ForkNode extends CategoryNode {

	private CheckRegistry.ForkCheck branchSelector;
	/**
	 * Stays 0 when the node is built from a check instance, and describe then falls back to the
	 * check's toString.
	 */
	private int forkIndex;
	
	
	/**
	 * Placeholder for a branch that has not been set yet; reaching it at run time raises an
	 * exception.
	 */
	private static CategoryNode createInvalid() {
		return new CategoryNode() {
			@Override public int getKind() { return KIND_INVALID; }
			@Override public CategoryNode execute( NodeTree tree, RequestContext context ) {
				throw new IllegalArgumentException( "Invalid node." );
			}
		};
	}

	
	public ForkNode( int index ) {
		this.forkIndex = index;
		this.branchSelector = CheckRegistry.get( forkIndex );
		assert this.branchSelector != null;
	}

	
	public ForkNode( CheckRegistry.ForkCheck branchSelector ) {
		assert branchSelector != null;
		this.branchSelector = branchSelector;
	}

	
	public @Override int getKind() {
		return KIND_FORK;
	}
	
	
	@Override
	public int getRegistryIndex() {
		return forkIndex;
	}
	
	
	protected String describe() {
		return forkIndex != 0
			? CheckRegistry.describe( forkIndex )
			: branchSelector.toString();
	}

	
	@Override
	public String toString() {
		return "Fork: " + this.describe();
	}

	
	@Override
	protected void attachChild( CategoryNode child ) {
		// Steps appended after an abort check go on branch 0, the path that continues.
		if ( branchSelector instanceof AbortCondition ) {
        	setBranch( AbortCondition.BRANCH_ZERO, child  );
		}
		else {
			throw new IllegalArgumentException( "Invalid branche type. Use setForkBranche() instead." );
		}
	}
	
	
	@Override
	public CategoryNode setBranch( int index, CategoryNode node ) {
		if ( !branchSelector.accepts( index ) ) {
			throw new IllegalArgumentException( "Invalid result index (" + index + ") for fork: " + branchSelector );
		}
		// expand
		int chCount = getChildCount();
		// Example: with no children, setBranch(1, n) appends one placeholder and then n, giving
		// [placeholder, n]; a later setBranch(0, m) replaces the placeholder with m.
		while ( chCount < index ) {
			chCount++;
			appendChild( createInvalid() );
		}
		if ( chCount == index ) {
			appendChild( node );
		}
		else {
			replaceChild( index, node );
		}
		return node;
	}

	
	// ----------------------------------------------------------------------------------------------------
	// Execution section
	// ----------------------------------------------------------------------------------------------------

	
	public @Override CategoryNode execute( NodeTree tree, RequestContext context ) {
		return (CategoryNode)getChild( branchSelector.apply( tree, context ) );
	}



}
