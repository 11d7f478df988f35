package as.you.engine.filter.pipeline.stages;

import as.you.d.j.Dictionary;
import as.you.d.j.Language;
import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.Source;
import as.you.engine.filter.pipeline.StageRegistry.Stage;
import as.you.engine.filter.result.AnalysisResult;
import as.you.engine.filter.result.CategoryResult;
import app.analysis.result.LanguageResult;
import as.you.engine.filter.result.RawCategories;

/**
 *
 *  Combines the raw category weights, the PICS rating and the language
 *  confidence into a verdict and a confidence for each category.
 *
 */

public class ProbabilityClassifierStage implements Stage {
   /**
    * Threshold for both the PICS rating and the first-language confidence before either is used.
    */
   private static final float MIN_TEXT_PROBABILITY = 0.25f;
   private static final float MIN_SCORE_THRESHOLD = 0.25f;

   public static float DEFAULT_WEIGHT = 0.5f;

   private static final double LOG_FIFTY = Math.log(50);
   private static final double LOG_THREE = Math.log(3);
   /**
    * log(50)/log(3) − 1 ≈ 2.56; the count bonus is divided by this to reach 1.0 at 50 words.
    */
   private static final double MAX_BOOST = LOG_FIFTY/LOG_THREE - 1.0d;

   public void process(final Source source, final Context context) {
      int mode = source.getConfig().getMode();
      classify(context.getDictionary(), context.result, mode);
   }

   /**
    * Without a known first language it returns, leaving result.categories unchanged. Otherwise it
    * rebuilds categories from scratch.
    */
   public static void classify(Dictionary dictionary, AnalysisResult result, final int mode) {
      LanguageResult lresult = result.language;

      float localConfidence;
      boolean localPositive;
      float confidence;
      boolean positive;

      Language language = dictionary.getLanguage(lresult.firstLanguage);
      if (null == language) {
         return; // Cannot classify without a known language
      }

      result.categories = new CategoryResult(dictionary.getCategoryCount(), true);

      ClassifierScores scores = new ClassifierScores();
      for (int i = 0; i < result.categories.size(); i++) {
         confidence = 0.0f;
         positive = false;
         float[] allWeights = result.rawCategories.weights[i];
         // All four raw weights zero means no word touched this category.
         if (0.0f == allWeights[0] && 0.0f == allWeights[1] && 0.0f == allWeights[2] && 0.0f == allWeights[3]) {
            // Shortcircuit if no words at all have been analyzed.
            if (result.abort != null) {
               // Use PICS as a fall-back
               positive = result.abort.getRating(i) >= MIN_TEXT_PROBABILITY;
               if (positive) {
                  confidence = result.abort.getRating(i);
               }
            }
         }
         else {
            // Score the weights with the coefficients of the detected language.
            float[] weights = language.getWeights(i);
            if (null != weights) {
               switch (mode) {
               case 1: {
                  // Use threshold score
                  computeThresholdScore(allWeights, weights, language.getSensibility(i), scores); 
               }
               break;
               case 2: {
                  // Replace the first two coefficients with the default weight
                  weights[0] = DEFAULT_WEIGHT;
                  weights[1] = DEFAULT_WEIGHT;
                  computeMaxScore(allWeights, weights, scores);
               }
               break;
               default: {
                  computeMaxScore(allWeights, weights, scores);
               }
               break;
               }
            }

            // The ratio becomes the local confidence; the verdict comes from the text score unless
            // PICS overrides it below.
            localConfidence = scores.ratio;
            localPositive = scores.isPositive;
            positive = localPositive;

            float externalConfidence = (null != result.abort) ? result.abort.getRating(i) : -1;
            if (externalConfidence >= MIN_TEXT_PROBABILITY) {
               if (!localPositive) {
                  // PICs alone. No text going for it.
                  positive = true;
                  confidence = externalConfidence;
               }
               else { // Use mean
                  // Example: local 0.6, bonus 0.39, PICS 0.5, language 0.9 gives
                  // (0.6+0.39+0.5+0.9)/4 ≈ 0.60.
                  if (lresult.confidence1 > MIN_TEXT_PROBABILITY) {
                     confidence = (localConfidence + computeCountBonus(result.rawCategories) + externalConfidence + lresult.confidence1) / 4.0f;
                  }
                  else {
                     confidence = (localConfidence + computeCountBonus(result.rawCategories) + externalConfidence) / 3.0f;
                  }
               }
            }
            else {
               if (lresult.confidence1 > MIN_TEXT_PROBABILITY) {
                  confidence = (localConfidence + computeCountBonus(result.rawCategories) + lresult.confidence1) / 3.0f;
               }
               else {
                  confidence = (localConfidence + computeCountBonus(result.rawCategories)) / 2.0f;
               }
            }
         }
         result.categories.setPresent(i, positive);
         result.categories.setConfidence(i, confidence);
      }
   }

   // Find the best-scoring coefficient; the ratio is its share of the total score.
   private static final void computeMaxScore(float[] weights, float[] coeffs, ClassifierScores scores) {
      // With strict >, ties go to the lower index. Example: products 0.2, 0.5, 0.3, 0 give index
      // 1, ratio 0.5, positive.
      int maxca = 0;
      float maxscore = 0.0f, sum = 0.0f;
      float validation;
      for (int ca = 0; ca < coeffs.length; ca += 1) {
         validation = weights[ca] * coeffs[ca];
         if (validation > maxscore) {
            maxscore = validation;
            maxca = ca;
         }
         sum += validation;  // Used for normalization
      }
      scores.ratio = maxscore / sum;
      // Positive only if one of the first two coefficients wins.
      scores.isPositive = (maxca < 2);
   }

   // Alternative calculation scheme. Yields the share of the first two
   // coefficients in the total score, positive above the given threshold.
   private static final void computeThresholdScore(float[] weights, float[] coeffs, float threshold, ClassifierScores scores) {
      float textScore = weights[0] * coeffs[0] + weights[1] * coeffs[1];
      float humanScore = weights[2] * coeffs[2] + weights[3] * coeffs[3];
      // Example: text score 3 and human score 1 give a ratio of 0.75, which is positive if the
      // sensibility is below that.
      scores.ratio = textScore / (textScore + humanScore);
      scores.isPositive = (scores.ratio > threshold);
   }

   /**
    * Returns 0 for up to 3 words and rises with log base 3. For example, 9 words give (2−1)/2.56 ≈
    * 0.39, and 50 or more give 1.0.
    */
   private static float computeCountBonus(RawCategories categories) {
      double magnitude = 0.0d;
      double count = 0.0d;
      
      if (categories.wordCount < 50) {
         magnitude = Math.log(categories.wordCount) / LOG_THREE;
      }
      else {
         magnitude = LOG_FIFTY / LOG_THREE;
      }
      
      if (magnitude > 1) {
         count = magnitude - 1;
      }
      return (float)(count / MAX_BOOST);
   }
   
   private static class ClassifierScores {
      boolean isPositive;
      float ratio;
   }
}
