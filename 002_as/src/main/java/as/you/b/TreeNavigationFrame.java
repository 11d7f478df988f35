package as.you.b;

import as.you.b.b.Feature;
import as.you.client.ui.panels.LicenseActivationPage;
import as.you.client.ui.panels.NgListFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Фрейм для дерева с навигацией по модулям
 */
public class TreeNavigationFrame extends FrameHolder<AdminWindow> implements TreeSelectionListener {
  /**
   * Shared by all instances. List order gives the order of the top-level tree nodes. Subclasses
   * can supply their own list via getNavigationClasses.
   */
  private static List<Class<? extends Feature>> navigationClasses = new ArrayList<Class<? extends Feature>>();

  static {
    navigationClasses.add(LicenseActivationPage.class);
    navigationClasses.add(NgListFeature.class);
  }

  protected List<Class<? extends Feature>> getNavigationClasses() {
    return navigationClasses;
  }

  private Feature                      selectedNode;
  /**
   * Created on the first putAttribute. getAttribute returns null until then or for an absent key.
   */
  private Map<String, Object>          attributes;

  public TreeNavigationFrame(DocumentFrameHolder holder) {
    super(holder);
  }

  protected void onInit() {
  }

  protected Feature getSelectedNode() {
    return selectedNode;
  }

  public void putAttribute(String key, Object value) {
    if (null == attributes) {
      attributes = new HashMap<String, Object>();
    }
    attributes.put(key, value);
  }

  public Object getAttribute(String key) {
    if (attributes != null) {
      return attributes.get(key);
    }
    return null;
  }

  @Override
  protected void onWindowReady() {
    // Called from the FrameHolder constructor, so the layout exists before the first pack().
    getWindow().buildLayout(getNavigationClasses());
  }

  public void valueChanged(TreeSelectionEvent e) {
    if (null != selectedNode) {
      if (selectedNode.canClose()) {
        // nop
      }
    }

    // Selecting a node always replaces the shown module.
    selectedNode = getWindow().getModule(e.getPath());
    getWindow().showModule(selectedNode);
  }

  /**
   * Отображает иконку процесса работы
   */
  public void lockNavigation() {
    // The flag makes repeated calls harmless. unlockNavigation undoes the steps in reverse order.
    if (!locked) {
      locked = true;
      frame.setEnabled(false);
      frame.showProgress();
    }
  }

  /**
   * Скрывает иконку
   */
  public void unlockNavigation() {
    if (locked) {
      locked = false;
      frame.hideProgress();
      frame.setEnabled(true);
    }
  }

  @Override
  protected AdminWindow createWindow() {
    return new AdminWindow(this);
  }

}
