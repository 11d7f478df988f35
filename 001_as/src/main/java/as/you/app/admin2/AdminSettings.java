/*
 * Holds the two admin switches, SSL and authentication, as static flags read from ConfigFile after
 * registering defaults (both false, users file 'resource/users'). An observer re-reads a flag when
 * 'UserDefaultsDidChange' lists its key in the 'Keys' set. AdminHandler reads the SSL flag for
 * each new channel but reads the authentication flag only when a handler is built.
 */
package as.you.app.admin2;

import as.you.c.c.ConfigFile;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Logger;

import java.util.HashMap;
import java.util.Set;

/**
 * Define settings for the admin console.
 *
 */
public class AdminSettings  {
	
    private static final String SSL_KEY = "admin.ssl";
    private static final String AUTH_KEY = "admin.auth";
    /** Where to find the USER/PASSWORD file */
    static final String USERS_FILE_KEY = "admin.users.file";

    private static boolean sslEnabled;
    private static boolean authEnabled;
    static {
        ConfigFile settings = ConfigFile.getInstance();
        HashMap defaultSettings = new HashMap();
        defaultSettings.put(SSL_KEY, false);
        defaultSettings.put(AUTH_KEY, false);
        defaultSettings.put(USERS_FILE_KEY, "resource/users");
        // Defaults are registered before the first reads, so keys missing from the file resolve to
        // false.
        settings.setDefaults(defaultSettings);
        sslEnabled = settings.getBoolean(SSL_KEY);
        authEnabled = settings.getBoolean(AUTH_KEY);
    }
	 private static final NotificationCenter.Listener settingsObserver = new NotificationCenter.Listener() {
        @Override
        public void onNotification(int sel, Notification notice) {
            switch (sel) {
                case 0: {
                    ConfigFile file = (ConfigFile) notice.getObject();
                    Set keys = (Set) notice.getUserInfo().get("Keys");
                    // Only keys listed in the notification are re-read; the users file key is
                    // handled by UserStore.
                    if (keys.contains(SSL_KEY)) {
                        sslEnabled = file.getBoolean(SSL_KEY);
                    }
                    if (keys.contains(AUTH_KEY)) {
                        authEnabled = file.getBoolean(AUTH_KEY);
                    }
                    break;
                }
                default:
                    Logger.warning("Unhandled selector " + sel + " for " + notice);
            }
        }
    };

    static {
        NotificationCenter.getInstance().addObserver(settingsObserver, 0, "UserDefaultsDidChange", null);
    }
    public static boolean isSslEnabled() {
        return sslEnabled;
    }

    public static boolean isAuthEnabled() {
        return authEnabled;
    }
}
