/*
 * Holds the process-wide product identity, set once by initialize. Getters for values set there
 * throw IllegalStateException until it has run. The active status and the server time URL do not
 * depend on initialization. initialize also derives the shifting byte from the product id through
 * RequestManager and gives RequestManager its server URL, built from the date URL plus a timezone
 * query.
 */
package as.you.engine.config;

import as.you.wish.notify.NotificationCenter;
import as.you.wish.util.DebugFlags;
import as.you.wish.util.Log;
import as.you.wish.young.RequestManager;

import java.net.MalformedURLException;
import java.net.URL;

public class ProductState {
	/**
	 * Posted when the active status changes.
	 * 
	 * object: the new status as a Boolean
	 */
	public static final String STATUS_CHANGED = "CPXoolooStatusDidChange";
	private static String serverDateUrl = "http://www.vendor.example/date/getServerDate.php";
	private static boolean initialized, active;
	private static byte shifting;
	private static int version;
	private static String productId;
	private static URL spyUrl;
	private static URL productUrl;
	private static URL serverTimeUrl;
	private static boolean graphicsEnabled;

	public static synchronized void initialize(int v, String productId, URL productUrl, URL spyServerUrl) {
		Log.debug("Version = "+v+", product="+productId+", product URL="+productUrl+", spy="+spyServerUrl);

		// A second call throws, so the timezone suffix below is appended at most once.
		if(initialized) {
			throw new IllegalStateException("Parental Control data already initialized");
		}
		initialized = true;
		version = v;
		serverDateUrl += "?timezone=+0200";
		ProductState.productId = productId;
		ProductState.productUrl = productUrl;
		spyUrl = spyServerUrl;
		shifting = RequestManager.toProductByte(productId);
		
		try {			
			RequestManager.serverUrl = new URL(serverDateUrl);											
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	private static void failUninitialized(String field) {
		throw new IllegalStateException("You must call setConfigurator() before accessing field "+field);
	}

	public static boolean isGraphicsEnabled() {
		if(!initialized) {
			failUninitialized("Graphics");
		}

		return graphicsEnabled;
	}

	public static int getVersion() {
		if(!initialized) {
			failUninitialized("Version");
		}

		return version;
	}

	public static int getMinorVersion() {
		if(!initialized) {
			failUninitialized("Minor version");
		}

		// Low 16 bits, e.g. version 0x00030005 gives minor 5.
		return version & 0xffff;
	}

	public static int getMajorVersion() {
		if(!initialized) {
			failUninitialized("Major version");
		}

		// High 16 bits, e.g. 0x00030005 gives major 3.
		return (version & 0xffff0000) >> 16;
	}

	public static byte getShifting() {
		if(!initialized) {
			failUninitialized("Shifting");
		}

		return shifting;
	}


	public static String getProductId() {
		if(!initialized) {
			failUninitialized("Product identifier");
		}

		return productId;
	}

	public static URL getProductUrl() {
		if(!initialized) {
			failUninitialized("Product URL");
		}

		return productUrl;
	}

	public static URL getSpyUrl() {
		if(!initialized) {
			failUninitialized("Product spyURL");
		}

		return spyUrl;
	}

	public static boolean isActive() {
		return active;
	}
	
	/**
	 * Only a real change updates DebugFlags and posts STATUS_CHANGED with the new value, so
	 * repeating the same value does nothing.
	 */
	public static void setActive(boolean a) {
		// any change?
		if(a != active) {
			// yes- update status
			active = a;
			DebugFlags.setProductActive(a);
			
			// notify
			NotificationCenter.getInstance().postNotification(STATUS_CHANGED, active);
		}
	}
	
	/**
	 * Not tied to initialize, and null until set.
	 */
	public static void setServerTimeUrl(URL url){
		serverTimeUrl=url;
	}
	public static URL getServerTimeUrl(){
		return serverTimeUrl;
	}
	
	/**
	 * Returns the date URL string with its timezone query, not a date.
	 */
	public static String getServerDate() {
		if(!initialized) {
			failUninitialized("Server Time");
		}

		return serverDateUrl;
	}
}
