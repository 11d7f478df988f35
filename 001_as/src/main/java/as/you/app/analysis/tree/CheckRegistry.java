/*
 * Static table of fork checks keyed by negative selector numbers and filled at class
 * initialization with the limit, language and filter conditions. Lookup, description, registration
 * and replacement are delegated to a NumberedRegistry, which rejects duplicate registrations.
 */
package as.you.app.analysis.tree;

import as.you.app.analysis.RequestContext;
import as.you.core.categorization.tree.condition.FilterCondition;
import as.you.core.categorization.tree.condition.LanguageCondition;
import as.you.core.categorization.tree.condition.LimitCondition;

/**
 * Checks used optionally during processing and beteewn rules
 *
 */
public class CheckRegistry {


  public static final int WORDLESS_FORK         = -1;
  public static final int LANGUAGE_FORK       = -2;

  public static final int COVERAGE_CHECK   = -3;
  
  


  public interface ForkCheck {

    /**
     * Result codes that a check's apply returns.
     */
    public static final int PASS = 0x0;
    public static final int FAIL = 0x1;

    public boolean accepts(int code);

    public int apply(NodeTree node, RequestContext context);
  }

  // Lists of separate, numbered objects

  private static NumberedRegistry<ForkCheck> registry = new NumberedRegistry<ForkCheck>();;

  static {
    // Registering a selector twice throws, and a throw here fails class initialization. So putting
    // a different check at one of these numbers must go through replace, not register.
    register(new LimitCondition(), WORDLESS_FORK, "Wordless fork");
    register(new LanguageCondition(), LANGUAGE_FORK, "Language validation");
    register(new FilterCondition(), COVERAGE_CHECK, "Coverage check");
  }

  public static String describe(int selector) {
    return registry.describe(selector);
  }

  /**
   * Returns null for a selector that was never registered.
   */
  public static ForkCheck get(int selector) {
    return registry.get(selector);
  }

  public static void register(ForkCheck instance, int selector, String description) {
    registry.register(instance, selector, description);
  }

  public static void replace(ForkCheck instance, int selector, String description) {
    registry.replace(instance, selector, description);
  }
}
