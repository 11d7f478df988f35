/*
 * Adds category weights to the result for every counted word found in the category tables of the
 * detected languages. It needs LanguageDetectionStage to have filled result.language, and it needs
 * a word counter in result.counter. It creates the raw category totals on first use and otherwise
 * keeps adding to them.
 */
package as.you.engine.filter.pipeline.stages;

import as.you.d.j.Dictionary;
import as.you.engine.dictionary.tables.CategoryTable;
import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import as.you.engine.filter.pipeline.StageRegistry.Stage;
import as.you.engine.filter.result.AnalysisResult;
import app.analysis.result.LanguageResult;
import as.you.engine.filter.result.RawCategories;
import as.you.wish.e.GenericWordMap;
import as.you.wish.e.WordCounter;

import java.util.Iterator;
import java.util.Map;

public class CategorizeStage implements Stage {
   public void process(final Source source, final Context context) {
      int categoryDepth = source.getConfig().getCategoryDepth();
      categorize(context.getDictionary(), context.result, categoryDepth);
   }

   public static void categorize(Dictionary dictionary, AnalysisResult result, final int categoryDepth) {
      assert (categoryDepth > 0);
      LanguageResult lresult = result.language;

      // An existing RawCategories is reused, so a second call adds to the earlier totals instead
      // of starting over.
      if (null == result.rawCategories) {
         result.rawCategories = new RawCategories(dictionary.getCategoryCount());
      }
      assert (null != lresult); // Cannot categorize unless language is done

      // Get the tables of the first language (table 0 if none was detected)
      // and of the second language.
      GenericWordMap<CategoryTable.Contribution> first = (lresult.firstLanguage >= 0) ?  dictionary.getAnalysis(lresult.firstLanguage)
                                             :  dictionary.getAnalysis(0);
      GenericWordMap<CategoryTable.Contribution> second = dictionary.getAnalysis(lresult.secondLanguage);
      // A word found in both tables is counted twice, once for each language, in both uniqueWords
      // and wordCount.
      if (first != null || second != null) {
         for (Iterator<Map.Entry<String, WordCounter.Count>> it = result.counter.entryIterator(); it.hasNext();) {
            Map.Entry<String, WordCounter.Count> entry = it.next();
            CategoryTable.Contribution contribution;
            // Caps each word's count at categoryDepth so that repeated words cannot dominate; with
            // a depth of 2, a word seen 5 times contributes 2.
            int occurences = Math.min(categoryDepth, entry.getValue().value);
            if (null != first && null != (contribution = first.get(entry.getKey()))) {
               result.rawCategories.uniqueWords++;
               result.rawCategories.wordCount += occurences;
               contribution.apply(result.rawCategories.weights, occurences);
            }
            if (null != second && null != (contribution = second.get(entry.getKey()))) {
               result.rawCategories.uniqueWords++;
               result.rawCategories.wordCount += occurences;
               contribution.apply(result.rawCategories.weights, occurences);
            }
         }
      }
   }
}
