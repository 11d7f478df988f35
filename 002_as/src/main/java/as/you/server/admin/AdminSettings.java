package as.you.server.admin;

import as.you.c.c.ConfigFile;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Logger;

import java.util.HashMap;
import java.util.Set;

/**
 * <i>AdminSettings</i> offers some configuration values of the admin connection.
 * Updates are received through notifications on changed user defaults.
 */
public class AdminSettings {

  private static final String SSL_KEY = "admin.ssl";
  private static final String AUTH_KEY = "admin.auth";
  final static String USERS_FILE_KEY = "admin.users.file";
  /** cache of current defaults for <tt>sslEnabled</tt> */
  private static boolean sslEnabled;
  /** cache of current defaults for <tt>authEnabled</tt> */
  private static boolean authEnabled;
  private static final NotificationCenter.Listener defaultsListener;

  /**
   * Static initializer registers defaults for all known settings, also updates
   * caches and creates a static listener for default updates
   */
  static {
    final ConfigFile manager = ConfigFile.getInstance();
    final HashMap<String, Object> defaults = new HashMap<String, Object>();
    defaults.put(SSL_KEY, false);
    defaults.put(AUTH_KEY, false);
    defaults.put(USERS_FILE_KEY, "resource/users");
    manager.setDefaults(defaults);
    sslEnabled = manager.getBoolean(SSL_KEY);
    authEnabled = manager.getBoolean(AUTH_KEY);

    //
    // start listening to changes in global defaults
    //
    defaultsListener = new NotificationCenter.Listener() {
      @SuppressWarnings("unchecked")
      public void onNotification(int sel, Notification notification) {
        switch (sel) {
          case 0: // user defaults changed
            ConfigFile defaults = (ConfigFile) notification.getObject();
            Set<String> keys = (Set<String>) notification.getUserInfo().get("Keys");
            if (keys.contains(SSL_KEY)) {
              sslEnabled = defaults.getBoolean(SSL_KEY);
            }
            if (keys.contains(AUTH_KEY)) {
              authEnabled = defaults.getBoolean(AUTH_KEY);
            }
            break;
          default:
            Logger.warning("Unhandled selector " + sel + " for " + notification);
            break;
        }
      }
    };
    NotificationCenter.getInstance().addObserver(defaultsListener, 0, "UserDefaultsDidChange", null);
  }

  /**
   * Access to usage of <em>SSL</em>
   *
   * @return information if SSL is enabled
   */
  public static boolean getSslEnabled() {
    return sslEnabled;
  }

  /**
   * Access to usage of <em>Authentication</em>
   *
   * @return information if authentication is enabled
   */
  public static boolean getAuthEnabled() {
    return authEnabled;
  }
}
