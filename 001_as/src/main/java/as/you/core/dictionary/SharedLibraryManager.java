/*
 * Keeps one process-wide Dictionary and ties its loading to the license status. init creates the
 * dictionary, loads it when the status is 2, and registers the singleton as an observer of license
 * status changes, which onNotification answers by loading or unloading. getLibrary works only
 * after init.
 */
package as.you.core.dictionary;

import as.you.app.license.LicenseManager;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Logger;

public class SharedLibraryManager implements NotificationCenter.Listener {

  private static Dictionary library;
  private static final SharedLibraryManager instance = new SharedLibraryManager();

  public static Dictionary getLibrary() {
    if (library == null) {
      throw new IllegalStateException("Shared Library uninitialized. See init()");
    }
    return library;
  }

  public static void init(Class<? extends Dictionary> c) {
    Logger.debug("Shared Library manager init");
    try {
      // Reflective creation needs an accessible no-argument constructor; any failure is rethrown
      // as IllegalArgumentException.
      library = c != null ? c.newInstance() : new Dictionary();
    } catch (Exception ex) {
      throw new IllegalArgumentException("Invalid library class", ex);
    }

    // Status 2 means the license is ok.
    switch (LicenseManager.getStatus()) {
      case 2:
        library.load();
        break;
    }
    NotificationCenter.getInstance().addObserver(instance, 0, "LicenseStatusDidChange", null);
  }

  private SharedLibraryManager() {

  }

  /**
   * Loads or unloads the library when the license status changes.
   */
  @Override
  public void onNotification(int msg, Notification n) {
    switch (msg) {
      case 0:
        // Only selector 0, the one registered in init, is handled; load may still throw
        // IllegalStateException from here.
        switch (LicenseManager.getStatus()) {
          case 2:
            if (!library.isLoaded()) {
              library.load();
            }
            break;
          default:
            if (library.isLoaded()) {
              library.unload();
            }
            break;
        }
        break;
      default:
        Logger.warning("Unhandled " + n + " with sel=" + msg);
        break;
    }
  }
}
