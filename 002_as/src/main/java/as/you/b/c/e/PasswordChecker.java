package as.you.b.c.e;

import as.you.b.c.CommandLine;
import as.you.app.dialogs.SecurityWindow;
import as.you.like.AdminUtil;
import as.you.like.FileModes;
import as.you.wish.b.MessageDialog;
import as.you.wish.localization.Strings;
import as.you.wish.util.Environment;
import as.you.wish.core.util.HexUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Password checker.
 *
 */
public class PasswordChecker {
    private boolean verified = false;

    private static PasswordChecker instance;

    /**
     * Get the singleton instance of the password checker.
     *
     * @return The instance of {@link PasswordChecker}.
     */
    public static PasswordChecker getInstance() {
        if (null != instance) return instance;

        synchronized (PasswordChecker.class) {
            if (null == instance) {
                instance = new PasswordChecker();
            }
        }

        return instance;
    }

    public boolean isVerified() {
        return verified;
    }

    public void reset() {
        verified = false;
    }

    /**
     * Ask the user for password and verify it.
     *
     * @return <b>true</b> if user entered a valid password; <b>false</b> otherwise
     */
    public boolean authenticate() {
        if (!verified) {
            // First ask the user for the system password
            int loginChances = 3;
            SecurityWindow SecurityWindow = new SecurityWindow();
            while (loginChances-- > 0) {
                SecurityWindow.showDialog(true);
                char[] password = SecurityWindow.getPassword();
                if (null == password) {
                    // Cancel button pressed.
                    return false;
                }

                // System password was entered by the user. Verify it.
                if (matchesPassword(new String(password))) {
                    // Found the right password
                    verified = true;
                    return verified;
                }

                // Wrong password. Ask user whether to retry or get a new password.
                if (loginChances > 0 && !MessageDialog.confirmWithLabels(Strings.getLocalized("NGSecurityManager.0"), Strings.getLocalized("NGSecurityManager.1"), Strings.getLocalized("general.retry"), Strings.getLocalized("general.demande"), null)) { //$NON-NLS-1$ //$NON-NLS-2$
                    FileModes.openUrl(Strings.getLocalized("mdp.url")); //$NON-NLS-1$
                }
            }

            // If we got here then user finished attempt to unlock with system
            // password. Dispose of the temp SecurityWindow.
            SecurityWindow.close();

            if (!verified) {
                // No chances left. Offer user to login using alternative code.
                loginChances = 2;
                QuestionWindow questionWindow = new QuestionWindow();
                while (loginChances-- > 0) {
                    questionWindow.showDialog(true);
                    String answer = questionWindow.getAnswer();
                    if (null == answer) {
                        // User clicked on cancel button.
                        return false;
                    }

                    // Answer was provided by user. Validate it.
                    if (matchesStoredPassword(answer)) {
                        // Right answer was provided. User is authenticated now.
                        verified = true;
                        questionWindow.close();
                        return verified;
                    }

                    // User typed in wrong answer. Offer retry or get new password.
                    if (loginChances > 0) {
                        if (!MessageDialog.confirmWithLabels(Strings.getLocalized("NGSecurityManager.2"), Strings.getLocalized("NGSecurityManager.1"), Strings.getLocalized("general.retry"), Strings.getLocalized("general.demande"), null)) { //$NON-NLS-1$ //$NON-NLS-2$
                            FileModes.openUrl(Strings.getLocalized("mdp.url")); //$NON-NLS-1$
                        }
                        continue;
                    }

                    // Last answer was wrong. Ask user whether to quit or get a new password.
                    if (!MessageDialog.confirmWithLabels(Strings.getLocalized("NGSecurityManager.4"), Strings.getLocalized("NGSecurityManager.5"), Strings.getLocalized("general.quit"), Strings.getLocalized("general.demande"), null)) { //$NON-NLS-1$ //$NON-NLS-2$
                        FileModes.openUrl(Strings.getLocalized("mdp.url")); //$NON-NLS-1$
                    }
                }
                questionWindow.close();
            }
        }
        return verified;
    }

    private static boolean hashMatches(byte[] hash, String s) {
        boolean result;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1"); //$NON-NLS-1$
            result = Arrays.equals(hash, sha1.digest(s.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            result = false;
        }
        return result;
    }

    /**
     * Return <b>true</b> if the password given matches the password stored. This method returns
     * <b>true</b> if the debug flag <code>Environment.isDebugEnabled()</code> returns <b>true</b> and no password is found in the Home dir.
     *
     * @return <b>true</b> if the password given matches the password stored; <b>false</b> otherwise
     */
    public static boolean matchesPassword(String password) {
        if (null == password) return false;

        final String token = AdminUtil.getTempDirectory();
        if (token != null) return hashMatches(HexUtils.fromHex(token), password);

        if (Environment.isDebugEnabled()) return true; // Ignore password

        throw new RuntimeException("No password found. Is the product installed?"); // Impossible to authenticate otherwise //$NON-NLS-1$
    }

    /**
     * Return a string representing the source of the password to use.
     */
    public static String getPasswordSource() {
        return AdminUtil.getAppName();
    }

    private static boolean matchesStoredPassword(String password) {
        if (null != password) {
            String answer = AdminUtil.getUserAgent();
            if (null != answer) return hashMatches(HexUtils.fromHex(answer), password);
        }
        return false;
    }

    /**
     * Refresh status of this PasswordChecker from the command line settings.
     */
    public void refreshStatus() {
        verified = CommandLine.argsSet && CommandLine.isServiceMode();
    }
}
