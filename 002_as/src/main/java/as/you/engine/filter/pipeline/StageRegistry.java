/*
 * Holds the filter pipeline's stages in a static IdNameRegistry keyed by negative ids. The class
 * initializer fills it with one instance for each id except RESERVED_STAGE_ID, which stays free.
 * Callers look up a stage by id and call process with a Source and a Context. Stages share state
 * only through context.result, an AnalysisResult that each stage reads and fills. The registered
 * names do not always match the class names: DictionaryStage is filed as Coverage and
 * CoverageStage as Word Filter.
 */
package as.you.engine.filter.pipeline;

import as.you.engine.filter.Context;
import as.you.engine.filter.pipeline.stages.CategorizeStage;
import as.you.engine.filter.pipeline.stages.CoverageStage;
import as.you.engine.filter.pipeline.stages.DictionaryStage;
import as.you.engine.filter.pipeline.stages.Form2257Stage;
import as.you.engine.filter.pipeline.stages.LanguageDetectionStage;
import as.you.engine.filter.pipeline.stages.ProbabilityClassifierStage;
import as.you.engine.filter.result.AnalysisResult;
import as.you.engine.filter.result.PicsRating;
import as.you.like.html.HtmlParser;
import as.you.wish.e.BitFlags;
import as.you.wish.util.Log;

public class StageRegistry {

   public static final int USC_STAGE_ID         = (-1);
   public static final int PARSE_STAGE_ID       = (-2);
   public static final int SCANNER_STAGE_ID     = (-3);
   public static final int PICS_STAGE_ID        = (-4);
   public static final int LANGUAGE_STAGE_ID    = (-5);

   public static final int COVERAGE_STAGE_ID    = (-6);
   public static final int CATEGORIZE_STAGE_ID  = (-7);
   public static final int MAGIC_STAGE_ID       = (-8);
   public static final int COVERAGE_MASK_STAGE_ID     = (-9);

   
   public static final int WORD_FILTER_STAGE_ID = (-10);
   public static final int RESERVED_STAGE_ID    = (-11);

   /**
    * Filled once when the class loads. register throws on a reused id, so swapping a stage must go
    * through replace.
    */
   private static IdNameRegistry<Stage> stages = new IdNameRegistry<Stage>();

   public static interface Stage {
	   public void process(final Source source, final Context context);
   }

   public static String getName(int mask) {
      return stages.getName(mask);
   }

   public static Stage get(int mask) {
      return stages.get(mask);
   }

   public static void register(Stage stage, int mask, String description) {
      stages.register(stage, mask, description);
   }

   public static void replace(Stage replacement, int mask, String description) {
      stages.replace(replacement, mask, description);
   }

   static {
      register(new Form2257Stage(), USC_STAGE_ID, "USC");
      register(new ParseStage(), PARSE_STAGE_ID, "Parse");
      register(new ScannerStage(), SCANNER_STAGE_ID, "Scanner");
      register(new PicsStage(), PICS_STAGE_ID, "Pics");
      register(new LanguageDetectionStage(), LANGUAGE_STAGE_ID, "Language");
      register(new DictionaryStage(), COVERAGE_STAGE_ID, "Coverage");
      register(new CategorizeStage(), CATEGORIZE_STAGE_ID, "Categorize");
      register(new ProbabilityClassifierStage(), MAGIC_STAGE_ID, "Magic");
      register(new CoverageMaskStage(), COVERAGE_MASK_STAGE_ID, "Coverage Mask");
      register(new CoverageStage(), WORD_FILTER_STAGE_ID, "Word Filter");
   }

   /**
    * Clears each category whose precondition flag is unset, so a category stays present only when
    * both bits are set; for example, a present category 3 with flag 3 unset becomes absent.
    * Nothing changes when the result, its preconditions or its categories are null.
    */
   public static class CoverageMaskStage implements Stage {
      public void process(final Source source, final Context context) {  
         AnalysisResult result = context.result;
         if (null != result) {
            BitFlags preconditions = result.preconditions;
            if (preconditions != null) {
               
               if (result.categories != null) {
                  for (int i = 0; i < result.categories.size(); i++ ) {
                     result.categories.setPresent(i, (result.categories.isPresent(i) & preconditions.hasFlag(i)));
                  }               
               }
            }
         }
      }
   }
   
   static class PicsStage implements Stage {
      public void process(final Source source, final Context context) {        
         AnalysisResult result = context.result;
         // Resetting first ensures that a rating from earlier content never survives; a PICS label
         // that fails to parse is logged and leaves abort null.
         result.abort = null;
         if (null != result.document && null != result.document.pics) {
            try {
               result.abort = new PicsRating(result.document.pics);
            } catch (RuntimeException re) {
               Log.error(re, "Error while parsing pics");
            }
         }    
      }
   }

   public static class ScannerStage implements Stage {
      public void process(final Source source, final Context context) {        
         AnalysisResult result = context.result;

         // Precondition: ParseStage must already have set result.document.
         result.counter = result.document.getWordCounter();    
      }
   }

   public static class ParseStage implements Stage {
      public void process(final Source source, final Context context) {        
         AnalysisResult result = context.result;
         assert null != result;

         // A parse failure is logged and leaves result.document null, and PicsStage checks for
         // that case.
         try {
            final byte[] data = context.getContent();
            int flags = source.getConfig().getParseFlags();
            // Parses the whole content array using the parse flags from the source's config.
            result.document = HtmlParser.parseHtml(data, data.length, null, flags);
         } catch(Exception e) {
            Log.logException(e);
            result.document = null;
         }
      }
   }
}
