/*
 * Provides a reusable Swing dialog skeleton: subclasses supply the heading text, a content
 * component and button labels through overridable hooks, and the base class lays them out beside
 * an icon, above OK and Cancel buttons. Construction, or the first show when initialize is false,
 * runs createDialog, updateTitle, buildLayout and packAndCenter in that order, and every later
 * step uses the JDialog made by the first. close disposes the window and clears that reference, so
 * the next show rebuilds everything. A CloseListener, when one is given, is told once, after the
 * window is disposed.
 */
package as.you.wish.b;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Base dialog.
 *
 */
public abstract class BaseDialog
{

    /**
     * Read only when a dialog is created: true makes the window's close button do nothing, so only
     * the buttons or Escape close it; changing it later does not affect dialogs already built.
     */
    public static boolean preventClose;


    /**
     * Font of a fresh JPanel, that is, the look-and-feel default when the class loads; the bold
     * heading font is derived from it.
     */
    protected static Font DEFAULT_FONT = new JPanel().getFont();

    /*
     * Les attributs
     */
    private JFrame owner;

    /**
     * Null before initialize and after close; showInternal treats null as the signal to rebuild.
     */
    protected JDialog dialog;

    /**
     * Stored only; it is applied to the window at each show, so a change takes effect the next
     * time the dialog is shown.
     */
    private boolean alwaysOnTop;

    /**
     * buildLayout creates the icon label once from getIcon, so set this before the layout is
     * built.
     */
    private ImageIcon icon;

    /*
     * Les constructeurs
     */

    public BaseDialog()
    {
        this(true);

    }

    /**
     * With initialize false, nothing is built until the first showDialog, which lets a subclass
     * finish assigning its own fields first; with true, the overridable hooks run inside this
     * constructor, before any subclass field initialisers.
     */
    public BaseDialog(boolean initialize)
    {
        this(initialize, null);
    }

    public BaseDialog(boolean initialize, JFrame owner)
    {
        this.owner = owner;
        if (initialize)
        {
            initialize();
        }
    }

    private void initialize()
    {
        createDialog();
        updateTitle();
        buildLayout();
        packAndCenter();
    }

    protected void createDialog()
    {
        // A null owner gives an ownerless dialog, which packAndCenter then centres on the screen.
        dialog = new JDialog(owner);
        dialog.setResizable(false);
        if (!preventClose)
        {
            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        }
        else
        {
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        }
        // Fires on the first showing of this window; a dialog rebuilt after close fires it again.
        dialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                onOpened();
            }
        });
    }

    /**
     * Called once the dialog exists, before its layout is built: subclasses set the window title here.
     */
    protected void updateTitle()
    {
    }

    /**
     * Called when the dialog window is first shown.
     */
    protected void onOpened()
    {
    }

    public ImageIcon getIcon()
    {
        return icon;
    }

    public void setIcon(ImageIcon icon)
    {
        this.icon = icon;
    }

    /**
     * Column 0 holds the icon across two rows, with the heading and content to its right; the
     * buttons take the next full row; and a 450-pixel-wide empty panel in row 3 keeps the dialog
     * from packing any narrower. createContent and createButtonPanel are called here, once per
     * build.
     */
    protected void buildLayout()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        dialog.setContentPane(panel);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.weightx = 0.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(15, WindowUtils.MARGIN_LARGE, 0, WindowUtils.MARGIN_SMALL);
        gbc.anchor = GridBagConstraints.NORTH;
        JLabel iconLabel = new JLabel(getIcon());
        panel.add(iconLabel, gbc);

        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(15, 0, 8, WindowUtils.MARGIN_MEDIUM);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // The getTitle text goes into a wrapping, read-only text area inside the dialog, not into
        // the title bar; a null background lets the panel colour show through.
        JTextArea textArea = new JTextArea(getTitle());
        textArea.setLineWrap(true);
        textArea.setEditable(false);
        textArea.setBackground(null);
        textArea.setWrapStyleWord(true);
        textArea.setFont(DEFAULT_FONT.deriveFont(Font.BOLD));
        panel.add(textArea, gbc);

        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 0, WindowUtils.MARGIN_MEDIUM);
        gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(createContent(), gbc);

        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 20, 16, 20);
        gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(createButtonPanel(), gbc);
        
        // invisible row forcing a minimum dialog width
        GridBagConstraints pergc = new GridBagConstraints();
        pergc.gridy = 3;
        pergc.weightx = 1;
        pergc.fill = GridBagConstraints.NONE;
        pergc.gridwidth = GridBagConstraints.REMAINDER;
        
        JPanel per = new JPanel();
        per.setPreferredSize(new Dimension(450, 0));
        panel.add(per, pergc);
        
        dialog.pack();
    }

    protected void packAndCenter()
    {
        dialog.pack();
        // Centring reads the packed size, so it must come after pack.
        WindowUtils.center(dialog, owner);
    }

    public JFrame getOwner()
    {
        return owner;
    }

    public void setOwner(JFrame owner)
    {
        this.owner = owner;
    }

    /**
     * A second call does nothing because the reference is already null. Disposing fires
     * windowClosed, which is what notifies a CloseListener.
     */
    public void close()
    {
        if (dialog != null)
        {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Needs the dialog to exist already; Enter pressed in the dialog then triggers this button.
     */
    public void setDefaultButton(JButton defaultButton)
    {
        dialog.getRootPane().setDefaultButton(defaultButton);
    }

    protected String getTitle()
    {
        return "Title";
    }

    protected JComponent createContent()
    {
        return new JPanel();
    }

    protected JComponent createButtonPanel()
    {
        JPanel buttonPanel = new JPanel();
        BoxLayout layout = new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS);
        // Right-to-left orientation on a line axis puts the first-added OK button at the right
        // edge, with Cancel to its left past the strut.
        buttonPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        buttonPanel.setLayout(layout);
        JButton default_button_ok = new JButton(getOkLabel());
        default_button_ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onOk();
            }
        });
        // This runs inside buildLayout, after createDialog, so the root pane exists.
        setDefaultButton(default_button_ok);
        buttonPanel.add(default_button_ok);
        JButton btn_cancel = new JButton(getCancelLabel());
        Action cancel_action = new AbstractAction()
        {
            private static final long serialVersionUID = 0L;

            public void actionPerformed(ActionEvent e)
            {
                onCancel();
            }
        };
        btn_cancel.addActionListener(cancel_action);
        // Escape runs the same action as the Cancel button.
        bindKey(KeyEvent.VK_ESCAPE, 0, cancel_action);
        buttonPanel.add(Box.createHorizontalStrut(WindowUtils.BUTTON_SPACING));
        buttonPanel.add(btn_cancel);
        return buttonPanel;
    }

    protected void bindKey(int keyCode, int modifiers, Action action)
    {
        // The keystroke itself is both the input-map value and the action-map key, which links the
        // two maps; WHEN_IN_FOCUSED_WINDOW makes it fire whichever component in the dialog has
        // focus.
        final KeyStroke key = KeyStroke.getKeyStroke(keyCode, modifiers, false);
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, key);
        dialog.getRootPane().getActionMap().put(key, action);
    }

    /**
     * Default just closes; subclasses override it to act on the input and then call close,
     * directly or through super.
     */
    protected void onOk()
    {
        close();
    }

    protected void onCancel()
    {
        close();
    }

    protected String getOkLabel()
    {
        return "OK";
    }

    protected String getCancelLabel()
    {
        return "Annuler";
    }

    public static void launch(String[] args, int dialogIndex)
    {

    }

    public void showDialog(boolean modal)
    {
        showInternal(modal, null);
    }

    @SuppressWarnings("unchecked")
    public void showDialog(CloseListener<? extends BaseDialog> closeListener)
    {
        // The listener variant is always non-modal, so this returns at once and the outcome
        // arrives through the callback.
        assert closeListener != null;
        showInternal(false, closeListener);
    }

    /**
     * If the window is already visible, this only requests focus, so repeated calls do not open a
     * second window or add listeners. Otherwise a disposed or never-built dialog is built first.
     * With modal true, setVisible blocks the caller until the window is hidden.
     */
    protected synchronized void showInternal(boolean modal, CloseListener<? extends BaseDialog> closeListener)
    {
        if (dialog != null && dialog.isVisible())
        {
            dialog.requestFocus();
        }
        else
        {
            if (dialog == null)
            {
                initialize();
            }
            if (closeListener != null)
            {
                dialog.setModal(false);
                // A new watcher is added for each show, and it removes itself after firing, so
                // each listener is told once.
                dialog.addWindowListener(new CloseWatcher(closeListener));
            }
            else
            {
                dialog.setModal(modal);
            }
            dialog.setAlwaysOnTop(alwaysOnTop);
            dialog.setVisible(true);
        }
    }

    public synchronized boolean isShowing()
    {
        return dialog != null && dialog.isVisible();
    }

    public void setAlwaysOnTop(boolean alwaysOnTop)
    {
        this.alwaysOnTop = alwaysOnTop;
    }

    public interface CloseListener<T extends BaseDialog>
    {
        void onClosed(T dialog);
    }

    private class CloseWatcher extends WindowAdapter
    {
        private CloseListener<BaseDialog> listener;

        @SuppressWarnings("unchecked")
        public CloseWatcher(CloseListener<? extends BaseDialog> listener)
        {
            // The cast lets the watcher pass BaseDialog.this; the caller must give a listener
            // whose type parameter matches this dialog's actual class, or the callback fails with
            // a ClassCastException.
            this.listener = (CloseListener<BaseDialog>) listener;
        }

        @Override
        public void windowClosed(WindowEvent e)
        {
            // Removing the watcher first stops a reused window from notifying this listener again.
            e.getWindow().removeWindowListener(this);
            listener.onClosed(BaseDialog.this);
        }
    }
}
