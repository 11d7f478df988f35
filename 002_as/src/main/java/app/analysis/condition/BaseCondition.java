/*
 * Base for two-way validators whose results, as applies checks, are only 0 or 1.
 */
package app.analysis.condition;

import as.you.engine.filter.pipeline.ValidatorRegistry;

public abstract class BaseCondition implements ValidatorRegistry.Validator
{
    public boolean applies(int result)
    {
        return result == 0 || result == 1;
    }
}
