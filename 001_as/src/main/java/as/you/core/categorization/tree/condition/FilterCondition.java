package as.you.core.categorization.tree.condition;

import as.you.app.analysis.RequestContext;
import as.you.app.analysis.tree.NodeTree;
import as.you.core.categorization.result.AnalysisResult;

/**
 * Evaluate the precondition.
 */

public class FilterCondition extends BaseCondition {

	/**
	 * Branch 1 is taken only when a precondition exists and shares no flag with the filter.
	 * No result or no precondition passes on branch 0.
	 */
	public @Override int apply( NodeTree tree, RequestContext context ) {
		AnalysisResult result = context.result;
		if ( null == result || null == result.precondition || result.precondition.intersects( context.getFilter() ) ) {
			return 0;
		}
		else {
			return 1;
		}
	}
	

}
