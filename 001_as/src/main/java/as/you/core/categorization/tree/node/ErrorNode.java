/*
 * Terminal node that records a fixed error as the request status and returns null from execute, so
 * no further node follows it.
 */
package as.you.core.categorization.tree.node;

import as.you.app.analysis.RequestContext;
import as.you.app.analysis.Result;
import as.you.app.analysis.tree.NodeTree;

/**
 * Represents single fatal error ocurred at some node.    
 */


class ErrorNode extends CategoryNode {

	/**
	 * The error is also used for the node's text through getMessage.
	 */
	private Result error;
	
	public ErrorNode( Result error ) {
		assert error != null;
		this.error = error;		
	}
	
	
	@Override
	public int getKind() {
		return KIND_ERROR;
	}
	

	public @Override CategoryNode execute( NodeTree tree, RequestContext context ) {
		context.setStatus( this.error );
		return null;
	}


	@Override
	public String toString() {
		return "Error: " + error.getMessage();
	}

	
}
