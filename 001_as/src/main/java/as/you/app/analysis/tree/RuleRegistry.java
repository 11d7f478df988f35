/*
 * Static table of the rules a node tree applies, keyed by negative selectors and filled at class
 * initialization through a NumberedRegistry. Four rules are implemented here. One parses the
 * content into a language model and one maps the model's PICS label to a content rating. Another
 * copies the model's limit into the result, and the last masks categories by the precondition
 * flags. They share state only through context.result: the scanner and PICS rules read the
 * languageModel that the parse rule sets.
 */
package as.you.app.analysis.tree;

import as.you.app.analysis.RequestContext;
import as.you.core.analysis.rules.checks.ComplianceNoticeChecker;
import as.you.core.analysis.rules.checks.KeywordCounter;
import as.you.core.analysis.rules.checks.KeywordSelector;
import as.you.core.analysis.rules.checks.LanguageDetector;
import as.you.core.analysis.rules.checks.LanguageHitCollector;
import as.you.core.analysis.rules.checks.PageClassifier;
import as.you.core.categorization.result.AnalysisResult;
import as.you.core.categorization.result.ContentRating;
import as.you.wish.words.Flags;
import as.you.wish.util.Logger;

/**
 * Rules applied during processing, registered by number.
 *
 */
public class RuleRegistry {

  public static final int USC_RULE = -1;

  public static final int PARSE_RULE = -2;

  public static final int SCANNER_RULE = -3;

  public static final int PICS_RULE = -4;

  public static final int LANGUAGE_RULE = -5;

  public static final int COVERAGE_RULE = -6;


  public static final int CATEGORIZE_RULE = -7;

  public static final int MAGIC_RULE = -8;

  public static final int COVERAGE_MASK_RULE = -9;

  public static final int WORD_FILTER_RULE = -10;

  public static final int ROOT_RULE = -11;


  public interface RuleCheck {
    public void apply(NodeTree node, RequestContext context);
  }

  // Lists of separate, numbered objects

  private static NumberedRegistry<RuleCheck> rules = new NumberedRegistry<RuleCheck>();

  static {
    // register throws on a duplicate selector, so swapping one of these rules for another
    // implementation must go through replace.
    register(new ComplianceNoticeChecker(), USC_RULE, "USC");
    register(new ParseRule(), PARSE_RULE, "Parse");
    register(new ScannerRule(), SCANNER_RULE, "Scanner");
    register(new PicsRule(), PICS_RULE, "Pics");
    register(new LanguageDetector(), LANGUAGE_RULE, "Language");
    register(new LanguageHitCollector(), COVERAGE_RULE, "Coverage");
    register(new KeywordCounter(), CATEGORIZE_RULE, "Categorize");
    register(new PageClassifier(), MAGIC_RULE, "Magic");
    register(new MaskRule(), COVERAGE_MASK_RULE, "Coverage Mask");
    register(new KeywordSelector(), WORD_FILTER_RULE, "Word Filter");

  }

  public static String describe(int selector) {
    return rules.describe(selector);
  }

  /**
   * Returns null for a selector that was never registered.
   */
  public static RuleCheck get(int selector) {
    return rules.get(selector);
  }

  public static void register(RuleCheck instance, int selector, String description) {
    rules.register(instance, selector, description);
  }

  public static void replace(RuleCheck instance, int selector, String description) {
    rules.replace(instance, selector, description);
  }

  // Implementations

  public static class ParseRule implements RuleCheck {
    /**
     * Parses the raw bytes over their full length, passing the tree's Settings height as the last
     * argument; unless that height was set, it is the fixed default from Settings.getHeight. Any
     * exception is logged and leaves languageModel null. ScannerRule reads languageModel without a
     * null check, so after a failed parse it throws, and walkNodes logs that and ends the walk.
     */
    @Override
    public void apply(NodeTree node, RequestContext context) {
      AnalysisResult result = context.result;
      assert null != result;
      try {
        byte[] contents = context.getBytes();
        int width = node.getSettings().getHeight();
        result.languageModel = as.you.like.html.HtmlParser.parseHtml(contents, contents.length, null, width);
      } catch (Exception error) {
        Logger.logException(error);
        result.languageModel = null;
      }
    }
  }

  public static class MaskRule implements RuleCheck {
    /**
     * Each category bit stays set only if the precondition mask also has it. Categories {1,3} with
     * mask {3,4} become {3}. Nothing changes when the result, the mask or the categories are null.
     */
    @Override
    public void apply(NodeTree node, RequestContext context) {
      AnalysisResult result = context.result;
      if (null != result) {
        Flags mask = result.precondition;
        if (mask != null && null != result.categories) {
          // keep only the categories that the mask allows
          for (int i = 0; i < result.categories.getSize(); i++) {
            result.categories.set(i, result.categories.contains(i) & mask.isSet(i));
          }
        }
      }
    }
  }

  static class PicsRule implements RuleCheck {
    /**
     * Clears any earlier rating first, so the rating stays null unless this run's language model
     * has a PICS label that ContentRating accepts. A RuntimeException while building the rating is
     * logged and leaves it null. Needs a non-null result.
     */
    @Override
    public void apply(NodeTree node, RequestContext context) {
      AnalysisResult result = context.result;
      result.contentRating = null;
      if (null != result.languageModel && null != result.languageModel.picsLabel) {
        try {
          result.contentRating = new ContentRating(result.languageModel.picsLabel);
        } catch (RuntimeException error) {
          Logger.logExceptionWithMessage(error, "Error while parsing pics");
        }
      }
    }
  }

  public static class ScannerRule implements RuleCheck {
    /**
     * Needs both result and languageModel non-null.
     */
    @Override
    public void apply(NodeTree node, RequestContext context) {
      AnalysisResult result = context.result;
      result.limit = result.languageModel.getLimit();
    }
  }

}
