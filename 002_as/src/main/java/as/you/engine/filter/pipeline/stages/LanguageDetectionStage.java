/*
 * Scores each language by adding the language-table contributions of every counted word. It then
 * records the top language, the runner-up and their shares of the total score in result.language.
 * It creates the LanguageResult on first use and needs result.counter to be set. Later stages read
 * firstLanguage, secondLanguage and confidence1.
 */
package as.you.engine.filter.pipeline.stages;

import as.you.d.j.Dictionary;
import as.you.engine.dictionary.tables.LanguageTable;
import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import as.you.engine.filter.pipeline.StageRegistry.Stage;
import as.you.engine.filter.result.AnalysisResult;
import app.analysis.result.LanguageResult;
import as.you.wish.e.GenericWordMap;
import as.you.wish.e.WordCounter;

import java.util.Iterator;
import java.util.Map;

public class LanguageDetectionStage implements Stage {

   public void process(final Source source, final Context context) {
      detectLanguage(context.getDictionary(), context.result);
   }

   public static void detectLanguage(Dictionary dictionary, AnalysisResult result) {
     LanguageResult lresult = result.language;
     if (null == lresult) {
        lresult = result.language = new LanguageResult(dictionary.getLanguageCount());
     }

     WordCounter counts = result.counter;
     GenericWordMap<LanguageTable.Contribution> languages = dictionary.getLanguageTable();
     assert languages != null : "Could not retrieve language dictionary from library";

     float[] results = lresult.scores;
     for (Iterator<Map.Entry<String, WordCounter.Count>> it = counts.entryIterator(); it.hasNext();) {
        Map.Entry<String, WordCounter.Count> entry = it.next(); 
        LanguageTable.Contribution wc = languages.get(entry.getKey());
        if (null != wc) {
           // Each word contributes with a weight of at most three; a word counted 7 times applies
           // its contribution with weight 3.
           wc.apply(results, Math.min(3, entry.getValue().value));
        }
     }

     // Find top and second ranking languages by score

     int maxlang = -1, maxsecondlang = -1;
     float sum = 0.0f, maxval = 0.0f, secondval = 0.0f;
     // A single pass keeps the best and second-best scores. On a tie the earlier language stays
     // first, and if every score is zero, maxlang stays -1.
     for (int la = 0; la < results.length; la += 1) {
        if (results[la] > maxval) {
           secondval = maxval;
           maxsecondlang = maxlang;
           maxlang = la;
           maxval  = results[la];
        }
        else if (results[la] > secondval) {
           secondval = results[la];
           maxsecondlang = la;
        }
        sum += results[la];
     }

     // Calculate and threshold the confidences of the top two languages.
     lresult.firstLanguage = maxlang;
     // When no language scored, confidence1 is left untouched, so a reused LanguageResult keeps
     // its old value.
     if (maxlang >= 0 && sum > 0.0f) {
        lresult.confidence1 = results[maxlang]/sum;
     }
     lresult.secondLanguage = -1;
     lresult.confidence2 = 0.0f;
     // The runner-up counts only when its score exceeds 80% of the top score; with scores of 10
     // and 9 the ratio of 0.9 keeps it, and with 10 and 7 it is dropped.
     if (maxsecondlang >= 0 && sum > 0.0f && 0 != results[maxsecondlang] && results[maxsecondlang]/results[maxlang] > 0.8d) {
        lresult.secondLanguage = maxsecondlang;
        lresult.confidence2 = results[maxsecondlang]/sum;
     }
   }
}
