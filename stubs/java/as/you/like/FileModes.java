package as.you.like;

import as.you.wish.b.DialogListener;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stand-in for the maker's native file and environment helper (also imported as SystemServices and
 * FilePermissions). Java cannot change the process environment or the OS services, so these calls do
 * what Java can and nothing more.
 */
public class FileModes
{
	/**
	 * Sets a process environment variable: Java cannot, so this does nothing.
	 */
	public static void setenv(String name, String value)
	{
	}

	/**
	 * Opens the address in the desktop's browser where Java can reach one; otherwise logs it.
	 */
	public static void openUrl(String url)
	{
		try
		{
			if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
					&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		}
		catch (Exception e)
		{
			Logger.logExceptionWithMessage(e, "Could not open " + url);
		}
		Logger.info("No desktop browser to open " + url);
	}

	/**
	 * Routes the desktop's About, Preferences and Quit menu items (macOS application menu) to the
	 * listener, where this desktop has them.
	 */
	public static void setMacHandler(final DialogListener listener)
	{
		if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported())
			return;
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.APP_ABOUT))
			desktop.setAboutHandler(e -> listener.onDismiss());
		if (desktop.isSupported(Desktop.Action.APP_PREFERENCES))
			desktop.setPreferencesHandler(e -> listener.onReset());
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER))
			desktop.setQuitHandler((e, response) -> listener.onAccept());
	}

	/**
	 * The modifier of menu shortcuts on this desktop (Ctrl, or Cmd on macOS).
	 */
	public static int getConnectionLimit()
	{
		if (GraphicsEnvironment.isHeadless())
			return InputEvent.CTRL_DOWN_MASK;
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
	}

	/**
	 * The user's application support folder (macOS layout).
	 */
	public static String getApplicationSupportDirectory()
	{
		return new File(System.getProperty("user.home"), "Library/Application Support").getPath();
	}

	/**
	 * Describes a native error code: Java has no access to the system's message table, so the text
	 * only names the code.
	 */
	public static String describeError(int error)
	{
		return "system error " + error;
	}

	/** Preferences node (under Environment.getPreferences()) listing the serials marked locked. */
	private static final String LOCKED_NODE = NativeLoader.PREFS_NODE + "/locked";

	/**
	 * True if the serial was marked locked with {@link #setLocked(String, boolean)}.
	 */
	public static boolean isLockedSerial(String serial)
	{
		return serial != null && Environment.getPreferences().node(LOCKED_NODE).getBoolean(serial, false);
	}

	/**
	 * Marks the serial locked, or clears the mark; kept in the preferences, so it lasts across starts.
	 */
	public static void setLocked(String serial, boolean locked)
	{
		if (serial == null)
			return;
		Preferences node = Environment.getPreferences().node(LOCKED_NODE);
		if (locked)
			node.putBoolean(serial, true);
		else
			node.remove(serial);
		try
		{
			node.flush();
		}
		catch (BackingStoreException e)
		{
			Logger.logException(e);
		}
	}

	/**
	 * Sets the file's permission bits (e.g. 0755) where the file system has POSIX permissions;
	 * elsewhere only the owner's read, write and execute flags.
	 */
	public static void chmod(String path, int mode)
	{
		try
		{
			Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
			PosixFilePermission[] bits = PosixFilePermission.values();
			for (int i = 0; i < bits.length; i++)
				if ((mode & (0400 >> i)) != 0)
					permissions.add(bits[i]);
			Files.setPosixFilePermissions(Paths.get(path), permissions);
		}
		catch (UnsupportedOperationException | IOException e)
		{
			File file = new File(path);
			file.setReadable((mode & 0400) != 0);
			file.setWritable((mode & 0200) != 0);
			file.setExecutable((mode & 0100) != 0);
		}
	}
}
