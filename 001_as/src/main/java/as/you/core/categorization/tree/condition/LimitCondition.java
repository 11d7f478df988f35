package as.you.core.categorization.tree.condition;

import as.you.app.analysis.RequestContext;
import as.you.app.analysis.tree.NodeTree;
import as.you.core.categorization.result.AnalysisResult;

/**
 * Decides whether limit of result words has reached.
 */


public class LimitCondition extends BaseCondition {


	/**
	 * Returns 0 once the word count reaches the configured limit, for example size 100 with limit
	 * 100. Otherwise, or with no result, it returns 1. It always clears the shared document first.
	 */
	public @Override int apply( NodeTree tree, RequestContext context ) {
		AnalysisResult result = context.result;
		
		if ( null != result ) {
			// Clear the retained document
			if ( null != result.languageModel ) {
				result.languageModel.clear();
			}

			// Get limit value		
			int limit = tree.getSettings().getDepth();
			if ( null != result.limit && result.limit.size() >= limit ) {
				return 0;
			}
		}

		return 1;
	}
	
	
}
