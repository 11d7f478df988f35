/*
 * Detects the host operating system once, in the static initializer, and loads native libraries
 * from platform subfolders found on the class path. The initializer sets osCode, arch and
 * legacyMac from system properties, loads the OSUtils library, then points a library-path
 * environment variable at the platform subfolder. loadLibrary runs the per-platform try methods in
 * a fixed order; each one acts only when osCode is unknown or already its own platform, and a
 * success records that platform in osCode. Every lookup goes through tryLoad, which resolves a
 * resource name with ClassLoader.getSystemResource and links the file with System.load.
 */
package as.you.wish.core.util;

import as.you.like.FileModes;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads platform specific jni libraries.
 * <p/>
 * Loader, able to load platform specific native libraries -
 * shared libs for Linux, DLLs for Windows, dylibs for MacOSX.
 */
public class NativeLoader {

    public enum OsType {
        Win32, MacOS, Linux
    }

    public enum Arch {
        Unknown, Win32, x64
    }

    /**
     * A name is added before any load attempt, so a name that failed to load is not tried again
     * and later calls only log.
     */
    private static Set<String> loadedLibraries = new HashSet<String>();

    /**
     * Optional tag that tryLoad inserts before the extension; it is read once, when the class
     * initializes.
     */
    private static String jniSuffix = System.getProperty("JNI_LD_SUFFIX");
    /**
     * The vendor path
     */
    public static final String VENDOR_PATH = "com/ralmelix";
    /**
     * The livemark prefs path
     */
    public static final String LIVEMARK_PREFS_PATH = VENDOR_PATH + "/livemark";
    private static final int OS_UNKNOWN = 0;
    private static final int OS_LINUX = 1;
    private static final int OS_LINUX64 = 2;
    /**
     * Windows 32 bit os code
     */
    public static final int OS_WIN32 = 3;
    /**
     * Windows 64 bit os code
     */
    public static final int OS_WIN64 = 4;
    private static final int OS_MACOS = 5;


    /**
     * Starts unknown; the initializer sets it, and a successful try method may overwrite it.
     * Windows with an os.arch other than x86, x86_64 or amd64 leaves it unknown, so every try
     * method gets a chance.
     */
    private static int osCode = OS_UNKNOWN;

    private static final String LIBRARY_NAME = "OSUtils";

    /**
     * Set lazily by tryMacOs and read by the initializer after loadLibrary has run, so it is still
     * null there unless a Mac lookup happened.
     */
    private static String macLibFolder;

    private static Arch arch = Arch.Unknown;
    /**
     * True only on Mac OS X when os.version starts with 10.4.
     */
    private static boolean legacyMac = false;

    static {

        final String osName = System.getProperty("os.name");
        if (osName.indexOf("Windows") >= 0) {
            final String osArch = System.getProperty("os.arch");
            if (osArch.equals("x86")) {
                osCode = OS_WIN32;
                arch = Arch.Win32;
            } else if (osArch.equals("x86_64") || osArch.equals("amd64")) {
                osCode = OS_WIN64;
                arch = Arch.x64;
            }
        } else if (osName.contains("Mac OS X")) {
            osCode = OS_MACOS;
            legacyMac = System.getProperty("os.version").startsWith("10.4");
        } else if (osName.contains("Linux")) {
            final String osArch = System.getProperty("os.arch");
            osCode = (osArch.equals("x86_64") || osArch.equals("amd64")) ? OS_LINUX64 : OS_LINUX;
        } else {
            // An unrecognised os.name aborts class initialization, so any use of this class then
            // fails.
            throw new IllegalStateException("Could not detect system type");
        }

        // A missing OSUtils library is only logged, so the class still initializes. This call must
        // come before the switch below because it is what fills macLibFolder.
        try {
            loadLibrary(LIBRARY_NAME);
        }
        catch (final RuntimeException re) {
            re.printStackTrace();
            Logger.warning("OSUtils Library not loaded because of: " +
                    re.getClass().getName() +
                    ": " + re.getMessage());
        }

        String libPathPropName = null;
        String subfolder = null;
        // Both Windows codes use the Win32 subfolder and the PATH variable; Linux and Mac use
        // JAVA_LIBRARY_PATH.
        switch (osCode) {
            case OS_LINUX:
                libPathPropName = "JAVA_LIBRARY_PATH";
                subfolder = "Linux";
                break;
            case OS_LINUX64:
                libPathPropName = "JAVA_LIBRARY_PATH";
                subfolder = "Linux64";
                break;
            case OS_WIN32:
                libPathPropName = "PATH";
                subfolder = "Win32";
                break;
            case OS_WIN64:
                libPathPropName = "PATH";
                subfolder = "Win32";
                break;
            case OS_MACOS:
                libPathPropName = "JAVA_LIBRARY_PATH";
                subfolder = macLibFolder;
                break;
            default:
                // NOOP
        }
        if (subfolder != null) {
            final URL url = ClassLoader.getSystemResource(subfolder);
            Logger.debug("ClassLoader.getSystemResource(" + subfolder + ")=" + url);

            // A missing subfolder ends the whole process with status 1 instead of throwing.
            if (url == null) {
                Logger.warning("Unable to find " +
                        subfolder + " folder path from " + System.getProperty("java.class.path"));
                System.exit(1);
            }
            try {
                // The subfolder must resolve to a file: URL on disk. new File(URI) throws
                // IllegalArgumentException for any other scheme, and that exception is not caught
                // here.
                final File f = new File(new URI(url.toString()));

                FileModes.setenv(libPathPropName, f.getAbsolutePath());

            } catch (UnsatisfiedLinkError ule) {
                // The linkage error is logged with the variable's current value, worded one of two
                // ways depending on Environment.isApplication, and is then rethrown.
                if (Environment.isApplication()) {
                    Logger.logExceptionWithMessage(ule,
                            "Could not find library " +
                                    LIBRARY_NAME +
                                    " in subfolder " + subfolder + " from path contained in " +
                                    System.getenv(libPathPropName));
                } else {
                    Logger.logExceptionWithMessage(ule,
                            "Library " +
                                    LIBRARY_NAME + " is obfuscated " + subfolder + " from path contained in " +
                                    System.getenv(libPathPropName));
                }
                throw ule;
            } catch (URISyntaxException use) {
                Logger.logExceptionWithMessage(use,
                        "Unable to find Win32 folder path because of: " +
                                use.getClass().getName() + ": " + use.getMessage());
                // Wrapped in an unchecked exception because a static initializer cannot throw
                // checked exceptions.
                throw new RuntimeException(use);
            }
        }


    }

    public static Arch getArch() {
        return arch;
    }

    /**
     * Return the folder name for MacOS frameworks
     *
     * @return folder name for MacOS frameworks
     */
    public static String getMacFolder() {
        // Relative folder name: "MacOSX", or "lib/MacOSX" in an installed build.
        String macOSDir = "MacOSX";
        if (Environment.isInstalledBuild()) {
            macOSDir = "lib/" + macOSDir;
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("MacOSFolder=" + macOSDir);
        }
        return macOSDir;
    }

    /**
     * Return the folder name for browsers tools on a Mac
     *
     * @return folder name for browsers tools on a Mac (built or installed run)
     */
    public static String getBrowsersToolsPath() {
        // Installed builds use "./browsers"; other runs use a path relative to the built tree.
        String dir = "browsers";
        if (Environment.isInstalledBuild()) {
            dir = "./" + dir;
        } else {
            dir = "../Macstall/Files/" + dir; // built run
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("browsersToolsPath=" + dir);
        }
        return dir;
    }

    public static OsType getOsType() {
        switch (osCode) {
            case NativeLoader.OS_LINUX:
            case NativeLoader.OS_LINUX64:
                return OsType.Linux;
            case NativeLoader.OS_WIN32:
            case NativeLoader.OS_WIN64:
                return OsType.Win32;
            case NativeLoader.OS_MACOS:
                return OsType.MacOS;
            default:
                // Reached only while osCode is still unknown, for example on Windows with an
                // unrecognised architecture when no library load has set a code.
                throw new IllegalStateException("Could not find OS Type");

        }
    }

    public static int getOsCode() {
        return osCode;
    }

    private static boolean tryLoad(
            final String prefix,
            final String l,
            final String suffix) {
        // Builds prefix/name[_jniSuffix].suffix. With prefix "Linux", name "OSUtils" and
        // JNI_LD_SUFFIX "dbg", the first lookup is "Linux/OSUtils_dbg.jni"; if that is missing,
        // the lookup is repeated as "Linux/OSUtils.jni". A null prefix drops the folder part.
        String lib = prefix != null ? prefix + "/" + l : l;

        final StringBuilder sb = new StringBuilder();
        sb.append(lib);
        if (null != jniSuffix && jniSuffix.length() > 0) {
            sb.append('_');
            sb.append(jniSuffix);
        }
        sb.append('.');
        sb.append(suffix);
        lib = sb.toString();
        URL url = ClassLoader.getSystemResource(lib);
        if (Logger.isDebugEnabled()) {
            Logger.debug("ClassLoader.getSystemResource(" + lib + ")=" +
                    String.valueOf(url));
        }
        // Retries without the tag whenever the property is set, even when it is set to an empty
        // string.
        if (null == url && null != jniSuffix) {
            sb.setLength(0);
            sb.append(prefix != null ? prefix + "/" + l : l);
            sb.append('.');
            sb.append(suffix);
            lib = sb.toString();
            url = ClassLoader.getSystemResource(lib);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("url=" + url);
        }

        if (url != null) {
            try {
                // System.load needs an absolute file path, so the resource URL is turned into a
                // File first. A link or URI failure is logged and reported as false so the caller
                // can try the next location.
                final File f = new File(url.toURI());
                final String absolutePath = f.getAbsolutePath();
                if (Logger.isDebugEnabled()) {
                    Logger.debug("absolutePath=" + absolutePath);
                }
                System.load(absolutePath);
                if (Logger.isInfoEnabled()) {
                    Logger.info("Library \"" + l + "\" loaded.");
                }
                return true;
            } catch (UnsatisfiedLinkError ule) {
                ule.printStackTrace();
                if (Logger.isDebugEnabled()) {
                    Logger.logExceptionWithMessage(ule, "System.load failed to link library " + url.getPath());
                }
                return false;
            } catch (URISyntaxException e) {
                if (Logger.isDebugEnabled()) {
                    Logger.logExceptionWithMessage(e, "Invalid URI" + url.toString());
                }
                return false;
            }
        } else {
            return false;
        }
    }

    private static boolean tryLinux(final String libraryName) {
        switch (osCode) {
            case OS_UNKNOWN:
            case OS_LINUX:
                // With no break, a failed attempt falls through to default and returns false. On
                // success, osCode is pinned to Linux, which keeps the other try methods from
                // acting on later loads.
                if (tryLoad("Linux", libraryName, "jni")) {
                    osCode = OS_LINUX;
                    return true;
                }
            default:
                return false;
        }
    }

    private static boolean tryLinux64(final String libraryName) {
        switch (osCode) {
            case OS_UNKNOWN:
            case OS_LINUX64:
                if (tryLoad("Linux64", libraryName, "jni")) {
                    osCode = OS_LINUX64;
                    return true;
                }
            default:
                return false;
        }
    }

    private static boolean tryWin32(final String libraryName) {
        switch (osCode) {
            case OS_UNKNOWN:
            case OS_WIN32:
                if (tryLoad("Win32", libraryName, "dll")) {
                    osCode = OS_WIN32;
                    return true;
                }
            default:
                return false;
        }
    }

    private static boolean tryWin64(final String libraryName) {
        switch (osCode) {
            case OS_UNKNOWN:
            case OS_WIN64:
                // 64 bit Windows loads from the Win32 folder
                if (tryLoad("Win32", libraryName, "dll")) {
                    // Records OS_WIN64 so the code stays distinct from 32-bit even though the same
                    // Win32 folder is searched.
                    osCode = OS_WIN64;
                    return true;
                }
            default:
                return false;
        }
    }

    private static boolean tryMacOs(final String libraryName) {
        switch (osCode) {
            case OS_UNKNOWN:
            case OS_MACOS:
                // Computed once and cached; the static initializer also reads this field.
                if (macLibFolder == null) {
                    macLibFolder = getMacFolder();
                }
                // Non-installed runs pick a subfolder by OS version for these libraries
                String folder = macLibFolder;
                // With macLibFolder "MacOSX" and os.version "10.6.8", the search folder becomes
                // "MacOSX/snowleopard"; any other version gives "MacOSX/ancient".
                if (!Environment.isInstalledBuild() &&
                        (libraryName.equals("Xooloo") || libraryName.equals("Livemark"))) {
                    folder += (System.getProperty("os.version").startsWith("10.6")) ? "/snowleopard" : "/ancient";
                }
                if (tryLoad(folder, libraryName, "dylib")) {
                    osCode = OS_MACOS;
                    return true;
                }
            default:
                return false;
        }
    }

    private static boolean tryDefault(final String libraryName) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("Loading default library: " + libraryName);
        }
        // Last resort: the bare name with the .jni extension at the class-path root, tried on
        // every platform.
        return tryLoad(null, libraryName, "jni");
    }

    /**
     * Loads a native library.
     * <p/>
     * Loads a native library according to the host OS, represented by field osCode.
     * The library is first looked up in the platform subfolder ("Linux", "Linux64",
     * "Win32" or the MacOS folder) with the platform's extension, like .dylib for
     * MacOS. If it is not found there, the loader tries the default platform
     * independent name, i.e. it will first try to load Linux/Test.jni and if the
     * library does not exist, it will try to load Test.jni.
     * <p/>
     * Each library name is only attempted once; further calls only log a message.
     *
     * @param libraryName the platform independent library name, without extensions and path
     *                    i.e. "Test" instead of "Linux/libtest.so"
     * @throws RuntimeException of no library with that name exists
     */

    public static void loadLibrary(final String libraryName) {
        // Mac is tried first. When osCode is known, only the matching try method does any work; an
        // unknown code lets each platform folder be tried in turn until one loads. If none
        // succeeds, including the default, the name stays in loadedLibraries and a
        // RuntimeException is thrown.
        if (!loadedLibraries.contains(libraryName)) {
            loadedLibraries.add(libraryName);
            if (tryMacOs(libraryName)) {
                return;
            }

            if (tryLinux(libraryName)) {
                return;
            }
            if (tryLinux64(libraryName)) {
                return;
            }
            if (tryWin32(libraryName)) {
                return;
            }
            if (tryWin64(libraryName)) {
                return;
            }
            if (tryDefault(libraryName)) {
                return;
            }
            Logger.warning("The Native Library \"" + libraryName + "\" was not found in classpath:");
            Logger.warning(System.getProperty("java.library.path"));
            throw new RuntimeException("Native Library \"" + libraryName + "\" not found in classpath.");
        } else {
            Logger.info("Trying to reload library " + libraryName);
        }
    }

    /**
     * Meaningful only on Mac OS X; it is false on every other platform.
     */
    public static boolean isLegacyMac() {
        return legacyMac;
    }
}
