/*
 * Caches analysis settings read from LivemarkConfig in static fields. The static initializer
 * registers defaults, reads four values and subscribes to "UserDefaultsDidChange" notifications
 * from that config, so later changes refresh only the keys named in each notification. The lists
 * directory and locked-file path are read from the config on every call. The dictionary path is
 * resolved once and kept. Outside development mode the initializer calls
 * ProductState.getProductId, which throws unless ProductState.initialize has already run.
 */
package as.you.engine.config;

import as.you.wish.notify.Notification;
import as.you.wish.notify.NotificationCenter;
import as.you.wish.util.DebugFlags;
import as.you.wish.util.Log;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class LivemarkSettings {
    /**
     * Config keys. The three mode strings below are the values stored under analyseModeKey, and
     * getAnalyseMode maps them to ints.
     */
    private static final String analyseModeKey = "livemark.analyse.mode";
    private static final String linksMode = "Links";
    private static final String simpleMode = "Simple";
    private static final String sensibilityMode = "Sensibility";
    private static final String minWordsKey = "livemark.analyse.minwords";
    private static final String thresholdKey = "livemark.analyse.threshold";
    public static final String dictionariesRootKey = "livemark.dictionaries.root";
    public static final String listsEnabledKey = "livemark.lists.enable";
    public static final String listsDirectoryKey = "livemark.lists.directory";
    public static final String lockedFileKey = "livemark.locked.file";
    /**
     * Copies of config values, refreshed by onConfigChanged.
     */
    private static String analyseMode;
    private static volatile String dictionaryPath;
    private static int minWords;
    private static int threshold;
    private static boolean listsEnabled;
    /**
     * Receives config-change notifications. It dispatches selector 0, the selector used at
     * registration, to onConfigChanged and logs anything else.
     */
    private static final NotificationCenter.Observer configListener;

    static {
        LivemarkConfig config = LivemarkConfig.getInstance();
        HashMap<String, Object> defaults = new HashMap<>();
        defaults.put(thresholdKey, 4);
        defaults.put(minWordsKey, 4);
        defaults.put(analyseModeKey, simpleMode);
        // Only the chosen branch is evaluated, so development mode never touches ProductState. For
        // a product id P the default is "../../Resources/Dictionaries/P".
        defaults.put(dictionariesRootKey, DebugFlags.isDevelopmentMode() ?
                    "resource/data" : "../../Resources/Dictionaries/" + ProductState.getProductId());
        defaults.put(listsEnabledKey, false);
        defaults.put(listsDirectoryKey, "resource/");
        defaults.put(lockedFileKey, "resource/runtime.data");
        config.addDefaults(defaults);
        
        listsEnabled = config.getBoolean(listsEnabledKey);
        analyseMode = config.getString(analyseModeKey);
        minWords = config.getInt(minWordsKey);
        threshold = config.getInt(thresholdKey);

        configListener = new NotificationCenter.Observer() {
            @Override
            public void onNotification(int selector, Notification notification) {
                switch(selector) {
                case 0:
                    onConfigChanged(notification);
                    break;
                default:
                    Log.warn("Unhandled " + notification + " with sel=" + selector);
                    break;
                }
            }
        };

        NotificationCenter.getInstance().addObserver(configListener, 0, "UserDefaultsDidChange", config);
    }
    
    @SuppressWarnings("unchecked")
    private static void onConfigChanged(Notification notification) {
        LivemarkConfig config = (LivemarkConfig) notification.getObject();
        Set<String> changedKeys = (Set<String>) notification.getUserInfo().get("Keys");
        if (changedKeys.contains(listsEnabledKey))
            listsEnabled = config.getBoolean(listsEnabledKey);
        if (changedKeys.contains(analyseModeKey))
            analyseMode = config.getString(analyseModeKey);
        if (changedKeys.contains(minWordsKey))
            minWords = config.getInt(minWordsKey);
        if (changedKeys.contains(thresholdKey))
            threshold = config.getInt(thresholdKey);
    }
    
    public static boolean isListsEnabled() {
        return listsEnabled;
    }

    public static int getMinWords() {
        return minWords;
    }
    
    public static final int MODE_LINKS = 2;
    public static final int MODE_SIMPLE = 0;
    public static final int MODE_SENSIBILITY = 1;

    /**
     * Case-sensitive mapping: "Sensibility" gives 1 and "Links" gives 2, while an empty value or
     * anything else, such as "links", gives MODE_SIMPLE.
     */
    public static int getAnalyseMode() {
        if(DebugFlags.isEmpty(analyseMode)) return MODE_SIMPLE;
        
        if (analyseMode.equals(sensibilityMode)) {
            return MODE_SENSIBILITY;
        } else if (analyseMode.equals(linksMode)) {
            return MODE_LINKS;
        }
        else {
            return MODE_SIMPLE;
        }
    }     

    public static int getThreshold() {
        return threshold;
    }

    private static String readSetting(String key) {
        return LivemarkConfig.getInstance().getString(key);
    }
    
    public static String getListsDirectory() {
        return readSetting(listsDirectoryKey);
    }
    
    /**
     * Absolute paths are used as they are. A relative path such as "resource/data" is looked up as
     * a class-loader resource and turned into an absolute file path. A resource whose URI is not a
     * file URI, such as one inside a jar, makes the File constructor throw.
     */
    public static String getDictionaryPath() {
        if (dictionaryPath == null) { 
            synchronized (LivemarkSettings.class) {
                if (dictionaryPath == null) {
                    String path = readSetting(dictionariesRootKey);
                    
                    // Check if filepath is relative and if so fetch resource url
                    if (! new File(path).isAbsolute()) {
                        URL res = LivemarkSettings.class.getClassLoader().getResource(path);
                        // Cleared so that a failed lookup reaches the exception below instead of
                        // keeping the relative path. Nothing is cached on failure, so the next
                        // call tries again.
                        path = null;
                        if (res != null) {
                            try {
                                path = new File(res.toURI()).getAbsolutePath();
                            } catch (URISyntaxException e) {
                                Log.error(e);
                            }
                        }
                    }
                    
                    if (path == null) {
                        throw new IllegalArgumentException("Invalid dictionary path");
                    }
                    dictionaryPath = path;
                }
            }
        }
        return dictionaryPath;
    }
    
    /**
     * Read on each call, so config changes apply at once, unlike the cached fields.
     */
    public static String getLockedFilePath() {
        return readSetting(lockedFileKey);
    }
}
