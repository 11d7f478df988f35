/*
 * Wraps a native URL-list checker. A static block picks the library path, ensureLibraryLoaded
 * loads the library once, and loadListAt fills one of two slots with a FilterList whose native
 * handle serves checkUrl and updateList. The library must be loaded before loadListAt, since the
 * constructor rejects an unloaded library, and releaseLibrary closes every list. Separately,
 * updateFromDefaults seeds three preference keys, and an observer keeps the enabled flag and the
 * request and response mode flags in step with later changes.
 */
package as.you.like;

import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.DebugFlags;
import as.you.wish.util.Log;
import as.you.wish.f.c.UserDefaults;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.young.LicenseProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class FilterList {

    public static final int YELLOW_LIST_INDEX = 0;
    public static final int GREEN_LIST_INDEX = 1;

    public static final String YELLOW_LIST_NAME = "yellow";
    public static final String GREEN_LIST_NAME = "green";
    public static final String LIST_FILE_EXTENSION = ".xol";

    public static final String ENABLE_PREF_KEY = "xooloo.lists.enable";
    public static final String REQMOD_PREF_KEY = "xooloo.lists.reqmod";
    public static final String RESPMOD_PREF_KEY = "xooloo.lists.respmod";

    public static final int CHECK_NOT_LISTED = 0;
    public static final int CHECK_LISTED = 1;
    public static final int CHECK_UNKNOWN = 2;
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_MEDIUM = 126;
    public static final int LEVEL_HIGH = 192;

    /**
     * The slots are indexed by YELLOW_LIST_INDEX (0) and GREEN_LIST_INDEX (1); any other index
     * throws ArrayIndexOutOfBoundsException in the static accessors.
     */
    private static FilterList[] instances = new FilterList[2];

    /**
     * Only applyPreferences sets these mode flags. After it runs, exactly one of White and Black
     * is true for each of request and response; before that, all four are false.
     */
    public static boolean respmodWhite = false;
    public static boolean reqmodWhite = false;
    public static boolean voidFlag = false;
    public static boolean respmodBlack = false;
    public static boolean reqmodBlack = false;
    public static boolean publicFlag = false;

    private static boolean enabled = false;

    private static String libraryPath;

    /**
     * Selector 0 is the one registered in updateFromDefaults. The notification object must be the
     * UserDefaults, and its user info must hold the changed key set under "Keys".
     */
    private static final NotificationCenter.Observer defaultsObserver = new NotificationCenter.Observer() {
        @Override
        public void onNotification(int selector, Notification notification) {
            switch (selector) {
                case 0:
                    applyChangedKeys((UserDefaults) notification.getObject(), (Set<String>) notification.getUserInfo().get("Keys"));
                    break;
                default:
                    Log.warning("Unhandled selector " + selector + " for " + notification);
                    break;
            }
        }
    };

    static {
        // A debug build uses getLibraryFileName unchanged, which yields an absolute path on MacOS
        // and a bare file name elsewhere. If canonicalising the release path throws IOException,
        // libraryPath stays null. An unsupported OS makes the helpers throw RuntimeException,
        // which fails class initialisation with ExceptionInInitializerError.
        if (DebugFlags.isDebugBuild()) {
            libraryPath = getLibraryFileName();
        } else {
            // Release build: resolve the library relative to the working directory.
            try {
                libraryPath = new File(".." + File.separator + "Resources" + File.separator + "Debug" + File.separator +
                        "Libraries" + File.separator + getPlatformDirectory() + File.separator + getLibraryFileName()).getCanonicalPath();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Get the operating system dependent library filename (e.g. .dll or .so)
     *
     * @return library filename
     */
    private static String getLibraryFileName() {
        String libraryName = "Xooloo";
        switch (NativeLoader.getOSType()) {
            case Win32:
                libraryName = libraryName + ".dll";
                break;
            case Linux:
                libraryName = libraryName + ".so";
                break;
            case MacOS:
                libraryName = libraryName + ".dylib";
                // In a debug build on MacOS, the bare name is replaced by the absolute path of
                // lib/<platform>/<name> found on the system class path. A URISyntaxException is
                // logged and keeps the bare name.
                if (DebugFlags.isDebugBuild()) {
                    URL url = ClassLoader.getSystemResource("lib/" + getPlatformDirectory() + "/" + libraryName);
                    try {
                        libraryName = new File(new URI(url.toString())).getAbsolutePath();
                    } catch (URISyntaxException e1) {
                        Log.error(e1);
                    }
                }
                break;
            default:
                throw new RuntimeException("Unsupported OS type=" + NativeLoader.getOSType());
        }
        return libraryName;
    }

    private static String getPlatformDirectory() {
        String libraryName;
        switch (NativeLoader.getOSType()) {
            case Win32:
                libraryName = "Win32";
                break;
            case MacOS:
                libraryName = "MacOSX";
                if (!DebugFlags.isDebugBuild()) { // On debug, take the jar location.
                    // Example: os.version 10.6.8 contains "10.6" and gives MacOSX/snowleopard,
                    // while 10.5.8 gives MacOSX/ancient.
                    libraryName += (System.getProperty("os.version").contains("10.6") ? "/snowleopard" : "/ancient");
                }
                break;
            case Linux:
                libraryName = "Linux";
                break;

            default:
                throw new RuntimeException("Unsupported OS type=" + NativeLoader.getOSType());
        }
        return libraryName;
    }

    /**
     * Registers the defaults (disabled, both modes "white") and applies them at once as if all
     * three keys had changed. It then subscribes to UserDefaultsDidChange so later edits reach the
     * static flags.
     */
    public static void updateFromDefaults(UserDefaults defaults) {
        HashMap<String, Object> initialParams = getDefaults();
        defaults.addDefaults(initialParams);

        applyChangedKeys(defaults, initialParams.keySet());

        NotificationCenter.getInstance().addObserver(defaultsObserver, 0, "UserDefaultsDidChange", null);
    }

    protected static HashMap<String, Object> getDefaults() {
        HashMap<String, Object> initialParams = new HashMap<String, Object>();

        initialParams.put(ENABLE_PREF_KEY, false);
        initialParams.put(REQMOD_PREF_KEY, ListMode.white.name());
        initialParams.put(RESPMOD_PREF_KEY, ListMode.white.name());

        return initialParams;
    }

    /**
     * A change to any of the three keys reapplies all preferences; changes to other keys are
     * ignored.
     */
    private static void applyChangedKeys(UserDefaults defaults, Set<String> changedKeys) {
        if (!changedKeys.contains(ENABLE_PREF_KEY)) {
            if (!changedKeys.contains(RESPMOD_PREF_KEY)) {
                if (!changedKeys.contains(REQMOD_PREF_KEY)) {
                    return;
                } else {
                    applyPreferences(defaults);
                }
            } else {
                applyPreferences(defaults);
            }
        } else {
            enabled = defaults.getBoolean(ENABLE_PREF_KEY);
            applyPreferences(defaults);
        }
    }

    private static void applyPreferences(UserDefaults defaults) {
        Boolean e = defaults.getBoolean(ENABLE_PREF_KEY);
        String responseMode = defaults.getString(RESPMOD_PREF_KEY);
        String requestMode = defaults.getString(REQMOD_PREF_KEY);

        enabled = e;

        // ListMode.valueOf is case-sensitive. "white" sets White and clears Black, and "black"
        // does the reverse. Any other string, such as "White", throws IllegalArgumentException
        // before that mode's flags change.
        if (ListMode.valueOf(responseMode) == ListMode.white) {
            respmodWhite = true;
            respmodBlack = false;
        } else if (ListMode.valueOf(responseMode) == ListMode.black) {
            respmodWhite = false;
            respmodBlack = true;
        } else {
            respmodWhite = false;
            respmodBlack = false;
        }

        if (ListMode.valueOf(requestMode) == ListMode.white) {
            reqmodWhite = true;
            reqmodBlack = false;
        } else if (ListMode.valueOf(requestMode) == ListMode.black) {
            reqmodWhite = false;
            reqmodBlack = true;
        } else {
            reqmodWhite = false;
            reqmodBlack = false;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private enum ListMode {
        white, black
    }

    //load state can be one of [0, 1, -1] = [not loaded, loaded, failed]
    private static int loadState = 0;

    public static boolean isLoaded() {
        return loadState == 1;
    }

    /**
     * If the native library is not loaded, attempt to load it
     *
     * @return true if isLoaded() == true after call
     */
    public static synchronized boolean ensureLibraryLoaded() {
        // A load is tried only from state 0: success moves the state to 1 and any nonzero native
        // result moves it to -1. A failed load is never retried, so later calls just return false.
        // synchronized stops two threads from loading at once.
        if (loadState == 0) {
            if (Log.isDebugEnabled())
                Log.debug("Loading " + libraryPath);
            int result = loadLibrary(libraryPath);
            if (result != 0) {
                String reason = "Could not load library from " + libraryPath + " because " + SystemServices.getErrorMessage(result) + " (error " + result + ")";
                Log.warning("Error while loading URL base checker library: " + reason);
            }
            loadState = (result == 0 ? 1 : -1);
        }

        return isLoaded();
    }

    /**
     * Release the native library and unload all lists
     */
    public static synchronized void releaseLibrary() {
        // Acts only on a loaded library. Resetting the state to 0 lets ensureLibraryLoaded load
        // again, and unloadAll closes and clears every slot.
        if (loadState == 1) {
            loadState = 0;
            unloadAll();
        }
    }

    /**
     * An occupied slot is kept and absolutePath is ignored, returning true. An IOException,
     * including a missing file or a zero native handle, is logged and returns false. The
     * IllegalArgumentException for an unloaded library is not caught.
     */
    public static boolean loadListAt(int listIndex, String absolutePath) {
        if (instances[listIndex] == null) {
            try {
                instances[listIndex] = new FilterList(absolutePath);
            } catch (IOException e1) {
                Log.error(e1);
                return false;
            }
        }
        return true;
    }

    public static FilterList getList(int listIndex) {
        return instances[listIndex];
    }

    public static void unloadAll() {
        for (int i = 0; i < instances.length; i++) {
            unloadList(i);
        }
    }

    public static void unloadList(int listIndex) {
        if (null != instances[listIndex]) {
            instances[listIndex].close();
            // Clearing the slot lets a later loadListAt fill it again.
            instances[listIndex] = null;
        }
    }

    private static native int loadLibrary(String path);

    private static native void unloadLibrary();

    /**
     * The handle is nonzero while a native list is open and is reset to 0 by close. checkUrl,
     * updateList, close and finalize test it before calling native code.
     */
    private long nativeHandle;
    private String listPath;

    /**
     * Load the list file and initialize the checker
     *
     * @throws IOException
     */
    protected FilterList(String path) throws IOException {
        final boolean doLog = Log.isDebugEnabled();
        if (doLog)
            Log.debug("Filterly Lists Constructor, base -> " + path);
        LicenseProvider keyProvider = LicenseProvider.getInstance();
        // The checks run in order: loaded library, then an existing file, then the native load
        // with the license key. listPath is set only after all of them succeed.
        if (!isLoaded()) {
            throw new IllegalArgumentException("Try to create a Filterly list, but library not loaded.");
        }
        File f = new File(path);
        if (!f.exists()) {
            throw new FileNotFoundException(path);
        }

        if (Log.isTraceEnabled())
            Log.trace("Loading list " + path);
        this.nativeHandle = load(path, keyProvider.getLicenseKey());
        if (nativeHandle == 0) {
            throw new IOException("Undefined error while loading Filterly list.");
        }

        if (Log.isTraceEnabled())
            Log.trace("List " + path + " loaded");

        listPath = path;
    }

    /**
     * @return nativeHandle
     */
    private native long load(String path, String key);

    /**
     * Check the URL
     *
     * @param handle native list handle
     * @param url    url
     * @return native check result
     */
    private native int check(long handle, String url);

    /**
     * This checks an URL against the loaded list
     *
     * @param url URL to check
     * @return native check result, 0 if no list is loaded
     */
    public int checkUrl(String url) {

        if (DebugFlags.isTestMode()) {
            // In test mode, two fixed local URL prefixes return 1 (CHECK_LISTED) without
            // consulting the native list.
            if (url.startsWith("http://homebox.example") || url.startsWith("http://192.168.1.254")) {
                return 1;
            }
        }

        // A closed list returns 0, the same value as CHECK_NOT_LISTED; otherwise the native result
        // is returned unchanged.
        if (this.nativeHandle != 0) {
            int abort = check(this.nativeHandle, url);
            return abort;
        } else {
            return 0;
        }
    }

    /**
     * This updates the list
     *
     * @param handle  native list handle
     * @param content update content
     */
    private native void update(long handle, String content);

    public void updateList(String content) {
        if (Log.isDebugEnabled())
            Log.debug("Try to update " + listPath);
        // A null content or a closed list makes the update do nothing.
        if (null != content && 0 != this.nativeHandle) {
            update(this.nativeHandle, content);
        }
    }

    /**
     * Unload the database
     */
    private native void unload(long handle);

    public void close() {
        if (this.nativeHandle != 0) {
            unload(this.nativeHandle);
            // Resetting the handle makes a second close do nothing and sends checkUrl and
            // updateList to their closed-list paths.
            this.nativeHandle = 0;
        }
    }

    @Override
    protected void finalize()
            throws Throwable {
        // Closes a still-open handle, then calls native unloadLibrary whenever the load state is
        // not 1, for example after releaseLibrary or a failed load.
        if (this.nativeHandle != 0) {
            close();
        }
        if (!isLoaded()) {
            unloadLibrary();
        }
        super.finalize();
    }
}
