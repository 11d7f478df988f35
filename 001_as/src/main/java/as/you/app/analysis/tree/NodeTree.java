/*
 * Root category node that runs one request. process makes sure the context holds an
 * AnalysisResult, then walks nodes starting from this root. Each node's execute returns the next
 * node, and the walk stops when one returns null or throws. Each tree starts from its own clone of
 * the shared default Settings. printTree renders the subtree as indented text.
 */
package as.you.app.analysis.tree;

import as.you.app.analysis.RequestContext;
import as.you.app.analysis.Result;
import as.you.app.analysis.Settings;
import as.you.core.categorization.tree.node.CategoryNode;
import as.you.core.categorization.result.AnalysisResult;
import as.you.wish.util.Logger;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Root of the node tree through which a request's result is processed.
 *
 */
public class NodeTree extends CategoryNode {
  public static final Result NOT_ENOUGH_WORDS = new Result(0, "Not enough words");

  /**
   * Template for new trees: changes made through getDefaultSettings reach only trees constructed
   * afterwards, since each constructor clones it.
   */
  private static Settings defaultSettings = new Settings();

  private Settings settings;

  /**
   * printNode writes an indent-length prefix from these 26 spaces, so the indent passed down must
   * not exceed that length.
   */
  private static final byte[] INDENT_BYTES = "                          ".getBytes();

  @Override
  public int getKind() {
    return 0x1;
  }

  public static Settings getDefaultSettings() {
    return defaultSettings;
  }

  public NodeTree() {
    try {
      settings = (Settings)defaultSettings.clone();
    } catch (CloneNotSupportedException error) {
      Logger.logException(error);
    }
  }

  public Settings getSettings() {
    return settings;
  }
  
  public void setSettings(Settings settings) {
    this.settings = settings;
  }

  public AnalysisResult createNode() {
    return new AnalysisResult();
  }

  /**
   * A result already placed in the context is kept, so a caller can supply its own; only a null
   * slot gets a fresh AnalysisResult.
   */
  protected void ensureNode(RequestContext context) {
    if (context.result == null) {
      context.result = createNode();
    }
  }


  /** Keep executing nodes until the returned next node is null. */
  protected void walkNodes(RequestContext context) {

    // Every execute call receives this root, so nodes can reach its settings. An exception is
    // logged and ends the walk, and context.result keeps whatever was written before it. Ending
    // otherwise depends on some node returning null.
    CategoryNode node = this;
    do {
      try {
        CategoryNode next = node.execute(this, context);
        if (Logger.isVerboseEnabled()) {
          Logger.verbose("nextNode(" + node + ")=" + next);
        }
        node = next;
      } catch (Exception error) {
        Logger.logException(error);
        return;
      }
    } while (null != node);
  }

  public void process(RequestContext context)  {
    ensureNode(context);
    walkNodes(context);
  }

  public void printTree(OutputStream writer) {
    printTree(new PrintStream(writer));
  }


  public void printTree(PrintStream writer) {
    printNode(writer, this, 0);
    writer.flush();
  }

  /**
   * Children are visited from the last index down to 0. With more than one child, each child line
   * is indented two further and prefixed "|-", except "|_" for index 0, which is printed last. A
   * single child gets two spaces at the same indent. For a root with two leaf children the output
   * is the root, then "  |-" child 1, then "  |_" child 0.
   */
  private void printNode(PrintStream writer, CategoryNode node, int indent) {
    writer.println(node.toString());
    int halfChildCount = node.getChildCount(), count = node.getChildCount();
    while (count-- > 0) {
      writer.write(INDENT_BYTES, 0, halfChildCount > 1 ? indent + 2 : indent);

      if (halfChildCount > 1)
        writer.print(count > 0 ? "|-" : "|_");
      else
        writer.print("  ");
      printNode(writer, (CategoryNode)node.getChild(count), halfChildCount > 1 ? indent + 2 : indent);
    }
  }
}
