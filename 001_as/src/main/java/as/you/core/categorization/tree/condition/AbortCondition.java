/*
 * Base for two-way abort forks, where only BRANCH_ZERO and BRANCH_ONE are accepted as branch
 * indexes.
 */
package as.you.core.categorization.tree.condition;

import as.you.app.analysis.tree.CheckRegistry;

public abstract class AbortCondition implements CheckRegistry.ForkCheck {
	
	public static final int BRANCH_ZERO = 0;
	public static final int BRANCH_ONE = 1;

	@Override
	public boolean accepts( int index ) {
		return index == BRANCH_ZERO || index == BRANCH_ONE ? true : false;
	}

}
