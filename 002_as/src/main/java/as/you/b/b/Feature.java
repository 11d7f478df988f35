package as.you.b.b;

import as.you.b.AdminWindow;
import as.you.b.DocumentFrameHolder;
import as.you.b.TreeNavigationFrame;
import as.you.wish.b.MessageDialog;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.localization.Strings;
import as.you.wish.util.Logger;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.TransactionChannel;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Feature shown in a navigation window.
 * <p/>
 * Features can send updates to the server.
 */
public abstract class Feature {

    private TreeNavigationFrame window;

    public TreeNavigationFrame getWindow() {
        return window;
    }

    public DocumentFrameHolder getApp() {
        // Null when no window is attached. sendMessage relies on this to return false instead of
        // sending.
        return window != null ? window.getHolder() : null;
    }


    public void setWindow(TreeNavigationFrame newWindow) {
        window = newWindow;
    }

    public NotificationCenter getPreferences() {
        // Unlike getApp, this goes through the window and its app directly, so a window must be
        // set.
        return getWindow().getHolder().getListeners();
    }

    /**
     * Returns false without sending when there is no window or app, so no reply comes back from
     * that call.
     */
    public boolean sendMessage(AdminMessage msg, TransactionChannel.ResponseHandler handler) {
        DocumentFrameHolder app = getApp();

        if (app != null) {
            app.sendRequest(msg, handler);
            return true;
        }
        return false;
    }

    /**
     * Sends through the given app instead of this feature's own. Returns false only when srcApp is
     * null.
     */
    public boolean sendMessageVia(AdminMessage msg, TransactionChannel.ResponseHandler handler, DocumentFrameHolder srcApp) {
        if (srcApp != null) {
            srcApp.sendRequest(msg, handler);
            return true;
        }
        return false;
    }

    /**
     * Called when the corresponding panel is displayed.
     */
    public void start() {
    }

    /**
     * Called when the panel is no more displayed.
     */
    public void stop() {
    }

    /**
     * Check if the feature is ready to receive a panel termination. If not return <code>false</code>
     *
     * @return <code>true</code> if we can safely close this window.
     */
    public boolean canClose() {
        return true;
    }

    public Class<? extends Feature>[] getPanelClasses() {
        return null;
    }

    public Icon getIcon() {
        return null;
    }

    public abstract JComponent createPanel();

    /**
     * Used as the parent of the error dialog in showError; null when no window is set.
     */
    public AdminWindow getPanel() {
        TreeNavigationFrame window = getWindow();
        if (null != window) {
            return window.getWindow();
        }
        return null;
    }

    public String getTitle() {
        return null;
    }

    public abstract String getDescription();

    public URL getHelpUrl() {
        return null;
    }

    private boolean active = false;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Logs the exception first, then shows its class name and message in a dialog over this
     * feature's panel.
     */
    protected void showError(Exception e) {
        Logger.logException(e);

        MessageDialog.showError(
                "Unexpected error", e.getClass().getName() + ": " + e.getMessage(),
                Strings.getLocalized("general.ok"), getPanel()
        );
    }
}
