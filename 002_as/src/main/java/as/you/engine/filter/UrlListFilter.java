/*
 * Keeps a blacklist and a whitelist of URL rules and answers whether a URI matches either one.
 * Each list is loaded from a fixed file name inside the directory named by the
 * livemark.lists.directory setting. The class initializer loads both lists and subscribes to
 * settings changes, so a change to that key reloads them. Both lists live in static fields shared
 * by all callers, and any exception while loading yields an empty rule set instead of an error.
 */
package as.you.engine.filter;

import as.you.engine.config.Settings;
import as.you.wish.e.UrlRuleSet;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Log;

import java.io.File;
import java.net.URI;
import java.util.Set;

public class UrlListFilter {

	private static UrlRuleSet blacklist;
    private static UrlRuleSet whitelist;
	
	private static final String whitelistFileName = "whitelist.txt";
	private static final String blacklistFileName = "blacklist.txt";
	
    private static final NotificationCenter.Observer changeListener = new NotificationCenter.Observer() {
	   public void onNotification(int selector, Notification notification) {
		   switch (selector) {
		   case 0: 
			   // Reloads only when the key set stored under Keys contains the list directory key;
			   // any other settings change is ignored.
			   if (((Set)notification.getUserInfo().get("Keys")).contains("livemark.lists.directory")) { 
				   reload(); 
			   }
			   break;
		   default:
			   Log.warn("Unhandled selector "+selector+" for "+notification);
		   }
	   }
   };

   static {
	   // Loads both lists eagerly, then registers for settings changes under selector 0, the only
	   // selector the listener handles.
	   reload();
	   NotificationCenter.getInstance().addObserver(changeListener, 0, "UserDefaultsDidChange", null);
   }
   
   public static void reload() {
	   blacklist = loadList(blacklistFileName);
	   whitelist = loadList(whitelistFileName);
   }
   
	public static UrlRuleSet getBlacklist()  {
		// Double-checked read: an already loaded list is returned without locking, and a null
		// field is checked again under the class lock before loading.
		if (null != blacklist) {
			return blacklist;
		}
	    synchronized (UrlListFilter.class) {
		    if (null == blacklist) {
			   blacklist = loadList(blacklistFileName);
			}
		}
		return blacklist;
	}

	public static UrlRuleSet getWhitelist()  {
		if (null != whitelist) {
			return whitelist;
		}
	    synchronized (UrlListFilter.class) {
		    if (null == whitelist) {
			   whitelist = loadList(whitelistFileName);
			}
		}
		return whitelist;
	}

	/**
	 * The directory is resolved as a system class loader resource, so it must be reachable on the
	 * classpath. Any failure, including a null resource, logs a warning and returns an empty rule
	 * set, so this method never returns null.
	 */
	protected static UrlRuleSet loadList(String fileName) {
		String listDirectory = (String) Settings.getInstance().getString("livemark.lists.directory");
		try {
			return new UrlRuleSet(new File(new File(ClassLoader.getSystemResource(listDirectory).toURI()), fileName));
		} catch (Exception e) {
			Log.warn("List "+fileName+" not found.");
			return new UrlRuleSet();
		}
	}
	
	public static boolean isWhitelisted(final URI uri) {
	   return getWhitelist().matches(uri);
	}

	public static boolean isBlacklisted(final URI uri) {
	   return getBlacklist().matches(uri);
	}

	/**
	 * Prints the blacklist, then CRLF, then the whitelist; a null or empty list prints a
	 * placeholder naming its file, and the whole text is lowercased and trimmed.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (blacklist != null && !blacklist.isEmpty()) {
			sb.append(blacklist.toString());
		}
		else {
			sb.append("["+blacklistFileName+" is empty]");
		}
		sb.append("\r\n");
		if (whitelist != null && !whitelist.isEmpty()) {
			sb.append(whitelist.toString());
		}
		else {
			sb.append("["+whitelistFileName+" is empty]");
		}
		return sb.toString().toLowerCase().trim();
	}
}
