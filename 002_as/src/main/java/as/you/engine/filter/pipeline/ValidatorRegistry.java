/*
 * Keeps the pipeline's validators in a static IdNameRegistry keyed by negative ids and registers
 * three condition objects when the class loads. A validator reports through applies whether it
 * takes part in a given mode, and validate returns PASS or FAIL. register rejects a reused id,
 * while replace swaps the validator behind an existing id.
 */
package as.you.engine.filter.pipeline;

import as.you.engine.filter.Context;
import app.analysis.condition.HasLanguageCondition;
import app.analysis.condition.NotMatchedCondition;
import app.analysis.condition.ThresholdCondition;

public class ValidatorRegistry {

	public static final int WORDLESS_FORK_ID     = (-1);
	public static final int LANGUAGE_VALIDATION_ID = (-2);
	public static final int COVERAGE_CHECK_ID    = (-3);

	private static IdNameRegistry<Validator> validators = new IdNameRegistry<Validator>();

	public static interface Validator {
		/**
		 * The two result codes defined for validate.
		 */
		public static final int PASS = 0;
		public static final int FAIL = 1;
		
		public boolean applies(int mode);
		public int validate(final Source source, final Context context);
	}

	public static String getName(int mask) {
		return validators.getName(mask);
	}

	public static Validator get(int mask) {
		return validators.get(mask);
	}

	public static void register(Validator validator, int mask, String description) {
		validators.register(validator, mask, description);
	}

	public static void replace(Validator replacement, int mask, String description) {
		validators.replace(replacement, mask, description);
	}

	static {
		 register(new ThresholdCondition() , WORDLESS_FORK_ID, "Wordless fork");
		 register(new HasLanguageCondition(), LANGUAGE_VALIDATION_ID, "Language validation");
		 register(new NotMatchedCondition() , COVERAGE_CHECK_ID, "Coverage check");
	}
	
}
