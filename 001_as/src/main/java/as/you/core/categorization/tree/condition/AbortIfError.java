/*
 * Fork check that asks an error source for a result. A non-null result is stored as the context
 * status, logged, and selects branch 1, while null selects branch 0.
 */
package as.you.core.categorization.tree.condition;

import as.you.app.analysis.Result;
import as.you.app.analysis.RequestContext;
import as.you.app.analysis.tree.NodeTree;
import as.you.wish.util.Logger;

/**
 * Causes termination of categorization job if any error ocurred. 
 */

public class AbortIfError extends AbortCondition {
	
	/**
	 * A null return is treated as no error.
	 */
	public static interface ErrorSource {
		Result evaluate( NodeTree tree, RequestContext context );
	}
	
	
	private ErrorSource errorSource;

	public AbortIfError( ErrorSource source ) {
		this.errorSource = source;
	}

	
	@Override
	public int apply( NodeTree tree, RequestContext context ) {
		Result result = errorSource.evaluate( tree, context );
		if ( null != result ) {
			context.setStatus( result );
			Logger.info( "Abort with error: " + result.getMessage() );
			return 1;
		}
		else {
			return 0;
		}
	}

	
	@Override
	public String toString() {
		return "Abort if error";
	}

}
