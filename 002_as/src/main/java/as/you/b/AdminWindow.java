package as.you.b;

import as.you.b.b.Feature;
import as.you.b.c.CommandLine;
import as.you.b.c.e.PasswordChecker;
import as.you.wish.b.Icons;
import as.you.wish.b.WindowUtils;
import as.you.wish.localization.Strings;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Класс, формирующий визуальную форму
 */
public class AdminWindow extends JFrame {

  private TreeNavigationFrame navigator;

  /**
   * contentPanel, progressBar and waitingLabel stay null until buildLayout runs. showModule before
   * that would fail.
   */
  public AdminWindow(TreeNavigationFrame navigator) {
    super();
    this.navigator = navigator;
  }

  /**
   * Указатель на панель с формами.
   */
  private ContentPanel contentPanel;
  private JProgressBar progressBar;
  private JLabel waitingLabel;

  /**
   * Возвращает указатель на панель с формами
   * @return указатель
   */
  public ContentPanel getContentPanel() {
    return contentPanel;
  }

  /**
   * отображает определенный модуль в виде карточек
   */
  public void showModule(Feature w) {
    contentPanel.showModule(w);
  }

  /**
   * Получает указатель на модуль работы, связанный с 
   * ветвью дерева внутри окна левого указателя
   */
  public Feature getModule(TreePath path) {
    // Works only for nodes holding a TreeNodeItem. The hidden root holds a String and would fail
    // the cast.
    return ((TreeNodeItem) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()).module;
  }

  /**
   * Требуется для добавления модулей, необходимых для действий пользователя
   * @param navigationClasses структура с указателями на подклассы
   */
  public void buildLayout(List<Class<? extends Feature>> navigationClasses) {
    JPanel mainPanel = new JPanel(new BorderLayout());
    // ContentPanel must exist before NavigationPanel. Building the tree selects the first node,
    // which reaches showModule on contentPanel.
    contentPanel = new ContentPanel();
    mainPanel.add(new NavigationPanel(navigationClasses), BorderLayout.WEST);
    mainPanel.add(contentPanel, BorderLayout.CENTER);
    setContentPane(mainPanel);

    // On macOS the preferred width is 850 instead of 800; the height is 600 on both.
    switch (NativeLoader.getOSType()) {
    case MacOS:
      setPreferredSize(new Dimension(850, 600));
      break;
    default:
      setPreferredSize(new Dimension(800, 600));
      break;
    }
    // Packing first gives the window its final size, so centering uses it.
    pack();
    WindowUtils.center(this, null);
    setTitle(Strings.getLocalized("NGAdminWindow.title"));
  }

  /**
   * Показывает прогресс
   */
  public void showProgress() {
    // The null checks make this a no-op before ContentPanel has created the bar and label.
    if (null != progressBar && null != waitingLabel) {
      progressBar.setVisible(true);
      waitingLabel.setVisible(true);
    }
  }

  /**
   * Скрывает прогресс
   */
  public void hideProgress() {
    if (null != progressBar && null != waitingLabel) {
      progressBar.setVisible(false);
      waitingLabel.setVisible(false);
    }
  }

  /**
   * Занимает форма будет содержать множество окон
   */
  private class ContentPanel extends JPanel {

    private JPanel      cards;
    private CardLayout  cardLayout;
    /**
     * Class names of modules whose panel is already a card, so each panel is created once.
     */
    private HashSet<String> shownModules;
    private JLabel titleLabel;

    private JButton        helpButton;

    public ContentPanel() {
      super(new BorderLayout());
      // create progress bar for tab
      progressBar = new JProgressBar(0, 1);
      progressBar.setIndeterminate(true);
      progressBar.setVisible(false);
      // create label for tab
      waitingLabel = new JLabel(Strings.getLocalized("general.waiting"));
      waitingLabel.setVisible(false);

      setBorder(BorderFactory.createEmptyBorder(10, 4, 2, 12));
      shownModules = new HashSet<String>();
      // панель заголовка
      titleLabel = new JLabel(Strings.getLocalized("NGAdminWindow.defaulttitle"), JLabel.CENTER);
      titleLabel.setFont(titleLabel.getFont().deriveFont(24f));
      titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
      // нижние кнопки
      helpButton = new JButton(Strings.getLocalized("general.help"));
      helpButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // In TreeNavigationFrame onInit is empty, so help does nothing there.
          navigator.onInit();
        }
      });
      JButton closeButton = new JButton(Strings.getLocalized("general.close"));
      closeButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The window is hidden and the verified password reset. Only in command-line mode is it
          // disposed and the process ended with status 0.
          AdminWindow.this.setVisible(false);
          PasswordChecker passwordChecker = PasswordChecker.getInstance();
          if (passwordChecker.isVerified()) {
            passwordChecker.reset();
          }
          if (CommandLine.argsSet) {
            AdminWindow.this.dispose();
            System.exit(0);
          }
        }
      });

      cardLayout = new CardLayout();
      cards = new JPanel(cardLayout);
      cards.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));

      add(cards, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();

      // The progress cell takes all extra width (weightx 1). The button cell, with weight 0, stays
      // at the right.
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.WEST;
      JPanel progressPanel = new JPanel();
      progressPanel.add(waitingLabel, gbc);
      progressPanel.add(progressBar, gbc);

      buttonPanel.add(progressPanel, gbc);

      // Reusing gbc is safe because GridBagLayout keeps a copy of the constraints on add.
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.EAST;
      JPanel btns = new JPanel(new FlowLayout(FlowLayout.TRAILING));
      btns.add(helpButton);
      btns.add(closeButton);
      buttonPanel.add(btns, gbc);

      add(buttonPanel, BorderLayout.SOUTH);
    }

    public void setFeatureTitle(String titleText) {
      // A null title removes the title row. Any other text updates it and adds the label to the
      // top only if it isn't already there.
      if (null == titleText) {
        if (titleLabel.getParent() != null) {
          titleLabel.getParent().remove(titleLabel);
        }
      }
      else {
        titleLabel.setText(titleText);
        if (titleLabel.getParent() == null) {
          add(titleLabel, BorderLayout.NORTH);
        }
      }
    }

    public void showModule(Feature w) {
      assert w != null;

      // Cards are keyed by class name, so a second Feature of the same class reuses the first
      // one's panel.
      String className = w.getClass().getName();
      if (!shownModules.contains(className)) {
        shownModules.add(className);
        JComponent panel = w.createPanel();
        cards.add(panel, className);
      }
      setFeatureTitle(w.getTitle());
      // stop() runs on every show, after the title update and before the card switch.
      w.stop();
      cardLayout.show(cards, className);
    }
  }

  /**
   * Класс, отображающий левую боковую панель с деревом навигации
   */
  private class NavigationPanel extends JPanel {
    public NavigationPanel(List<Class<? extends Feature>> navigationClasses) {
      super(new BorderLayout());
      buildTree(navigationClasses);
    }

    /**
     * добавляет дополнительные подклассы
     */
    private void addModuleNode(DefaultMutableTreeNode parent, Class<? extends Feature> nodeClass) {
      try {
        // Needs a public no-argument constructor. If it can't be called, the error is logged and
        // the node and its children are skipped.
        Feature w = nodeClass.newInstance();
        w.setWindow(navigator);
        w.start();
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new TreeNodeItem(w));
        parent.add(node);
        Class[] navigationClasses = w.getPanelClasses();
        if (navigationClasses != null) {
          // Recursive, so a class that lists itself among its panel classes, directly or
          // indirectly, would recurse without end.
          for (Class navigationClass : navigationClasses) {
            addModuleNode(node, navigationClass);
          }
        }
      }
      catch (InstantiationException e) {
        Logger.logException(e);
      }
      catch (IllegalAccessException e) {
        Logger.logException(e);
      }
    }

    private void buildTree(List<Class<? extends Feature>> navigationClasses) {
      JLabel title = new JLabel(Icons.getIcon("applogo"));
      setBackground(Color.WHITE);

      title.setBorder(BorderFactory.createEmptyBorder(2, 4, 8, 4));
      add(title, BorderLayout.NORTH);

      final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(Strings
          .getLocalized("NGAdminWindow.defaulttreename"));
      for (Class<? extends Feature> nodeClass : navigationClasses) {
        addModuleNode(rootNode, nodeClass);
      }
      JTree tree = new JTree(rootNode);

      tree.setRootVisible(false);
      tree.setShowsRootHandles(true);

      // A look-and-feel that sizes rows by their renderer reports 0 here; its rows are left as they are.
      if (tree.getRowHeight() > 0) {
        tree.setRowHeight(tree.getRowHeight() + 4);
      }
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      tree.putClientProperty("JTree.lineStyle", "Angled");
      tree.setCellRenderer(new DefaultTreeCellRenderer() {
        // One icon field for all rows. It is set just before super's call, which reads it through
        // the overridden getters.
        private Icon icon;

        @Override
        public Icon getLeafIcon() {
          return icon != null ? icon : super.getLeafIcon();
        }

        @Override
        public Icon getClosedIcon() {
          return icon != null ? icon : super.getClosedIcon();
        }

        @Override
        public Icon getOpenIcon() {
          return icon != null ? icon : super.getOpenIcon();
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
          if (value instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            if (node.getUserObject() instanceof TreeNodeItem) {
              icon = ((TreeNodeItem) node.getUserObject()).module.getIcon();
            }
          }
          return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
      });
      tree.addTreeSelectionListener(navigator);
      add(new JScrollPane(tree), BorderLayout.CENTER);
      setMinimumSize(new Dimension(205, 0));

      try {
        // Selecting the first node shows its module at startup. With no nodes getFirstChild
        // throws, the error is logged, and nothing is selected.
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) rootNode.getFirstChild();
        tree.setSelectionPath(new TreePath(n.getPath()));
      }
      catch (RuntimeException e) {
        Logger.logException(e);
      }
    }
  }

  private static class TreeNodeItem {
    public Feature module;

    public TreeNodeItem(Feature w) {
      this.module = w;
    }

    // переопределяем метод toString
    @Override
    public String toString() {
      // This text is the tree row label.
      return module.getDescription();
    }
  }
}
