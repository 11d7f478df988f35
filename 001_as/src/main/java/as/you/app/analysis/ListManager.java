/*
 * Holds two URL filters, a blacklist and a whitelist, each read from a file in the directory named
 * by the "livemark.lists.directory" configuration key, and answers whether a URI matches either
 * one. Both lists are loaded when the class initializes. They are loaded again whenever a
 * "UserDefaultsDidChange" notification names that key among its changed keys. The getters also
 * load a list lazily if its field is still null. A list that cannot be found or read is replaced
 * by a UrlFilter built without a file, so lookups still have a filter to query.
 */
package as.you.app.analysis;

import as.you.c.c.ConfigFile;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.words.UrlFilter;
import as.you.wish.util.Logger;

import java.io.File;
import java.net.URI;
import java.util.Set;

/**
 * ListManager provides access to the black- and whitelists of URL, used
 * to accept or deny matching URLs.
 *
 */
public class ListManager {
  private static UrlFilter blacklist;
  private static UrlFilter whitelist;

  private static final String WHITELIST_FILE = "whitelist.txt";
  private static final String BLACKLIST_FILE = "blacklist.txt";

  /**
   * Held in a static field, so the registered observer stays reachable for as long as the class is
   * loaded.
   */
  private static final NotificationCenter.Listener listener;

  static {
    // The lists are loaded before the listener is registered, so they exist before any change
    // notification can trigger a reload.
    loadLists();
    listener = new NotificationCenter.Listener() {
      public void onNotification(int selector, Notification n) {
        switch (selector) {
          case 0:
            // Selector 0 is the value given to addObserver below. The user info carries a "Keys"
            // set of changed setting names, and only a change to the lists directory triggers a
            // reload.
            if (((Set) n.getUserInfo().get("Keys")).contains("livemark.lists.directory"))
              ListManager.loadLists();
            break;
          default:
            // Any other selector is logged, not acted on.
            Logger.warning("Unhandled selector " + selector + " for " + n);
        }
      }
    };
    NotificationCenter.getInstance().addObserver(listener, 0, "UserDefaultsDidChange", null);
  }

  /**
   * Builds new filters from disk, blacklist first, and replaces the field objects rather than
   * altering the current ones.
   */
  public static void loadLists() {
    blacklist = loadList(BLACKLIST_FILE);
    whitelist = loadList(WHITELIST_FILE);
  }

  /**
   * Returns the cached filter without locking when it is present. Otherwise it loads under the
   * class lock and checks for null again inside, so two callers that both pass the first check
   * load the file only once.
   */
  public static UrlFilter getBlacklist() {
    if (null != blacklist) {
      return blacklist;
    }
    synchronized (ListManager.class) {
      if (null == blacklist)
        blacklist = loadList(BLACKLIST_FILE);
    }
    return blacklist;
  }

  /**
   * Same lazy, locked load as getBlacklist, for the whitelist file.
   */
  public static UrlFilter getWhitelist() {
    if (null != whitelist) {
      return whitelist;
    }
    synchronized (ListManager.class) {
      if (null == whitelist)
        whitelist = loadList(WHITELIST_FILE);
    }
    return whitelist;
  }

  /**
   * Resolves the configured directory as a system classpath resource, turns its URL into a File,
   * and opens listName inside it. Any failure is caught, logged as "not found", and answered with
   * a UrlFilter built without a file. Failures include an unset key, a resource missing from the
   * classpath, a URL that is not a file URL, or an unreadable list.
   */
  protected static UrlFilter loadList(String listName) {
    String pathValue = ConfigFile.getInstance().getString("livemark.lists.directory");
    try {
      File file = new File(new File(ClassLoader.getSystemResource(pathValue).toURI()), listName);
      UrlFilter result =  new UrlFilter(file);
      return result;
    } catch (Exception e) {
      Logger.warning("List " + listName + " not found.");
      return new UrlFilter();
    }
  }

  /**
   * Goes through the getter, so a call made before any load triggers the lazy load.
   */
  public static boolean isWhitelisted(URI uri) {
    return getWhitelist().matches(uri);
  }

  public static boolean isBlacklisted(URI uri) {
    return getBlacklist().matches(uri);
  }

  /**
   * Reads the fields directly, not the getters, so a null list prints as empty instead of being
   * loaded. Two null lists give "[blacklist.txt is empty]\r\n[whitelist.txt is empty]". That text
   * is then lowercased and trimmed.
   */
  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();
    if (blacklist != null && !blacklist.isEmpty()) {
      result.append(blacklist.toString());
    } else {
      result.append("[" + BLACKLIST_FILE + " is empty]");
    }
    result.append("\r\n");
    if (whitelist != null && !whitelist.isEmpty()) {
      result.append(whitelist.toString());
    } else {
      result.append("[" + WHITELIST_FILE + " is empty]");
    }

    return result.toString().toLowerCase().trim();
  }
}
