package as.you.core.categorization.tree.node;

import as.you.app.analysis.RequestContext;
import as.you.app.analysis.tree.NodeTree;
import as.you.app.analysis.tree.RuleRegistry;

/**
 * Category node that represents a straight step in a job. 
 * Such node typically prepare the result structure for the next node and
 * then directly redirect to the next node.
 */


class StepNode extends CategoryNode {

	private RuleRegistry.RuleCheck definition;
	private int stepIndex;
	
	
	/**
	 * Looks up the rule by index; execute() applies it and then moves on to the first child like
	 * any plain node.
	 */
	public StepNode( int index ) {
		this.stepIndex = index;
		this.definition = RuleRegistry.get( index );
		assert this.definition != null;
	}

	
	@Override
	public int getKind() {
		return KIND_STEP;
	}

	
	@Override
	public int getRegistryIndex() {
		return stepIndex;
	}
	
	
	public @Override CategoryNode execute( NodeTree tree, RequestContext context ) {
		definition.apply( tree, context );
		return super.execute( tree, context );
	}


	/**
	 * A zero index falls back to the definition's own toString instead of the registry
	 * description.
	 */
	protected String describe() {
		return stepIndex != 0
			? RuleRegistry.describe( stepIndex )
			: definition.toString();
	}


	@Override
	public String toString() {
		return "Step: " + this.describe();
	}

}
