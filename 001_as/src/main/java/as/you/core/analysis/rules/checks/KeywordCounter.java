/*
 * Adds each page word's dictionary weights to the raw category statistics, using the word tables
 * of the detected languages. apply passes the node's level setting as a per-word count cap, along
 * with the dictionary and the shared result. addKeywordCounts needs result.languages already
 * filled, as determineLanguage does, and creates result.rawCategories if it is missing. Each
 * word's count is capped before it is added to the totals and passed to the table's update.
 */
package as.you.core.analysis.rules.checks;

import as.you.app.analysis.RequestContext;
import as.you.core.categorization.result.AnalysisResult;
import as.you.core.categorization.result.LanguageResult;
import as.you.core.categorization.result.WordStatistics;
import as.you.app.analysis.tree.NodeTree;
import as.you.app.analysis.tree.RuleRegistry;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.io.SparseMatrixReader;
import as.you.wish.words.WordCounter;
import as.you.wish.words.WordTable;

import java.util.Iterator;
import java.util.Map;

/**
 * Responsible for adding weighted keyword counts to the raw category statistics
 */
public class KeywordCounter
    implements RuleRegistry.RuleCheck
{
    public void apply(final NodeTree node,final RequestContext context)
    {
        int maxCount;

        // The node's level setting becomes the per-word cap; addKeywordCounts asserts it is
        // positive.
        maxCount = node.getSettings().getLevel();
        addKeywordCounts(context.getOptions(),context.result,maxCount);
    }


    /**
     * Given a base set of selected categories, counts up weights for each
     * based on the words found in the page.
     *
     * @param dict      Dictionary holding the weighted words of each language
     * @param result    Analysis accumulator
     * @param maxCount  Max count value
     */
    public static void addKeywordCounts(final Dictionary dict,AnalysisResult result,int maxCount)
    {
        WordTable<SparseMatrixReader.Update> primary;
        WordTable<SparseMatrixReader.Update> secondary;
        LanguageResult languages;
        assert maxCount > 0;

        languages = result.languages;

        // Created only when absent, so later calls add to the existing statistics instead of
        // resetting them.
        if(null == result.rawCategories)
            result.rawCategories = new WordStatistics(dict.getCategoryCount());

        assert languages != null;

        // A negative language1 means no language was detected, so the word table of language 0 is
        // used instead.
        if(languages.language1 >= 0)
            primary = dict.getWeightedWords(languages.language1);
        else
            primary = dict.getWeightedWords(0);
        secondary = dict.getWeightedWords(languages.language2);
        // If neither table exists, the statistics are left untouched.
        if(null != primary || null != secondary) {
            SparseMatrixReader.Update update;
            Iterator<Map.Entry<String, WordCounter.Count>> iterator = result.limit.entryIterator();
            while (iterator.hasNext()) {
                Map.Entry<String, WordCounter.Count> entry = iterator.next();
                // Don't exceed the max value
                int value = Math.min(maxCount, entry.getValue().value);
                // A word found in both tables is counted twice, once per table. Example: a count
                // of 7 with maxCount 5 adds 5 to wordCount and 1 to uniqueWordCount for each table
                // holding the word.
                update = primary != null ? primary.get(entry.getKey()) : null;
                if(null != update) {
                    result.rawCategories.uniqueWordCount++;
                    result.rawCategories.wordCount += value;
                    update.apply(result.rawCategories.scores, value);
                }
                update = secondary != null ? secondary.get(entry.getKey()) : null;
                if(null != update) {
                    result.rawCategories.uniqueWordCount++;
                    result.rawCategories.wordCount += value;
                    update.apply(result.rawCategories.scores, value);
                }
            }
        }
    }
}
