/*
 * Two-way fork on language detection: it takes branch 0 when a first language was found, and
 * branch 1 when the result or its languages are missing or the first index is -1.
 */
package as.you.core.categorization.tree.condition;

import as.you.app.analysis.RequestContext;
import as.you.app.analysis.tree.NodeTree;
import as.you.core.categorization.result.AnalysisResult;

/**
 * Takes branch 0 when the first language is known, branch 1 otherwise.
 */
public class LanguageCondition extends BaseCondition {

	public @Override int apply( NodeTree tree, RequestContext context ) {
		AnalysisResult result = context.result;
		if ( null == result || null == result.languages || -1 == result.languages.language1 ) {
			return 1;
		}
		else {
			return 0;
		}
	}

}
