/*
 * Shows a login dialog with a login field and a password field, and returns what the user typed as
 * UTF-8 bytes. createContent creates the two fields, so the byte getters depend on it having run
 * before they are called. When the dialog opens, focus goes to the login field.
 */
package as.you.b.c.e;

import as.you.wish.b.BaseDialog;
import as.you.wish.b.Icons;
import as.you.wish.b.LayoutUtils;
import as.you.wish.localization.Strings;
import as.you.wish.util.Logger;

import java.io.UnsupportedEncodingException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * GUI view.
 */
public class LoginWindow extends BaseDialog {
    private JTextField loginField;
    private JPasswordField passwordField;
    private boolean submitted;

    public byte[] getLoginBytes() {
        try {
            // Encodes the typed login as UTF-8. If the encoding throws, the exception is logged
            // and the caller gets null rather than an empty array.
            return loginField.getText().getBytes("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e1) {
            Logger.logException(e1);
            return null;
        }
    }

    public byte[] getPasswordBytes() {
        try {
            // The char array from the password field is first turned into a String and then
            // encoded as UTF-8. On an encoding failure the method logs and returns null, the same
            // as getLoginBytes.
            return new String(passwordField.getPassword()).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            Logger.logException(e1);
            return null;
        }
    }

    /** @see as.you.wish.b.BaseDialog#getTitle() */
    @Override
    protected String getTitle() {
        return Strings.getLocalized("NGLoginWindow.2"); //$NON-NLS-1$
    }

    /** @see as.you.wish.b.BaseDialog#getIcon() */
    @Override
    public ImageIcon getIcon() {
        return Icons.getIcon("Security"); //$NON-NLS-1$
    }

    /** @see as.you.wish.b.BaseDialog#createContent() */
    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new SpringLayout());

        JLabel loginLabel = new JLabel(Strings.getLocalized("NGLoginWindow.4"), JLabel.TRAILING); //$NON-NLS-1$
        panel.add(loginLabel);

        loginField = new JTextField();
        panel.add(loginField);

        JLabel passwordLabel = new JLabel(Strings.getLocalized("NGLoginWindow.5"), JLabel.TRAILING); //$NON-NLS-1$
        panel.add(passwordLabel);

        passwordField = new JPasswordField();
        panel.add(passwordField);

        // The four components were added in label, field, label, field order, so a two-by-two grid
        // puts each label beside its own field.
        LayoutUtils.makeCompactGrid(panel, 2, 2, 0, 8, 4, 8);

        return panel;
    }

    /** @see as.you.wish.b.BaseDialog#onCancel() */
    @Override
    protected void onCancel() {
        submitted = true;
        super.onCancel();
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /** @see as.you.wish.b.BaseDialog#onOpened() */
    @Override
    protected void onOpened() {
        super.onOpened();

        // This runs after the base class's opening steps, so the user can start typing the login
        // straight away.
        loginField.requestFocus();
    }

}
