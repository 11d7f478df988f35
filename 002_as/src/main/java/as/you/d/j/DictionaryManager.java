/*
 * Keeps one shared Dictionary and ties its loaded state to the license status. init() must run
 * first: it creates the given subclass or a plain Dictionary and loads it at once when the status
 * allows. It then registers the singleton observer for LicenseStatusDidChange under selector 0. On
 * that notification, onNotification loads or unloads the dictionary to match the new status.
 */
package as.you.d.j;

import as.you.core.license.License;
import as.you.wish.c.Notification;
import as.you.wish.c.NotificationCenter;
import as.you.wish.f.Log;

public class DictionaryManager implements NotificationCenter.Observer {
	private static Dictionary library;
	private static final DictionaryManager instance = new DictionaryManager();
	
	public static Dictionary getLibrary() {
		if (library == null)
			throw new IllegalStateException("Shared Library uninitialized. See init()");
		return library;
	}
	
	public static void init(Class<? extends Dictionary> libraryClass) {
		Log.debug("Shared Library manager init");
		try {
			// newInstance needs an accessible no-arg constructor; any reflection failure becomes
			// IllegalArgumentException.
			library = null != libraryClass ? libraryClass.newInstance() : new Dictionary();
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid library class", e);
		}
		// status 2: license ok
		switch (License.getStatus()) {
		case 2:
			library.load();
			break;
		}
		NotificationCenter.getInstance().addObserver(instance, 0, "LicenseStatusDidChange", null);
	}
		
	private DictionaryManager() {
		super();
	}

	public void /* NotificationCenter.Observer. */ onNotification(int sel, Notification notification) {
		switch (sel) {
		case 0:
			switch (License.getStatus()) {
			case 2:
				if (!library.isLoaded()) library.load();
				break;
			default:
				if (library.isLoaded()) library.unload();
				break;
			}
			break;
		default:
			Log.warn("Unhandled " + notification + " with sel=" + sel);
			break;
		}
		
	}

}
