/*
 * Base for fork validators whose results are 0 to continue or 1 to stop; applies accepts only
 * those two.
 */
package app.analysis.condition;

import as.you.engine.filter.pipeline.ValidatorRegistry;

public abstract class AbortCondition implements ValidatorRegistry.Validator
{
    public boolean applies(int result)
    {
        return result == ABORT_CONTINUE || result == ABORT_STOP;
    }

    public static final int ABORT_CONTINUE = 0;
    public static final int ABORT_STOP = 1;
}
