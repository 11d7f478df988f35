package as.you.core.analysis.rules.checks;

import as.you.app.analysis.RequestContext;
import as.you.core.categorization.result.AnalysisResult;
import as.you.core.categorization.result.LanguageResult;
import as.you.app.analysis.tree.NodeTree;
import as.you.app.analysis.tree.RuleRegistry;
import as.you.core.dictionary.Dictionary;
import as.you.wish.words.Flags;
import as.you.wish.words.WordCounter;
import as.you.wish.words.WordMap;

/**
 * Responsible for collecting the hits in the category map of the
 * detected language.
 */
public class LanguageHitCollector
    implements RuleRegistry.RuleCheck 
{
    public void apply(final NodeTree node,final RequestContext context)
    {
        collectLanguageHits(context.getOptions(),context.result);
    }

    /**
     * Merges each retrieved word into the category map of the top language,
     * collecting the hits in the precondition flags.
     *
     * @param dict              Dictionary holding the category maps
     * @param result            Analysis result accumulator
     */
    public static void collectLanguageHits(final Dictionary dict,AnalysisResult result)
    {
        WordCounter words;
        WordMap categoryMap;
        LanguageResult languages;
        int languageIndex;

        // result.limit and result.languages must be set before this runs; LanguageDetector fills
        // the languages.
        words = result.limit;
        languages = result.languages;
        assert languages != null : "Invalid language result";

        languageIndex = languages.language1;
        // Unknown language, fall back to the first one
        if(-1 == languageIndex)
            languageIndex = 0;
        // Only -1 is mapped to language 0; any other index goes to the dictionary unchanged.
        categoryMap = dict.getCategoryMap(languageIndex);
        // Without a category map for the language, precondition is left untouched.
        if(null != categoryMap) {
            // The flags are created once and then accumulate, so hits from earlier calls are kept.
            if (null == result.precondition)
                result.precondition = new Flags();

            // Iterate through each of the words we found...
            for (String word : words) {
                categoryMap.mergeWordInto(word,result.precondition);
            }
        }
    }
}
