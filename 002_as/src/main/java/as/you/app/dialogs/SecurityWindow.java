/*
 * Asks the user for a password in a dialog built on the BaseDialog hooks: createContent places a
 * label above a password field, onOk copies the typed characters and hides the dialog, and
 * onCancel sets the password to null and closes it. Callers read getPassword once the dialog is
 * dismissed, where null means cancelled and an array, possibly empty, means confirmed.
 */
package as.you.app.dialogs;

import as.you.b.c.CommandLine;
import as.you.wish.b.BaseDialog;
import as.you.wish.b.Icons;
import as.you.wish.localization.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class SecurityWindow extends BaseDialog {
    private JPasswordField passwordField;
    /**
     * Null before OK and after cancel; otherwise the characters typed at the moment OK was
     * pressed.
     */
    private char[] password;

    @Override
    protected void updateTitle() {
        dialog.setTitle(Strings.getLocalized("NGSecurityWindow.title"));
        super.updateTitle();
    }

    @Override
    public ImageIcon getIcon() {
        return Icons.getIcon("Security");
    }

    @Override
    protected String getTitle() {
        // The alternate prompt is used only when command-line arguments were parsed and parent
        // mode is on.
        if (CommandLine.argsSet && CommandLine.parentMode) return Strings.getLocalized("NGSecurityWindow.2");
        return Strings.getLocalized("NGSecurityWindow.0");
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel passwordLabel = new JLabel(Strings.getLocalized("NGSecurityWindow.1"));
        // Width 0 does not matter here, because BorderLayout stretches a NORTH component across
        // the panel and keeps only its preferred height of 25.
        passwordLabel.setPreferredSize(new Dimension(0, 25));
        panel.add(passwordLabel, BorderLayout.NORTH);
        passwordField = new JPasswordField();
        panel.add(passwordField, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void onOk() {
        password = passwordField.getPassword();
        // Keeps the result non-null on OK, so that null always means the dialog was cancelled.
        if (null == password) password = new char[0];
        // Only hides the dialog, while onCancel calls close().
        dialog.setVisible(false);
    }

    @Override
    protected void onCancel() {
        password = null;
        close();
    }

    @Override
    protected String getOkLabel() {
        return Strings.getLocalized("general.ok");
    }

    @Override
    protected String getCancelLabel() {
        return Strings.getLocalized("general.cancel");
    }

    @Override
    protected void onOpened() {
        super.onOpened();
        // Runs after the base opening logic so that typing goes straight into the field.
        passwordField.requestFocus();
    }

    public char[] getPassword() {
        return password;
    }
}
