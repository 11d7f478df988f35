package as.you.like;

import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.f.c.Configuration;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.young.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class FilterList {
	public static final int REQUEST_MODE = 0;
	public static final int RESPONSE_MODE = 1;

	public static final String COLOR_YELLOW = "yellow";
	public static final String COLOR_GREEN = "green";
	public static final String LIST_FILE_EXTENSION = ".xol";

	public static final String PREF_ENABLE_LISTS = "xooloo.lists.enable";
	public static final String PREF_REQMOD = "xooloo.lists.reqmod";
	public static final String PREF_RESPMOD = "xooloo.lists.respmod";

	/**
	 * Indexed by REQUEST_MODE (0) and RESPONSE_MODE (1). Any other mode throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static FilterList[] openLists = new FilterList[2];

	public static boolean respWhitelist;
	public static boolean reqWhitelist;
	public static boolean reservedFlag;
	public static boolean respBlacklist;
	public static boolean reqBlacklist;
	public static boolean unusedFlag;

	private static boolean listsEnabled;

	private static String libraryPath;

	private static final NotificationCenter.Listener userDefaultsListener;

	private long nativeHandle;

	static {
		// Non-installed builds resolve the library relative to the working directory, under
		// ../Resources/Debug/Libraries/<platform>/. If canonicalisation fails, libraryPath stays
		// null.
		if (Environment.isInstalledBuild()) {
			libraryPath = libraryFileName();
		} else {
			try {
				libraryPath = new File(".." + File.separator + "Resources" + File.separator
						+ "Debug" + File.separator + "Libraries"
						+ File.separator + platformFolder() + File.separator + libraryFileName())
						.getCanonicalPath();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		userDefaultsListener = new NotificationCenter.Listener() {
			@Override
			public void onNotification(final int selector, final Notification notification) {
				switch (selector) {
					// Selector 0 matches the selector registered in applyUserDefaults.
					case 0:
						applyChangedKeys((Configuration) notification.getObject(), (Set<String>) notification.getUserInfo().get(
								"Keys"));
						break;
					default:
						Logger.warning("Unhandled selector " + selector + " for " + notification);
				}
			}
		};
	}

	private static String libraryFileName() {
		String softwareName;
		String libFileName;

		softwareName = "Xooloo";

		switch (NativeLoader.getOSType()) {
			case Win32:
				libFileName = softwareName + ".dll";
				break;

			case MacOS:
				libFileName = softwareName + ".dylib";
				if (Environment.isInstalledBuild()) {
					// On installed MacOS builds, the bare name is replaced by the absolute path of
					// the class-path resource lib/MacOSX/<name>.dylib.
					URL url = ClassLoader.getSystemResource("lib/" + platformFolder() + "/" + libFileName);
					try {
						libFileName = new File(new URI(url.toString())).getAbsolutePath();
					} catch (URISyntaxException e) {
						Logger.logException(e);
					}
				}
				break;

			case Linux:
				libFileName = softwareName + ".so";
				break;

			default:
				throw new RuntimeException("Unsupported OS type=" + NativeLoader.getOSType());
		}
		return libFileName;
	}

	private static String platformFolder() {
		String libPath;
		switch (NativeLoader.getOSType()) {
			case Win32:
				libPath = "Win32";
				break;

			case MacOS:
				libPath = "MacOSX";
				if (!Environment.isInstalledBuild()) {
					// Only non-installed MacOS builds get a subfolder. For example, os.version
					// 10.6.8 gives MacOSX/snowleopard, and 10.9 gives MacOSX/ancient.
					libPath += (System.getProperty("os.version").contains("10.6") ? "/snowleopard" : "/ancient");
				}
				break;

			case Linux:
				libPath = "Linux";
				break;

			default:
				throw new RuntimeException("Unsupported OS type=" + NativeLoader.getOSType());
		}
		return libPath;
	}

	public static void applyUserDefaults(final Configuration defaults) {
		final HashMap<String, Object> defaultsDictionnary = defaultValues();
		// Defaults are registered before the first read, so every key read below has a value.
		defaults.setDefaults(defaultsDictionnary);
		// Immediately read values from Defaults
		applyChangedKeys(defaults, defaultsDictionnary.keySet());
		// Add a listener for subsequent changes in Defaults
		NotificationCenter.getInstance()
				.addObserver(userDefaultsListener, 0, "UserDefaultsDidChange", null);
	}

	/**
	 * Returns the default values dictionary
	 *
	 * @return an HashMap containing a mapping (key-value pairs) of preferences and their default value.
	 */
	protected static HashMap<String, Object> defaultValues() {
		final HashMap<String, Object> defaultsDictionnary = new HashMap<>();
		defaultsDictionnary.put(PREF_ENABLE_LISTS, false);
		defaultsDictionnary.put(PREF_REQMOD, "white");
		defaultsDictionnary.put(PREF_RESPMOD, "white");
		return defaultsDictionnary;
	}

	/**
	 * Reads the selected keys from the given <code>Defaults</code> instance.
	 *
	 * @param changedKeys the keys to read
	 */
	private static void applyChangedKeys(final Configuration defaults, final Set<String> changedKeys) {
		// Any one of the three keys triggers a full re-read of all three, so a single call covers
		// every change.
		if (changedKeys.contains(PREF_ENABLE_LISTS)) {
			listsEnabled = defaults.getBoolean(PREF_ENABLE_LISTS);
			readPreferences(defaults);
		} else if (changedKeys.contains(PREF_RESPMOD)) {
			readPreferences(defaults);
		} else if (changedKeys.contains(PREF_REQMOD)) {
			readPreferences(defaults);
		}
	}

	/**
	 * <p/>
	 * Read preferences values from the given <code>defaults</code> instance.
	 *
	 * @param defaults the preferences <code>Defaults</code>
	 */
	private static void readPreferences(final Configuration defaults) {

		final Boolean listsEnabled = defaults.getBoolean(PREF_ENABLE_LISTS);
		final String respMode = defaults.getString(PREF_RESPMOD);
		final String reqMode = defaults.getString(PREF_REQMOD);

		FilterList.listsEnabled = listsEnabled;
		// The mode must be exactly "white" or "black" (case-sensitive). valueOf throws
		// IllegalArgumentException for any other string and NullPointerException for null.
		if (ListMode.valueOf(respMode) == ListMode.white) {
			respWhitelist = true;
			respBlacklist = false;
		} else if (ListMode.valueOf(respMode) == ListMode.black) {
			respWhitelist = false;
			respBlacklist = true;
		} else {
			respWhitelist = false;
			respBlacklist = false;
		}
		if (ListMode.valueOf(reqMode) == ListMode.white) {
			reqWhitelist = true;
			reqBlacklist = false;
		} else if (ListMode.valueOf(reqMode) == ListMode.black) {
			reqWhitelist = false;
			reqBlacklist = true;
		} else {
			reqWhitelist = false;
			reqBlacklist = false;
		}
	}

	private static enum ListMode
	{
		white, black;
	}

	public static boolean isListsEnabled() {
		return listsEnabled;
	}

	public static boolean isLoaded() {
		return libraryState == STATE_LOADED;
	}

	private static int libraryState;

	public static final int STATE_UNLOADED = 0;

	public static final int STATE_LOADED = 1;

	public static final int STATE_ERROR = 2;

	public static final int ACTION_ALLOW = 0;

	public static final int ADDRESS_LIMIT_LOW = 0x7E;

	public static final int ADDRESS_LIMIT_HIGH = 0xC0;

	public static synchronized boolean ensureLibraryLoaded() {
		if (libraryState == STATE_UNLOADED) {
			if (Logger.isDebugEnabled()) {
				Logger.debug("Loading " + libraryPath);
			}

			// A return value of 0 means success. Any other value is an error code.
			final int error = FilterList.loadLibrary(FilterList.libraryPath);
			if (error != 0) {
				final String errorString = "Could not load library from " + FilterList.libraryPath + " because "
						+ FileModes.describeError(error) + " (error " + error + ")";
				Logger.warning("Error while loading URL base checker library: " + errorString);
			}
			// -1 marks a failed load attempt
			libraryState = error == 0 ? STATE_LOADED : -1;
		}
		return isLoaded();
	}

	/**
	 * Only resets the state and closes the lists. The next ensureLibraryLoaded call loads the
	 * library again.
	 */
	public static synchronized void unloadNativeLibrary() {
		if (libraryState == STATE_LOADED) {
			libraryState = STATE_UNLOADED;
			closeAllLists();
		}
	}

	public static boolean openList(final int mode, final String listName) {
		// An already open list for the mode is kept, and true is returned even if listName
		// differs.
		if (openLists[mode] == null) {
			try {
				openLists[mode] = new FilterList(listName);
			} catch (final IOException e) {
				Logger.logException(e);
				return false;
			}
		}
		return true;
	}

	public static FilterList getList(final int mode) {
		return openLists[mode];
	}

	public static void closeAllLists() {
		for (int i = 0; i < openLists.length; ++i) {
			closeList(i);
		}
	}

	public static void closeList(final int mode) {
		if (null != openLists[mode]) {
			openLists[mode].close();
			openLists[mode] = null;
		}
	}

	protected FilterList(final String base) throws IOException {
		if (Logger.isDebugEnabled())
			Logger.debug("Nimbus Lists Constructor, base -> " + base);
		final Config config = Config.getInstance();
		// The library must be loaded and the list file must exist. A native handle of 0 means the
		// load failed.
		if (!isLoaded()) {
			throw new IllegalArgumentException("Try to create a Nimbus list, but library not loaded.");
		} else if (!new File(base).exists()) {
			throw new FileNotFoundException(base);
		}

		if (Logger.isInfoEnabled()) Logger.info("Loading list " + base);
		nativeHandle = load(base, config.getSettings());
		if (nativeHandle == 0) {
			throw new IOException("Undefined error while loading Nimbus list.");
		} else {
			if (Logger.isInfoEnabled()) Logger.info("List " + base + " loaded");
			// listPath is set only after a successful native load.
			listPath = base;
		}
	}

	private String listPath;

	/**
	 * Checks the given url against the loaded list.
	 *
	 * @param url the url to check
	 * @return the result of the native check, or 0 if no list is loaded.
	 */
	public int checkUrl(final String url) {

		// In debug environments, these two URL prefixes return 1 without a native check.
		if (Environment.isDebugEnabled()
				&& (url.startsWith("http://dartybox") || url.startsWith("http://192.168.1.254"))) {
			return 1;
		}

		if (nativeHandle != 0) {
			return check(nativeHandle, url);
		}
		return 0;
	}

	public void updateList(final String packedBuffer) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Try to update " + listPath);
		}
		// A null buffer or a closed list makes this a no-op.
		if (null != packedBuffer && 0 != nativeHandle)
			update(nativeHandle, packedBuffer);
	}

	public void close() {
		if (nativeHandle != 0) {
			unload(nativeHandle);
			// Zeroing the handle makes close idempotent, so unload runs at most once per handle.
			nativeHandle = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (nativeHandle != 0) {
			close();
		}

		if (!isLoaded()) {
			unloadLibrary();
		}
		super.finalize();
	}

	private static native int loadLibrary(String libraryPath);

	private static native void unloadLibrary();

	private native long load(String base, String config);

	private native void update(long handle, String packedBuffer);

	private native void unload(long handle);

	private native int check(long handle, String url);

}
