package as.you.wish.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.prefs.Preferences;

/**
 *
 * Environment
 *
 */
public class Environment {

	private static boolean debugEnabled = false;
	private static boolean windowsLayout = false;
	private static boolean enabled = true;
	private static String baseDirectory = null;

	public static Preferences getPreferences() {

		if (useUserPreferences()) {
			return Preferences.userRoot().node("_system_");
		} else {
			return Preferences.systemRoot();
		}
	}

	public static boolean isApplication() {
		// Returns false only when this class's name ends with "Tools".
		return Environment.class.getName().endsWith("Tools") == false;
	}

	// Empiric method: ../../../Resources/Debug/Bases exists in Debug
	public static boolean isInstalledBuild() {

		try {
			final URL url = Environment.class.getClassLoader().getResource("resource");

			if (url != null) {

				// The path is resolved relative to the "resource" entry on the classpath. new
				// File(URI) throws IllegalArgumentException when the URL is not a file: URI.
				final File resource = new File(new File(url.toURI()), "../../../Resources/Debug/Bases");

				// In an installed build the debug resources do not exist
				return (resource.exists() == false);
			}

			// With no "resource" entry the build counts as not installed, so user preferences and
			// the debug resource path are used.
			return false;
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			// Not a file location (packaged archive): the debug resources cannot exist
			return true;
		}
	}

	public static boolean isDebugEnabled() {
		return Environment.debugEnabled;
	}

	public static void setDebugEnabled(boolean enabled) {

		if (enabled != Environment.debugEnabled) {
			Environment.debugEnabled = enabled;
		}
	}

	public static boolean isWindowsLayout() {
		return Environment.windowsLayout;
	}

	public static void setWindowsLayout(boolean enabled) {

		if (enabled != Environment.windowsLayout) {
			Environment.windowsLayout = enabled;
		}
	}

	public static String getBaseDirectory() {
		return Environment.baseDirectory;
	}

	public static void setBaseDirectory(String path) {
		Environment.baseDirectory = path;
	}

	public static void setEnabled(boolean enabled) {
		Environment.enabled = enabled;
	}

	public static boolean isEnabled() {
		return Environment.enabled;
	}

	/**
	 * Provider mode of the console's profile page: off.
	 */
	public static boolean getFlag() {
		return false;
	}

	/**
	 * Quiet mode, which keeps the console from reporting icon conversion failures: off.
	 */
	public static boolean isQuiet() {
		return false;
	}

	/**
	 * Local mode, in which the first-run proxy check fails hard: off.
	 */
	public static boolean isLocalMode() {
		return false;
	}

	public static boolean useUserPreferences() {
		return !isInstalledBuild() || !isApplication();
	}

	/**
	 * Test if a string is null or empty
	 */
	public static boolean isNullOrEmpty(String value) {
		return (value == null || value.length() == 0);
	}

	public static URL getResourceUrl(String name) {
		if (useUserPreferences()) {
			// This path is resolved against the classpath root.
			return Environment.class.getClassLoader().getResource("../../Install_Debug/Win32/Files/" + name);
		} else {
			return Environment.class.getResource(name);
		}
	}
}
