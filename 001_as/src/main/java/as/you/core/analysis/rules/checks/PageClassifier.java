package as.you.core.analysis.rules.checks;

import as.you.app.analysis.RequestContext;
import as.you.core.categorization.result.AnalysisResult;
import as.you.core.categorization.result.CategorySet;
import as.you.core.categorization.result.LanguageResult;
import as.you.core.categorization.result.WordStatistics;
import as.you.app.analysis.tree.NodeTree;
import as.you.app.analysis.tree.RuleRegistry;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.Language;

/**
 * Takes weighted category scores and correlates them to the category vectors.
 * <p/>
 * Three modes of scoring are possible:
 * 1       - ratio of the first two dimensions against the last two
 * 2       - best dimension, with fixed weights for the first two dimensions
 * other   - best dimension
 */
public class PageClassifier
    implements RuleRegistry.RuleCheck
{
    private static final float lowThreshold = 0.25f;

    /** The minimum confidence value */
    private static final float minConfidence = 0.25f;

    /** Weight that replaces the first two dimensions when scoring in mode 2 */
    public static float defaultWeight = 0.5f;

    /** The cap of our logarithmic bonus scale, bounded by the natural log of this value */
    private static final double logCap = Math.log(50);

    /** Used to further diminish log scale results */
    private static final double logDivisor = Math.log(3);

    /** Used as a divisor to cap the log bonus result to the range [0,1] */
    private static final double logScale = (logCap / logDivisor) - 1; 

    public void apply(final NodeTree node,final RequestContext context)
    {
        int mode;

        mode = node.getSettings().getMargin();
        classifyPage(context.getOptions(),context.result,mode);
    }

    /**
     * Complex pages defy easy categorization. This function allocates and
     * populates a category set according to the chosen scheme.
     * <p/>
     * Language scores are used to normalize the strength of the matches
     *
     * @param dict              Dictionary holding the language weight vectors
     * @param result            Analysis result accumulator
     * @param mode              Scoring algorithm mode of operation
     */
    public static void classifyPage(final Dictionary dict,AnalysisResult result,int mode)
    {
        LanguageResult languages;
        Language lang;
        ScoreResult score;

        languages = result.languages;
        // If the dictionary gives no Language for language1, the method returns and
        // result.categories is left as it was.
        lang = dict.getLanguage(languages.language1);
        if(null == lang)
            return;

        result.categories = new CategorySet(dict.getCategoryCount(),true);

        score = new ScoreResult();
        for(int index = 0;index < result.categories.getSize();index++) {
            boolean isPrimary;
            float confidence;
            float hintConf;
            float[] weights;
            // rawCategories must already exist, since it is read without a null check;
            // KeywordCounter.addKeywordCounts creates it. Each row needs at least four dimensions,
            // because indices 0 to 3 are read.
            float[] counts = result.rawCategories.scores[index];

            isPrimary = false;
            confidence = 0.0f;

            // If we have no hits on this category...
            if(counts[0] == 0 && counts[1] == 0 && counts[2] == 0 && counts[3] == 0) {
                // The confidence is the value of the hints if at least the minimum, 0 otherwise
                if(null != result.contentRating) {
                    isPrimary = result.contentRating.getScore(index) >= minConfidence;
                    if(isPrimary)
                        confidence = result.contentRating.getScore(index);
                }
            }
            else {
                weights = lang.getWeightVector(index);
                if(null != weights) {
                    switch(mode) {
                        case 1:
                            scoreWithTerm(counts,weights,lang.getLevelWeight(index),score);
                            break;
                        case 2:
                            // Fixed weights for the first two dimensions, on a copy: the array
                            // is the dictionary's own or the shared default.
                            weights = weights.clone();
                            weights[0] = defaultWeight;
                            weights[1] = defaultWeight;
                            scoreBestDimension(counts,weights,score);
                            break;
                        default:
                            scoreBestDimension(counts,weights,score);
                            break;
                    }
                }
                confidence = score.ratio;
                isPrimary = score.isPrimary;

                // TODO : Does weak primary category lead to FALSE POSITIVE?
                hintConf = result.contentRating != null ? result.contentRating.getScore(index) : -1.0f;
                // A hint at or above minConfidence does one of two things. It promotes a
                // non-primary category, taking the hint as its confidence, or it is averaged in.
                // Example: ratio 0.6, log bonus 0.39, hint 0.5 and language confidence 0.7 give
                // (0.6+0.39+0.5+0.7)/4, about 0.55.
                if(hintConf >= minConfidence) {
                    if (!isPrimary) {
                        isPrimary = true;
                        confidence = hintConf;
                    }
                    else {
                        if(languages.confidence1 > minConfidence)
                            confidence = (confidence + logBonus(result.rawCategories) + hintConf + languages.confidence1) / 4.0f;
                        else
                            confidence = (confidence + logBonus(result.rawCategories) + hintConf ) / 3.0f;
                    }
                }
                else {
                    // Language confidence is averaged in only when it is above minConfidence.
                    // Otherwise only the ratio and log bonus count, e.g. (0.6+0.39)/2, about 0.5.
                    if(languages.confidence1 > minConfidence)
                        confidence = (confidence + logBonus(result.rawCategories) + languages.confidence1 ) / 3.0f;
                    else
                        confidence = (confidence + logBonus(result.rawCategories)) / 2.0f;
                }
            }

            result.categories.set(index,isPrimary);
            result.categories.setConfidence(index,confidence);
        }
    }

    /**
     * Finds the highest individual score in a single vector. A lot of noisy
     * words may push the suggested category, so only the individually
     * highest dimension is considered important.
     *
     * @param counts    Vector containing the counts a category
     * @param weights   Weights to be used in each dimension
     * @param result    Best dimension result to be stored (most matches)
     */
    private static void scoreBestDimension(float[] counts,float[] weights,ScoreResult result)
    {
        float max;
        float total;
        float value;
        int bestIndex;

        max = 0.0f;
        total = 0.0f;
        bestIndex = 0;
        // Strict > keeps the lowest index on ties and leaves bestIndex at 0 when no value is
        // positive. Example: counts {2,0,1,0} with all weights 1 give max 2 at index 0, ratio 2/3,
        // primary.
        for(int i = 0;i < weights.length;i++) {
            value = counts[i] * weights[i];
            if(value > max) {
                bestIndex = i;
                max = value;
            }
            total += value;
        }

        result.ratio = max / total;
        // Is the top dimension one of the first two?
        result.isPrimary = bestIndex < 2;
    }

    /**
     * Computes a weighted ratio between the first two and the last two dimensions
     *
     * @param counts    Vector containing the counts a category
     * @param weights   Weights to be used in each dimension
     * @param confidence Threshold the ratio has to exceed
     * @param result    Best dimension result to be stored (most matches)
     */
    private static void scoreWithTerm(float[] counts,float[] weights,float confidence,ScoreResult result)
    {
        float sum;

        // Example: counts {3,1,2,2} with all weights 1 give sum 4 and ratio 4/8 = 0.5. The
        // category is primary only if its threshold is below 0.5.
        sum = counts[0] * weights[0] + counts[1] * weights[1];
        result.ratio = sum / (sum + counts[2] * weights[2] + counts[3]*weights[3]);
        result.isPrimary = result.ratio > confidence;
    }

    /**
     * Maps the total word count onto [0,1]. Three or fewer words give 0, including 0 words, where
     * the log is negative infinity. 50 or more words give 1. Example: 9 words give log9/log3 = 2,
     * minus 1 is 1, divided by logScale (about 2.56) is about 0.39.
     */
    private static float logBonus(WordStatistics stats)
    {
        double value;

        if(stats.wordCount >= 50)
            value = logCap;
        else
            value = Math.log(stats.wordCount);
        value /= logDivisor;
        value = value > 1 ? value - 1 : 0;
        value /= logScale;

        return (float)value;
    }

    /** Encapsulate the result dimensional scoring result */
    private static class ScoreResult
    {
        /** True if the scored vector counts as a primary match */
        boolean isPrimary;
        /** Ratio of best dimension scored vs weighted total */ 
        float ratio;
    }
}
