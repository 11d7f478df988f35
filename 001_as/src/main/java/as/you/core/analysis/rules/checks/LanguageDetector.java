package as.you.core.analysis.rules.checks;

import as.you.app.analysis.RequestContext;
import as.you.core.categorization.result.AnalysisResult;
import as.you.core.categorization.result.LanguageResult;
import as.you.app.analysis.tree.NodeTree;
import as.you.app.analysis.tree.RuleRegistry;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.io.LanguagesCodec;
import as.you.wish.words.WordCounter;
import as.you.wish.words.WordTable;

import java.util.Iterator;
import java.util.Map;

/**
 * Ranks each language associated with the words in the document
 * against each other and records the top two candidates together with
 * their confidence values.
 */
public class LanguageDetector
    implements RuleRegistry.RuleCheck 
{
    public void apply(final NodeTree node,final RequestContext context)
    {
        determineLanguage(context.getOptions(), context.result);
    }

    /**
     * Determines the predominant language and its share of all language
     * weights. A second language is only reported when its weight is close
     * to that of the first one.
     *
     * @param dict      Dictionary holding the language data
     * @param result    Analysis result accumulator
     */
    public static void determineLanguage(final Dictionary dict,AnalysisResult result)
    {
        int resultIndex1;
        int resultIndex2;
        float total;
        float safeMark1;
        float safeMark2;
        WordCounter wordCount;
        WordTable<LanguagesCodec.FloatEffect> languageData;
        float resultArray[];

        // An existing LanguageResult is reused, so its weights keep adding up across calls.
        if(null == result.languages)
            result.languages = new LanguageResult(dict.getLanguageCount());
        wordCount = result.limit;
        languageData = dict.getLanguageData();
        assert languageData != null : "Could not retrieve language dictionary from library";

        // For each of the top keywords...
        resultArray = result.languages.weights;
        Iterator<Map.Entry<String,WordCounter.Count>> iterator = wordCount.entryIterator();
        while(iterator.hasNext()) {
            Map.Entry<String,WordCounter.Count> entry = iterator.next();
            LanguagesCodec.FloatEffect entryEffect;

            // Each word adds its effect at most 3 times, so a word seen 10 times weighs the same
            // as one seen 3 times.
            entryEffect = languageData.get(entry.getKey());
            if(null != entryEffect)
                entryEffect.accumulate(resultArray,Math.min(3,entry.getValue().value));
        }
 
        resultIndex1 = -1;
        resultIndex2 = -1;
        total = 0.0f;
        safeMark1 = 0.0f;
        safeMark2 = 0.0f;
       
        // Find most likely language
        for(int i = 0; i < resultArray.length;i++) {
            if (resultArray[i] > safeMark1) {
                safeMark2 = safeMark1;
                resultIndex2 = resultIndex1;

                safeMark1 = resultArray[i];
                resultIndex1 = i;
            }
            else if(resultArray[i] > safeMark2) {
                safeMark2 = resultArray[i];
                resultIndex2 = i;
            }
            total += resultArray[i]; 
        }

        result.languages.language1 = resultIndex1;
        // confidence1 is written only when a language was found.
        if(resultIndex1 >= 0 && total > 0)
            result.languages.confidence1 = resultArray[resultIndex1] / total;

        // Only report the second language if it is strongly associated with the page
        result.languages.language2 = -1;
        result.languages.confidence2 = 0.0f;
        // Example: weights {5,4.5,0.5} give language1 0 with confidence 0.5. Since 4.5/5 = 0.9 >
        // 0.8, language2 is 1 with 0.45. Weights {5,3,2} give a ratio of 0.6 and no second
        // language.
        if(resultIndex2 >= 0 && total > 0 && 0.0f != resultArray[resultIndex2] &&
                (resultArray[resultIndex2] / resultArray[resultIndex1]) > 0.8) {
            result.languages.language2 = resultIndex2;
            result.languages.confidence2 = resultArray[resultIndex2] / total;            
        }
    }
}
