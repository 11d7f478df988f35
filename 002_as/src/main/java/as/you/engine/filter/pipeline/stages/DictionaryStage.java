/*
 * Turns the counted words into precondition flags by merging each word through the post-analysis
 * word map of the first detected language. When no language was detected, it falls back to table
 * 0. It needs result.language and result.counter to be set by earlier stages.
 */
package as.you.engine.filter.pipeline.stages;

import as.you.d.j.Dictionary;
import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import as.you.engine.filter.pipeline.StageRegistry.Stage;
import as.you.engine.filter.result.AnalysisResult;
import app.analysis.result.LanguageResult;
import as.you.wish.e.BitFlags;
import as.you.wish.e.WordCounter;
import as.you.wish.e.WordMap;

public class DictionaryStage implements Stage {
   public void process(final Source source, final Context context) {
      applyDictionary(context.getDictionary(), context.result);
   }

   // Merge the counted words through the post-analysis table of the first
   // language into the result's precondition flags.
   public static void applyDictionary(Dictionary dictionary, AnalysisResult result) {
      WordCounter counter = result.counter;
      LanguageResult lresult = result.language;

      assert (null != lresult) : "Invalid language result";
      int match = lresult.firstLanguage;
      if (-1 == match) {
         match = 0;
      }
      // Without a post-analysis table for that language, preconditions is left as it was, possibly
      // null.
      WordMap reduction = dictionary.getPostAnalysis(match);
      if (reduction != null) {
         // Lazily create the precondition flags
         if (null == result.preconditions) {
            result.preconditions = new BitFlags();
         }
         for (String word : counter) {
            reduction.mergeWord(word, result.preconditions);
         }
      }
   }
}
