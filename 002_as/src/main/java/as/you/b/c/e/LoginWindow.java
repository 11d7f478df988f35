package as.you.b.c.e;

import as.you.wish.b.BaseDialog;
import as.you.wish.b.Icons;
import as.you.wish.b.LayoutUtils;
import as.you.wish.d.LocalizedStrings;
import as.you.wish.f.Log;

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
            return loginField.getText().getBytes("UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e1) {
            Log.error(e1);
            return null;
        }
    }

    public byte[] getPasswordBytes() {
        try {
            return new String(passwordField.getPassword()).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            Log.error(e1);
            return null;
        }
    }

    /** @see as.you.wish.b.BaseDialog#getDescription() */
    @Override
    protected String getDescription() {
        return LocalizedStrings.getString("NGLoginWindow.2"); //$NON-NLS-1$
    }

    /** @see as.you.wish.b.BaseDialog#getIcon() */
    @Override
    public ImageIcon getIcon() {
        return Icons.getIcon("Security"); //$NON-NLS-1$
    }

    /** @see as.you.wish.b.BaseDialog#createContentPanel() */
    @Override
    protected JComponent createContentPanel() {
        JPanel panel = new JPanel(new SpringLayout());

        JLabel loginLabel = new JLabel(LocalizedStrings.getString("NGLoginWindow.4"), JLabel.TRAILING); //$NON-NLS-1$
        panel.add(loginLabel);

        loginField = new JTextField();
        panel.add(loginField);

        JLabel passwordLabel = new JLabel(LocalizedStrings.getString("NGLoginWindow.5"), JLabel.TRAILING); //$NON-NLS-1$
        panel.add(passwordLabel);

        passwordField = new JPasswordField();
        panel.add(passwordField);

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

        loginField.requestFocus();
    }

}
