/*
 * Fork check that asks a result source for a category set. A non-null set becomes the final
 * categories of the shared result and selects branch 1, while null selects branch 0 so
 * categorization goes on.
 */
package as.you.core.categorization.tree.condition;

import as.you.app.analysis.RequestContext;
import as.you.app.analysis.tree.NodeTree;
import as.you.core.categorization.result.CategorySet;
import as.you.wish.util.Logger;

/**
 * Causes termination of categorization job if the result is known.
 */

public class AbortIfResult extends AbortCondition {

	public static interface ResultSource {
		CategorySet evaluate( NodeTree tree, RequestContext context );
	}
	
	
	private ResultSource resultSource;
	
	
	public AbortIfResult( ResultSource source ) {
		assert source != null;
		this.resultSource = source;
	}
	

	@Override
	public int apply( NodeTree tree, RequestContext context ) {
		CategorySet result = resultSource.evaluate( tree, context );
		if ( null != result ) {
			// This replaces any categories already set on the shared result.
			context.result.categories = result;
			Logger.info( "Abort with result" );
			return 1;
		}
		else {
			return 0;
		}
	}

	
	@Override
	public String toString() {
		return "Abort if result";
	}

	
}
