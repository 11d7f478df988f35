package as.you.core.categorization.tree.condition;

import as.you.app.analysis.tree.CheckRegistry;

/**
 * Simple base class for simple two-branch fork condition.
 */

public abstract class BaseCondition implements CheckRegistry.ForkCheck {

	/**
	 * Only branches 0 and 1 may be set on a fork using this condition.
	 */
	@Override
	public boolean accepts( int index ) {
		return index == 0 || index == 1 ? true : false;
	}


}
