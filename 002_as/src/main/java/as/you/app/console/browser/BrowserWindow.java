package as.you.app.console.browser;

import as.you.b.c.ConsoleMenus;
import as.you.b.c.e.PasswordChecker;
import as.you.wish.b.Icons;
import as.you.wish.b.WindowUtils;
import as.you.wish.localization.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
* Specialized BrowserWindow class. This extends {@link JFrame} to enable features for
* the skeleton "browser" interface.
*
*/
public class BrowserWindow extends JFrame {
    // Text Prompts
    public static final String TITLE_KEY = "BrowserWindow.1"; //$NON-NLS-1$

    private PromptPanel promptPanel;
    private final BrowserController controller;

    private JProgressBar progressBar = new JProgressBar(0, 1);
    private JLabel statusLabel = new JLabel(Strings.getLocalized("general.waiting")); //$NON-NLS-1$

    /**
     * Creates a new instance of {@link BrowserWindow} with the given
     * {@link BrowserController}
     *
     * @param controller The controller to use for the browser interface. This
     *            cannot be <code>null</code>
     */
    public BrowserWindow(BrowserController controller) {
        super(Strings.getLocalized(TITLE_KEY));

        // Use "X" to close and stop program
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Cannot run without controller
        assert (null != controller) : "Controller cannot be null"; //$NON-NLS-1$

        this.controller = controller;

        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        statusLabel.setVisible(false);

        setJMenuBar(ConsoleMenus.getMenuBar());

        // Set up the content panel
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setBackground(new Color(0xfafafa));
        contentPane.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;

        // Set up size
        setResizable(false);

        promptPanel = new PromptPanel();
        constraints.gridy++;
        constraints.insets = new Insets(16, 16, 16, 16);
        contentPane.add(promptPanel, constraints);

        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridy++;
        contentPane.add(createButtonPanel(), constraints);

        pack();

        ConsoleMenus.setupFrame(this);
        WindowUtils.center(this, null);
    }

    /**
     * Set the form mode to "on" (<em>true</em>) or "off" (<em>false</em>)
     *
     * @param on If <code>true</code> then set form to "browser mode is on" or if
     *            <code>false</code> to "browser mode is off"
     */
    public void setMode(boolean on) {
        promptPanel.setMode(on);
    }

    /**
     * @see javax.swing.JFrame#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        promptPanel.actionButton.setEnabled(enabled);
    }

    /**
     * Create a panel with content button(s)
     *
     * @return A new panel configured with the appropriate button(s)
     */
    private JPanel createButtonPanel() {
        Action closeAction = new AbstractAction(Strings.getLocalized("general.close")) { //$NON-NLS-1$
            public void actionPerformed(ActionEvent e) {
                controller.close();
            }
        };

        Action advancedAction = ConsoleMenus.getAdvancedAction();

        JPanel p = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        p.setOpaque(false);

        JButton closeButton = new JButton(closeAction);
        closeButton.setOpaque(false);

        JButton advancedButton = new JButton(advancedAction);
        advancedButton.setOpaque(false);

        p.add(statusLabel);
        p.add(progressBar);
        p.add(advancedButton);
        p.add(closeButton);
        return p;
    }

    /**
     * Show the progress bar and status label
     */
    public void showProgress() {
        if (null == progressBar || null == statusLabel) return;
        progressBar.setVisible(true);
        statusLabel.setVisible(true);
    }

    /**
     * Hide the progress bar and status label
     */
    public void hideProgress() {
        if (null == progressBar || null == statusLabel) return;
        progressBar.setVisible(false);
        statusLabel.setVisible(false);
    }


    /**
     * Prompt panel for presenting controls and info to console users
     *
     */
    private class PromptPanel extends JPanel {
        // Text Prompts
        public static final String TEXT_MODE_ON_BUTTON = "BrowserWindow.8"; //$NON-NLS-1$
        public static final String TEXT_MODE_ON_TITLE = "BrowserWindow.9"; //$NON-NLS-1$
        public static final String TEXT_MODE_ON_SUBTITLE = "BrowserWindow.10"; //$NON-NLS-1$
        public static final String TEXT_MODE_OFF_BUTTON = "BrowserWindow.11"; //$NON-NLS-1$
        public static final String TEXT_MODE_OFF_TITLE = "BrowserWindow.12"; //$NON-NLS-1$
        public static final String TEXT_MODE_OFF_SUBTITLE = "BrowserWindow.13"; //$NON-NLS-1$
        public static final String TEXT_HEADING = "BrowserWindow.7"; //$NON-NLS-1$

        // Components
        private JLabel iconLabel = new JLabel(Icons.getProtectedIcon());
        private JButton actionButton = new JButton();
        private JLabel titleLabel = new JLabel(Strings.getLocalized("BrowserWindow.5"), JLabel.CENTER); //$NON-NLS-1$
        private JLabel subtitleLabel = new JLabel(Strings.getLocalized("BrowserWindow.6"), JLabel.CENTER); //$NON-NLS-1$

        // Action
        private Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                controller.onStartClicked();

                // Forget an earlier authentication so that the password is asked again
                PasswordChecker checker = PasswordChecker.getInstance();
                if (checker.isVerified()) {
                    checker.reset();
                }
            }
        };

        /**
         * Creates a new instance of {@link PromptPanel}
         */
        public PromptPanel() {
            super(new BorderLayout());
            setOpaque(false);

            JPanel contentPanel = new JPanel();
            contentPanel.setOpaque(false);
            actionButton.setOpaque(false);
            actionButton.setAlignmentX(0.5f);
            actionButton.setAction(action);
            iconLabel.setAlignmentX(0.5f);

            titleLabel.setOpaque(false);
            titleLabel.setAlignmentX(0.5f);
            titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getSize() * 2.0f));
            subtitleLabel.setOpaque(false);
            subtitleLabel.setAlignmentX(0.5f);

            JPanel leftPanel = new JPanel();
            leftPanel.add(iconLabel);
            leftPanel.setOpaque(false);

            JPanel rightPanel = new JPanel();
            rightPanel.setOpaque(false);
            rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
            rightPanel.add(Box.createVerticalGlue());
            rightPanel.add(titleLabel);
            rightPanel.add(subtitleLabel);
            rightPanel.add(Box.createVerticalStrut(16));
            rightPanel.add(actionButton);
            rightPanel.add(Box.createVerticalGlue());

            contentPanel.add(leftPanel);
            contentPanel.add(Box.createHorizontalStrut(24));
            contentPanel.add(rightPanel);

            JLabel headingLabel = new JLabel(Strings.getLocalized(TEXT_HEADING));
            headingLabel.setOpaque(false);
            headingLabel.setFont(headingLabel.getFont().deriveFont(headingLabel.getFont().getSize() * 2.2f));
            JPanel headingPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            headingPanel.setOpaque(false);
            headingPanel.add(headingLabel);

            add(headingPanel, BorderLayout.NORTH);
            add(contentPanel, BorderLayout.CENTER);
        }

        /**
         * Set the form mode to "on" (<em>true</em>) or "off" (<em>false</em>)
         *
         * @param on If <code>true</code> then set form to "browser mode is on" or if
         *            <code>false</code> to "browser mode is off"
         */
        public void setMode(boolean on) {
            if (on) {
                actionButton.setText(Strings.getLocalized(TEXT_MODE_ON_BUTTON));
                titleLabel.setText(Strings.getLocalized(TEXT_MODE_ON_TITLE));
                subtitleLabel.setText(Strings.getLocalized(TEXT_MODE_ON_SUBTITLE));
                iconLabel.setIcon(Icons.getProtectedIcon());
            } else {
                actionButton.setText(Strings.getLocalized(TEXT_MODE_OFF_BUTTON));
                titleLabel.setText(Strings.getLocalized(TEXT_MODE_OFF_TITLE));
                subtitleLabel.setText(Strings.getLocalized(TEXT_MODE_OFF_SUBTITLE));
                iconLabel.setIcon(Icons.getUnprotectedIcon());
            }
        }
    }
}
