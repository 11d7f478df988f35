package as.you.c.c;

import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

/**
 * Settings manager.
 */
public class Settings {
    static {
        // registering default values
        final ConfigFile config = ConfigFile.getInstance();
        // Defaults are registered before the first reads below, which fill the cached fields.
        final HashMap<String, Object> defaults = new HashMap<String, Object>();
        defaults.put(Settings.THRESHOLD_KEY, 4);//应该是4
        defaults.put(Settings.MIN_WORDS_KEY, 4);
        defaults.put(Settings.ANALYSE_MODE_KEY, Settings.MODE_SIMPLE_NAME);
        
        // Only the chosen branch runs. Outside installed builds, getProductId throws unless
        // ProductRegistry was initialized first, and loading this class then fails.
        final String dctnPath =
            Environment.isInstalledBuild() ? "resource/data" : //$NON-NLS-1$          
            "../../Resources/Dictionaries/" + ProductRegistry.getProductId();//$NON-NLS-1$
        defaults.put(Settings.DICTIONARIES_ROOT_KEY, dctnPath);

        // lists
        defaults.put(Settings.LISTS_ENABLE_KEY, false);
        defaults.put(Settings.LISTS_DIRECTORY_KEY, "resource/");//$NON-NLS-1$     
        defaults.put(Settings.LOCKED_FILE_KEY, "resource/runtime.data");//$NON-NLS-1$
        config.setDefaults(defaults);

        Settings.listsEnabled = config.getBoolean(Settings.LISTS_ENABLE_KEY);
        Settings.analyseMode = config.getString(Settings.ANALYSE_MODE_KEY);
        Settings.minWords = config.getInt(Settings.MIN_WORDS_KEY);
        Settings.threshold = config.getInt(Settings.THRESHOLD_KEY);

        // registering on changes
        settingsListener = new NotificationCenter.Listener() {
            @Override
            public void onNotification(final int sel,
                final Notification notif)
            {
                // Only selector 0 is registered below; any other is logged and ignored.
                switch (sel) {
                case 0:
                    onDefaultsChanged(notif);
                    break;
                default:
                    Logger.warning("Unhandled " + notif + " with sel=" + sel); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                    break;
                }
            }
        };// settingsListener's end
        NotificationCenter.getInstance().addObserver(
            Settings.settingsListener,
            0,
            "UserDefaultsDidChange",//$NON-NLS-1$
            config);
    }// static's end

    /**
     * Re-reads only the keys listed under "Keys". Other cached values, and the cached dictionaries
     * path, stay as they were.
     */
    private static void onDefaultsChanged(final Notification notif) {
        final ConfigFile config = (ConfigFile) notif.getObject();
        final Set<String> keys = (Set<String>) notif.getUserInfo().get("Keys");//$NON-NLS-1$
        if (keys.contains(Settings.LISTS_ENABLE_KEY)) {
            Settings.listsEnabled = config.getBoolean(Settings.LISTS_ENABLE_KEY);
        }
        if (keys.contains(Settings.ANALYSE_MODE_KEY)) {
            Settings.analyseMode = config.getString(Settings.ANALYSE_MODE_KEY);
        }

        if (keys.contains(Settings.MIN_WORDS_KEY)) {
            Settings.minWords = config.getInt(Settings.MIN_WORDS_KEY);
        }
        if (keys.contains(Settings.THRESHOLD_KEY)) {
            Settings.threshold = config.getInt(Settings.THRESHOLD_KEY);
        }
    }

    /**
     * These fields have no initializer, so they keep what the static block set. Static
     * initializers run in textual order, and an initializer here would overwrite that value.
     */
    private static boolean listsEnabled;

    private static String analyseMode;
    
    private static int minWords;
    private static int threshold;

    private static final NotificationCenter.Listener settingsListener;

    private static final String ANALYSE_MODE_KEY = "livemark.analyse.mode";//$NON-NLS-1$

    private static final String MODE_LINKS_NAME = "Links";//$NON-NLS-1$

    private static final String MODE_SIMPLE_NAME = "Simple";//$NON-NLS-1$

    private static final String MODE_SENSIBILITY_NAME = "Sensibility";//$NON-NLS-1$

    private static final String MIN_WORDS_KEY = "livemark.analyse.minwords";//$NON-NLS-1$
    
    private static final String THRESHOLD_KEY = "livemark.analyse.threshold";//$NON-NLS-1$

    /** Root directory for dictionaries. */
    public static final String DICTIONARIES_ROOT_KEY = "livemark.dictionaries.root";//$NON-NLS-1$

    public static final String LISTS_ENABLE_KEY = "livemark.lists.enable";//$NON-NLS-1$

    /** 白名单黑名单存放位置。 */
    public static final String LISTS_DIRECTORY_KEY = "livemark.lists.directory";//$NON-NLS-1$

    public static final String LOCKED_FILE_KEY = "livemark.locked.file";//$NON-NLS-1$

    /**
     * Stays null until the first getDictionariesPath succeeds. This initializer runs after the
     * static block, which never touches the field.
     */
    private static volatile String dictionariesPath = null;

    
    /**
     * 分析模式
     * <ul>
     * <li>{@value Settings#MODE_SIMPLE} – simple mode;
     * <li>{@value Settings#MODE_SENSIBILITY} – sensibility mode;
     * <li>{@value Settings#MODE_LINKS} – links mode.
     * </ul>
     * 
     * @see #getAnalyseModeCode()
     */

    public static final int MODE_LINKS = 2;

    /**
     * Codes returned by getAnalyseModeCode; MODE_SIMPLE is also the fallback.
     */
    public static final int MODE_SIMPLE = 0;

    public static final int MODE_SENSIBILITY = 1;

    public static boolean isListsEnabled() {
        return Settings.listsEnabled;
    }

    public static int getMinWords() {
        return Settings.minWords;
    }
    
    public static int getAnalyseModeCode() {
        // Null, empty and unknown names all map to MODE_SIMPLE. Names compare case-sensitively.
        if (Environment.isNullOrEmpty(Settings.analyseMode)) {
            return MODE_SIMPLE;
        } else if (Settings.analyseMode.equals(MODE_SENSIBILITY_NAME)) {
            return MODE_SENSIBILITY;
        } else if (Settings.analyseMode.equals(MODE_LINKS_NAME)) {
            return MODE_LINKS;
        }
        return MODE_SIMPLE;
    }
    
    public static int getThreshold() {
        return Settings.threshold;
    }

    private static String readSetting(final String name) {
        return ConfigFile.getInstance().getString(name);
    }

    /**
     * @return the listsPath
     */
    public static String getListsDirectory() {
        // Read on every call, unlike the dictionaries path, so config changes show up at once.
        return Settings.readSetting(Settings.LISTS_DIRECTORY_KEY);
    }

    /**
     * @return the dictionariesPath
     */
    public static String getDictionariesPath() {
        // Computed once under the class lock and then cached; later config changes are not seen.
        if (null == Settings.dictionariesPath) {
            synchronized (Settings.class) {
                if (null == Settings.dictionariesPath) {
                    String path =
                        Settings.readSetting(Settings.DICTIONARIES_ROOT_KEY);

                    if (false == (new File(path))
                        .isAbsolute())
                    {
                        // A relative path is looked up as a class-path resource. Only a resource
                        // with a file: URI can become a File.
                        final URL url =
                            Settings.class.getClassLoader().getResource(
                                path);
                        // Cleared first so any failure below ends in the exception. The field is
                        // left null, so a later call tries again.
                        path = null;
                        if (null != url) {
                            try {
                                path =
                                    new File(url.toURI()).getAbsolutePath();
                            } catch (final URISyntaxException e) {
                                Logger.logException(e);
                            }
                        }
                    }

                    if (null == path) {
                        throw new IllegalArgumentException(
                            "Invalid dictionary path");//$NON-NLS-1$  
                    }
                    Settings.dictionariesPath = path;
                }
            }
        }
        return Settings.dictionariesPath;
    }
    
   
    public static String getLockedFile() {
        return Settings.readSetting(Settings.LOCKED_FILE_KEY);
    }

       
}
