/*
 * Resolves the local files behind the proxy's response pages and filter list bases. A static
 * initializer picks the resource directory and a locale page folder, then registers default file
 * names for each configuration key with ConfigFile, including platform-specific absolute paths for
 * the white and black bases. The accessors read the configured name for a key and resolve it
 * against those directories. The directories are fixed at class load, so a later locale change
 * does not move pageDir.
 */
package app.home;

import as.you.c.c.ConfigFile;
import as.you.like.AdminUtil;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

public class HomePages {

	private static final String FILTERED_PAGE_KEY = "home.proxy.filtered-page";
	private static final String NETWORK_ERROR_PAGE_KEY = "home.proxy.network-error-page";
	private static final String EXPIRED_LICENSE_PAGE_KEY = "home.proxy.expired-license-page";
	private static final String LOCKED_LICENSE_PAGE_KEY = "home.proxy.locked-license-page";
	private static final String TIME_EXCEEDED_PAGE_KEY = "home.proxy.time-exceeded-page";
	private static final String QUOTA_EXCEEDED_PAGE_KEY = "home.proxy.quota-exceeded-page";
	private static final String BLOCKED_DOWNLOAD_PAGE_KEY = "home.proxy.blocked-download-page";
	private static final String LICENSE_EXPIRES_SOON_PAGE_KEY = "home.proxy.license-expires-soon-page";
	
	public static String TOO_LOOSE_LIST_KEY = "home.list.tooloose";
	public static String EXCEPTION_LIST_KEY = "home.list.exception";
	
	private static final String REDIRECT_PAGE_KEY = "home.proxy.xooloopage";

	public static String BASE_WHITE_LIST_KEY = "home.list.xooloo.white";
	public static String BASE_BLACK_LIST_KEY = "home.list.xooloo.black";

	public static String SYNC_WHITE_LIST_KEY = "home.sync.ralmelix.white";
	public static String SYNC_BLACK_LIST_KEY = "home.sync.ralmelix.black";

	public static String EXTERN_WHITE_LIST_KEY = "home.sync.extern.white";
	public static String EXTERN_BLACK_LIST_KEY = "home.sync.extern.black";

	/**
	 * Assigned only in the Win32 branch; other platforms build base paths from resourceDir
	 * instead.
	 */
	static private String baseDir;
	private static File resourceDir;
	private static File pageDir;

	static {
		try {
			ConfigFile file = ConfigFile.getInstance();
			HashMap<String, Object> defaultKeys = new HashMap<String, Object>();

			// Initialize the resources directory.
			URL url = HomePages.class.getClassLoader().getResource("resource");
			if (null != url) {
				try {
					resourceDir = new File(url.toURI());
				} catch (URISyntaxException e) {
					resourceDir = new File("resource");
				}
			} else {
				resourceDir = new File("resource");
			}

			// Initialize the pages directory according to the current locale
			Locale fullLocale = AdminUtil.getLocale();
			// Any language other than English, for example German, selects the "fr" folder.
			if (fullLocale.getLanguage().compareTo(Locale.ENGLISH.getLanguage()) == 0)
				pageDir = new File(resourceDir, "en");
			else
				pageDir = new File(resourceDir, "fr");

			defaultKeys.put(FILTERED_PAGE_KEY, "page_filtered.html");
			defaultKeys.put(NETWORK_ERROR_PAGE_KEY, "page_network_error.html");
			defaultKeys.put(EXPIRED_LICENSE_PAGE_KEY, "page_expired_license.html");
			defaultKeys.put(LOCKED_LICENSE_PAGE_KEY, "page_locked_license.html");
			defaultKeys.put(TIME_EXCEEDED_PAGE_KEY, "page_time_exceeded.html");
			defaultKeys.put(QUOTA_EXCEEDED_PAGE_KEY, "page_quota_exceeded.html");
			defaultKeys.put(BLOCKED_DOWNLOAD_PAGE_KEY, "page_blocked_download.html");
			defaultKeys.put(LICENSE_EXPIRES_SOON_PAGE_KEY, "page_license_expires_soon.html");
			defaultKeys.put(SYNC_WHITE_LIST_KEY, "whadls.bin");
			defaultKeys.put(SYNC_BLACK_LIST_KEY, "bladls.bin");
			
			defaultKeys.put(REDIRECT_PAGE_KEY, "page_filtered_redirect.html");
			
			defaultKeys.put(TOO_LOOSE_LIST_KEY, "workers/advf.bin");
			defaultKeys.put(EXCEPTION_LIST_KEY, "workers/adcp.bin");

			// Only Win32 has its own branch; every other OS type takes the default case.
			switch (NativeLoader.getOSType()) {
			case Win32:
				// Installed builds keep the bases in the all-users application data folder

				if (Environment.isInstalledBuild()) {
					String programData = System.getenv("ALLUSERSPROFILE");
					baseDir = programData + File.separator + "Application Data" + File.separator + "net.filterco.livemark";
				} else {
					baseDir = "../Resources/Debug/Bases";
				}

				try {
					// getCanonicalPath can throw IOException, which is rethrown as
					// ExceptionInInitializerError; the outer catch logs it, so setDefaults is
					// skipped and no defaults are registered.
					defaultKeys.put(BASE_WHITE_LIST_KEY, new File(baseDir, "yellow.xol").getCanonicalPath());
					defaultKeys.put(BASE_BLACK_LIST_KEY, new File(baseDir, "green.xol").getCanonicalPath());
				} catch (IOException e1) {
					throw new ExceptionInInitializerError(e1);
				}

				break;

			default:
				File dir = resourceDir;

				if (!Environment.isInstalledBuild()) {
					// Non-installed builds look for the bases three levels above the resource
					// folder; getAbsolutePath keeps the ".." segments, unlike the canonical paths
					// used on Win32.
					dir = new File(resourceDir, "../../../Resources/Debug/Bases");
				}
				defaultKeys.put(BASE_WHITE_LIST_KEY, new File(dir, "yellow.xol").getAbsolutePath());
				defaultKeys.put(BASE_BLACK_LIST_KEY, new File(dir, "green.xol").getAbsolutePath());
				
				
				break;
			}

			// Reached only when nothing above threw, so the defaults are registered all together
			// or not at all.
			file.setDefaults(defaultKeys);
		} catch (ExceptionInInitializerError e) {
			Logger.logExceptionWithMessage(e, "ExceptionInInitializerError (HomeDefault): " + e.getMessage());
		}
	}

	/**
	 * Looks first in the locale folder and then in the resourceDir root. It returns null when the
	 * key has no value or neither file exists. The warning is logged whenever the locale copy is
	 * missing, even if the root copy is then found.
	 */
	private static File pageFile(String pageKey) {
		String fileName = ConfigFile.getInstance().getString(pageKey);
		if (null != fileName) {
			File defaultLocDir = new File(pageDir, fileName);
			if (!defaultLocDir.exists()) {
				Logger.warning("Unable to retrieve the page: " + fileName);
				defaultLocDir = new File(resourceDir, fileName);
			}
			if (defaultLocDir.exists())
				return defaultLocDir;
		} else
			Logger.warning("Unable to retrieve page with key: " + pageKey);
		return null;
	}

	public static File filteredPage() {
		// Each page accessor passes one key to pageFile and may return null, so callers must
		// handle a missing page.
		return pageFile(FILTERED_PAGE_KEY);
	}

	public static File networkErrorPage() {
		return pageFile(NETWORK_ERROR_PAGE_KEY);
	}

	public static File expiredLicensePage() {
		return pageFile(EXPIRED_LICENSE_PAGE_KEY);
	}

	public static File licenseExpiresSoonPage() {
		return pageFile(LICENSE_EXPIRES_SOON_PAGE_KEY);
	}

	public static File lockedLicensePage() {
		return pageFile(LOCKED_LICENSE_PAGE_KEY);
	}

	public static File timeExceededPage() {
		return pageFile(TIME_EXCEEDED_PAGE_KEY);
	}

	public static File quotaExceededPage() {
		return pageFile(QUOTA_EXCEEDED_PAGE_KEY);
	}

	public static File blockedDownloadPage() {
		return pageFile(BLOCKED_DOWNLOAD_PAGE_KEY);
	}
	
	public static File redirectPage() {
		return  pageFile(REDIRECT_PAGE_KEY);
	}


	// listType: 0 sync white, 1 sync black, 2 extern white, 3 extern black
	public static File listFile(int listType) {
		// Stays null for an unknown type or a key with no value; the static block registers
		// defaults only for the two sync keys, so types 2 and 3 give null unless configuration
		// sets them.
		File result = null;

		String key = null;

		switch (listType) {
		case 0:
			key = ConfigFile.getInstance().getString(SYNC_WHITE_LIST_KEY);
			break;
		case 1:
			key = ConfigFile.getInstance().getString(SYNC_BLACK_LIST_KEY);
			break;
		case 2:
			key = ConfigFile.getInstance().getString(EXTERN_WHITE_LIST_KEY);
			break;
		case 3:
			key = ConfigFile.getInstance().getString(EXTERN_BLACK_LIST_KEY);
			break;
		default:
			Logger.warning("Unsupported list type=" + listType);

			break;
		}
		if (null != key) {
			// Lists resolve against resourceDir, not pageDir, so list files are shared across
			// locales.
			result = new File(resourceDir, key);
		}
		return result;
	}

}
