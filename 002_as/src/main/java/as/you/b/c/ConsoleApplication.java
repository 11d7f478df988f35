package as.you.b.c;

import app.killer.KillerConstants;
import app.killer.profile.BlockAppsProfile;
import app.killer.profile.BlockDownProfile;
import app.killer.profile.LinkHistory;
import app.killer.profile.ListProfile;
import as.you.app.home.profiles.model.CategoryFilter;
import as.you.app.home.profiles.model.FilterTime;
import as.you.b.DocumentFrameHolder;
import as.you.b.FrameHolder;
import as.you.b.TreeNavigationFrame;
import as.you.app.console.browser.BrowserController;
import as.you.b.c.e.PasswordChecker;
import as.you.wish.util.Logger;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.TypeRegistry;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;

import java.io.IOException;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Document holder for the console session. It registers the profile types it can decode and turns
 * server events into notifications.
 */
public class ConsoleApplication extends DocumentFrameHolder implements KillerConstants {
    static {
        // Runs once when the class loads, before any payload can be decoded. Each id maps to one
        // class and must match the id written for that type on the other side.
        TypeRegistry.register(20, ListProfile.class);
        TypeRegistry.register(21, CategoryFilter.class);
        TypeRegistry.register(22, FilterTime.class);
        TypeRegistry.register(23, LinkHistory.class);
        TypeRegistry.register(24, LinkHistory.HistoryEntry.class);
        TypeRegistry.register(25, BlockAppsProfile.class);
        TypeRegistry.register(26, BlockDownProfile.class);
    }


    private TreeNavigationFrame consoleWindow;

    public ConsoleApplication() {
        super(false);
    }

    @Override
    protected FrameHolder<? extends JFrame> createFrame() {
        return new BrowserController(this);
    }

    @Override
    protected void onWindowClosed() {
        if (consoleWindow != null) {
            consoleWindow.close();
        }
        super.onWindowClosed();
    }

    public static final String PROXY_STATUS_CHANGED = "CPXoolooProxyStatusDidChange";
    public static final String PROFILES_LOADED = "CPXoolooProfilesDidLoad";
    public static final String PROFILES_KILLER_LOADED = "CPXoolooProfilesApplicationKillerDidLoad";

    public void showConsole() {
        // Nothing is shown unless the password check passes.
        if (PasswordChecker.getInstance().authenticate()) {

            if (consoleWindow == null) {
                // The window is built only once. With HIDE_ON_CLOSE, closing just hides it, so
                // later calls show the same instance again.
                consoleWindow = new ConsoleWindow(this);
                ConsoleMenus.setupFrame(consoleWindow.getWindow());
                consoleWindow.getWindow().setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            }

            consoleWindow.show();
        }
    }

    @Override
    protected void handleEvent(AdminConnection adminConnection, AdminMessage adminMessage) {
        String key;
        Map data = null;

        // Return codes 20 to 22 become notifications; every other code goes to the parent handler.
        switch (adminMessage.getReturnCode()) {
            case 20:
                key = PROXY_STATUS_CHANGED;
                break;

            case 21:
                key = PROFILES_LOADED;
                break;

            case 22:
                key = PROFILES_KILLER_LOADED;
                break;

            default:
                super.handleEvent(adminConnection, adminMessage);
                return;
        }

        // A payload that fails to decode is logged, and the notification is still posted with null
        // data.
        try {
            data = (Map) ObjectReader.readObject(adminMessage.getPayload());

        } catch (IOException e) {
            Logger.logException(e);
        }

        getListeners().postNotification(key, this, data);
    }
}
