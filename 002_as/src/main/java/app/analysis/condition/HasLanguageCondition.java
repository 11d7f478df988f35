/*
 * Returns 0 when the context result holds a detected first language (not -1); returns 1 otherwise,
 * including when result or languages is null.
 */
package app.analysis.condition;

import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import app.analysis.result.Result;

public class HasLanguageCondition extends BaseCondition
{
    public int validate(Source source, Context params)
    {
        Result res = params.result;

        if(null != res && null != res.languages && -1 != res.languages.firstLanguage)
            return 0;

        return 1;
    }
}
