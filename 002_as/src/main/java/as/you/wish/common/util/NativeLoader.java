/*
 * Loads a platform-specific native library from the classpath and records which operating system
 * and architecture the process runs on. A static initializer detects the OS from system
 * properties, loads the OSUtils library through loadLibrary, then points an environment variable
 * at the platform's resource folder. loadLibrary tries the platform loaders in a fixed order. Each
 * loader builds a resource path from a folder, the library name, an optional suffix and an
 * extension, and fixes osId when it succeeds. The shared static state (osId, macFolder and the set
 * of attempted names) is written during class initialization and by later loadLibrary calls.
 */
package as.you.wish.common.util;

import as.you.like.FileModes;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class NativeLoader {
	/**
	 * Holds the names passed to loadLibrary. A name is added before its load is tried, so a name
	 * whose load failed is still skipped on later calls.
	 */
	private static Set<String> loadedLibraries = new HashSet<String>();
    /**
     * Read from the JNI_LD_SUFFIX system property; when non-empty it is inserted as "_suffix" just
     * before the file extension.
     */
    private static String librarySuffix;

    public static final String BASE_PATH = "com/ralmelix";
    public static final String PREFS_NODE = "com/ralmelix/livemark";
	private static final int OS_UNKNOWN = 0;
	private static final int OS_LINUX = 1;
	private static final int OS_LINUX64 = 2;
	public static final int OS_WIN32 = 3;
	public static final int OS_WIN64 = 4;
	private static final int OS_MACOS = 5;

	/**
	 * Starts unknown, is set by OS detection, and is then overwritten by whichever tryLoad* method
	 * succeeds first.
	 */
	private static int osId = OS_UNKNOWN;
	private static final String LIBRARY_NAME = "OSUtils";
	/**
	 * Filled lazily by tryLoadMacOs. The static initializer reads it for the macOS folder lookup,
	 * which works because loadLibrary runs tryLoadMacOs before any other loader.
	 */
	private static String macFolder;
	/**
	 * Set only on Windows when os.arch is x86, x86_64 or amd64; on every other system it stays
	 * Unknown.
	 */
	private static Architecture architecture = Architecture.Unknown;
	private static boolean isMacOs10_4 = false;

	public enum OSType
	{
		Win32,
		MacOS,
		Linux
	}
	
	public enum Architecture
	{
		Unknown,
		Win32,
		x64
	}
	
	public static Architecture getArchitecture()
	{
		return architecture;
	}
	
	public static String getMacFolder()
	{
		// Gives "MacOSX", or "lib/MacOSX" in an installed build. The local variable shadows the
		// field, and only tryLoadMacOs stores the result in the field.
		String macFolder = "MacOSX";
		if(Environment.isInstalledBuild()) macFolder = "lib/" + macFolder;
		if(Logger.isDebugEnabled()) Logger.debug("MacOSFolder="+macFolder);
		return macFolder;		
	}

	public static String getBrowsersPath()
	{
		// Installed builds resolve "./browsers" against the working directory; other builds use a
		// folder under the parent directory.
		String path = "browsers";
		if(Environment.isInstalledBuild()) path = "./" + path;
		else path = "../Macstall/Files/" + path;
		if(Logger.isDebugEnabled())Logger.debug("browsersToolsPath=" + path);
		return path;
	}
	
	static 
	{
        // Order matters here: detection must set osId before loadLibrary runs, and loadLibrary
        // must run before the switch below, which reads the macFolder that tryLoadMacOs fills.
        librarySuffix = System.getProperty("JNI_LD_SUFFIX");
		// An OS name matching none of Windows, Mac OS X or Linux throws IllegalStateException,
		// which aborts class initialization.
		String osType = System.getProperty("os.name");

		// On Windows, an os.arch other than x86, x86_64 or amd64 leaves osId unknown, so
		// loadLibrary falls back to trying every platform loader.
		if (osType.indexOf("Windows") >= 0)
		{
			String arch = System.getProperty("os.arch");

            if (arch.equals("x86"))
            {
            	osId = OS_WIN32;
            	architecture = Architecture.Win32;
            }
            else if (arch.equals("x86_64") || arch.equals("amd64"))
            {
                osId = OS_WIN64;
            	architecture = Architecture.x64;
            }
		}
		else if (osType.contains("Mac OS X"))
		{
			osId = OS_MACOS;
			// The flag is set only when the version string starts with "10.4".
			isMacOs10_4 = System.getProperty("os.version").startsWith("10.4");
		}
        else if (osType.contains("Linux"))
        {
        	String arch = System.getProperty("os.arch");
        	osId = (arch.equals("x86_64") || arch.equals("amd64")) ? OS_LINUX64 : OS_LINUX;
        }
		else 	throw new IllegalStateException("Could not detect system type");		

        try
        {
            // A missing library is only logged: the RuntimeException from loadLibrary is caught
            // here, so class initialization goes on.
            loadLibrary(LIBRARY_NAME);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            Logger.warning("OSUtils Library not loaded because of: " +
                e.getClass().getName() + ": " + e.getMessage());
        }

		String environmentVarName = null;
		String osIdName = null;

		// Picks the environment variable and classpath folder for each platform. Both Windows ids
		// use PATH and the Win32 folder. An unknown osId leaves osIdName null, so the block below
		// is skipped.
		switch (osId)
		{
			case OS_LINUX:
				environmentVarName = "JAVA_LIBRARY_PATH";
				osIdName = "Linux";
				break;
                
			case OS_LINUX64:
				environmentVarName = "JAVA_LIBRARY_PATH";
				osIdName = "Linux64";
				break;
                
			case OS_WIN32:
				environmentVarName = "PATH";
				osIdName = "Win32";
				break;   

			case OS_WIN64:
				environmentVarName = "PATH";
				osIdName = "Win32";
				break;                

			case OS_MACOS:
				environmentVarName = "JAVA_LIBRARY_PATH";
				osIdName = macFolder;
				break;
		}

		if (osIdName != null) 
		{
			// The folder is looked up as a system class-loader resource, so it must sit at a
			// classpath root.
			URL url = ClassLoader.getSystemResource(osIdName);

            Logger.debug("ClassLoader.getSystemResource(" + osIdName + ")=" + url);

			if (url == null)
			{                
                Logger.warning("Unable to find " + osIdName +
                    " folder path from " + System.getProperty("java.class.path"));
                // A missing platform folder ends the whole JVM with status 1 instead of throwing.
                System.exit(1);
			}

			try
			{
                // Going through URI decodes escapes such as %20; File(URI) accepts only file:
                // URIs.
                File newPath = new File(new URI(url.toString()));

				FileModes.setenv(environmentVarName, newPath.getAbsolutePath());
			}
			catch (UnsatisfiedLinkError e)
			{
                // Both branches log and then rethrow the error, so a link failure here makes class
                // initialization fail.
                if ( Environment.isApplication()) {
				Logger.logExceptionWithMessage(e, "Could not find library "
                           + LIBRARY_NAME + " in subfolder " + osIdName
                           + " from path contained in "
                           + System.getenv(environmentVarName));
                } else {
                    Logger.logExceptionWithMessage(e, "Library "
                               + LIBRARY_NAME + " is obfuscated " + osIdName
                               + " from path contained in "
                               + System.getenv(environmentVarName));
                }
                
                throw e;  
			}
			catch (URISyntaxException e)
			{		                
				Logger.logExceptionWithMessage(e, "Unable to find Win32 folder path because of: " +
                    e.getClass().getName() + ": " + e.getMessage());
                // A malformed URL string is wrapped in an unchecked RuntimeException.
                throw new RuntimeException(e);                
			}
		}
	}
    
    public static OSType getOSType()
	{
        OSType type;
		// Collapses the two Linux ids and the two Windows ids into one type each; an unknown osId
		// throws IllegalStateException.
		switch (osId)
		{
		case OS_LINUX64:
		case OS_LINUX:
			type = OSType.Linux;
			break;

        case OS_WIN32:
        case OS_WIN64:
			type = OSType.Win32;
			break;

		case OS_MACOS:
			type = OSType.MacOS;
			break;
		default:
			throw new IllegalStateException("Could not find OS Type");
		}

		return type;
	}

	public static int getOSId()	{return osId;}

	/**
	 * Builds subFolder/libraryName[_suffix].extension. For example, "Linux", "OSUtils", suffix
	 * "dbg" and "jni" give "Linux/OSUtils_dbg.jni", falling back to "Linux/OSUtils.jni" if that
	 * resource is absent. Link and URI errors return false instead of throwing, so the caller can
	 * try the next platform.
	 */
	private static boolean tryLoad(String subFolder, String libraryName, String extension)
	{
		String path = subFolder != null ? subFolder + "/" + libraryName : libraryName;
        String libPath = path;
        if ((null != librarySuffix) && (librarySuffix.length() > 0)) {
            libPath = libPath + "_" + librarySuffix;
        }
        libPath = libPath + "." + extension;

		URL url = ClassLoader.getSystemResource(libPath);
        if (Logger.isDebugEnabled()) {
            Logger.debug("ClassLoader.getSystemResource(" + libPath + ")=" + url);
        }
        // fall back to the library name without the suffix
        if ((null == url) && (null != librarySuffix)) {
            libPath = path + "." + extension;
            url = ClassLoader.getSystemResource(libPath);
        }
        
		if (Logger.isDebugEnabled()) Logger.debug("url=" + url);

		if (url != null)
		{
			try	
			{
				String filePath = new File(url.toURI()).getAbsolutePath();

				if (Logger.isDebugEnabled()) Logger.debug("absolutePath=" + filePath);

				// System.load needs an absolute file path, hence the conversion from the resource
				// URL.
				System.load(filePath);

				if (Logger.isInfoEnabled()) Logger.info("Library \"" + libraryName + "\" loaded.");
				
				return true;
			}
			catch (UnsatisfiedLinkError ex)	
			{
				ex.printStackTrace();
				if (Logger.isDebugEnabled()) Logger.logExceptionWithMessage(ex, "System.load failed to link library " + url.getPath());
			}
			catch (URISyntaxException ex)
			{
				if (Logger.isDebugEnabled()) Logger.logExceptionWithMessage(ex, "Invalid URI" + url.toString());
			}
		}

		return false;
	}

	/**
	 * Each tryLoad* method runs only while osId is unknown or matches its own platform, and pins
	 * osId on success. Detection sets OS_LINUX or OS_LINUX64 according to os.arch.
	 */
	private static boolean tryLoadLinux(String libraryName)
	{
		switch (osId)
		{
			case OS_UNKNOWN:
			case OS_LINUX:
				if (tryLoad("Linux", libraryName, "jni"))
				{
					osId = OS_LINUX;
					return true;
				}
				break;
		}

		return false;
	}

	private static boolean tryLoadLinux64(String libraryName)
	{
		switch (osId)
		{
			case OS_UNKNOWN:
			case OS_LINUX64:
				if (tryLoad("Linux64", libraryName, "jni"))
				{
					osId = OS_LINUX64;
					return true;
				}
				break;
		}

		return false;
	}    
    
	private static boolean tryLoadWin32(String libraryName)
	{
		switch (osId)
		{		
			case OS_UNKNOWN:
			case OS_WIN32:
				if (tryLoad("Win32", libraryName, "dll"))
				{
                    osId = OS_WIN32;
					return true;
				}
				break;
		}

		return false;
	}

	private static boolean tryLoadWin64(String libraryName)
	{
		switch (osId)
		{
			case OS_UNKNOWN:
			case OS_WIN64:
				// The 64-bit Windows loader reads from the same Win32 folder as the 32-bit one;
				// only the osId it fixes differs.
				if (tryLoad("Win32", libraryName, "dll"))
				{
					osId = OS_WIN64;
					return true;
				}
				break;
		}

		return false;
	}

	private static boolean tryLoadMacOs(String libraryName)
	{
		switch (osId)
		{
			case OS_UNKNOWN:
			case OS_MACOS:

				if(macFolder == null)
				{
					macFolder = getMacFolder();
				}

                // For two specific library names in non-installed builds, a subfolder is picked by
                // macOS version: "/snowleopard" when os.version starts with "10.6", otherwise
                // "/ancient".
                String folder = macFolder;
                if ( ! Environment.isInstalledBuild() 
                     && (libraryName.equals("Xooloo") || libraryName.equals("Livemark"))) {
                    folder += System.getProperty("os.version").startsWith("10.6")
                        ? "/snowleopard"
                        : "/ancient";
                }
                
				if (tryLoad(folder, libraryName, "dylib"))
				{
					osId = OS_MACOS;
					return true;
				}
				
				break;
		}

		return false;
	}	

	private static boolean tryLoadDefault(String libraryName)
	{
        if (Logger.isDebugEnabled()) {
            Logger.debug("Loading default library: " + libraryName);
        }
        // The last resort is the library at the classpath root with a .jni extension, and this
        // path leaves osId unchanged.
        return tryLoad(null, libraryName, "jni");
	}


	public static void loadLibrary(String libraryName)
	{
		if(! loadedLibraries.contains(libraryName))
		{
			loadedLibraries.add(libraryName);

			// The first loader that succeeds stops the chain. With osId known, only the matching
			// loader and then the default actually try. With osId unknown, macOS, Linux, Linux64,
			// Win32 and Win64 are tried in that order, so on Windows Win32 is pinned before Win64.
			if ( !tryLoadMacOs(libraryName) &&
				 !tryLoadLinux(libraryName) && 
                 !tryLoadLinux64(libraryName) &&
				 !tryLoadWin32(libraryName) &&
				 !tryLoadWin64(libraryName) &&
				 !tryLoadDefault(libraryName) 
				)
			{
				Logger.warning("The Native Library \"" + libraryName + "\" was not found in classpath:");
				Logger.warning(System.getProperty("java.library.path"));

				// After java.library.path is logged, the failure is reported as an unchecked
				// RuntimeException.
				throw new RuntimeException("Native Library \"" + libraryName + "\" not found in classpath.");
			}
		}
		else Logger.info("Trying to reload library " + libraryName);
	}

	public static boolean isMacOs10_4()
	{
		return isMacOs10_4;
	}
}
