package as.you.like;

import as.you.wish.util.Environment;
import as.you.wish.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stand-in for the maker's native OS helper library (also imported as HomeUtils and AppEnvironment).
 * Answers what Java can find out on this machine; plain values where only Windows or macOS could answer.
 */
public class AdminUtil
{

	// ---------------------------------------------------------------------------------------------
	// Component, locale and the system proxy (kept in the preferences node PROXY_NODE, so the
	// service, the console and the helper programs read back what any of them stored)
	// ---------------------------------------------------------------------------------------------

	/** The program parts that announce themselves to the helper. */
	public enum Component
	{
		Engine, Console
	}

	/** Preferences node holding the system proxy settings and state. */
	public static final String PROXY_NODE = "com/ralmelix/livemark/proxy";

	private static Component component;

	/**
	 * Records which program part is running.
	 */
	public static void setComponent(Component c)
	{
		component = c;
	}

	/**
	 * The login of the user of the current session: the user running this JVM.
	 */
	public static String getCurrentUser()
	{
		return System.getProperty("user.name");
	}

	/**
	 * The user's locale: the JVM default locale.
	 */
	public static Locale getLocale()
	{
		return Locale.getDefault();
	}

	// ---------------------------------------------------------------------------------------------
	// Console: install folder, running browsers, the admin password and the secret question (kept
	// in the preferences node ADMIN_NODE, hex SHA-1 hashes for the password and the answer)
	// ---------------------------------------------------------------------------------------------

	/** Preferences node holding the admin password hash, the secret question and its answer hash. */
	public static final String ADMIN_NODE = "com/ralmelix/livemark/admin/helper";

	/**
	 * The folder the program runs from, where the uninstaller sits in an installed copy.
	 */
	public static String getHomePath()
	{
		return System.getProperty("user.dir");
	}

	/**
	 * Base name of the update descriptor the updater asks the update server for ("NAME.plist"). The
	 * installed program's own name is not known here, so the name is a fixed one.
	 */
	public static String getUpdateListName()
	{
		return "update";
	}

	/**
	 * The hex SHA-1 hash of the admin password; null while none is set.
	 */
	public static String getTempDirectory()
	{
		return readAdmin("passwordHash", null);
	}

	/**
	 * The hex SHA-1 hash of the answer to the secret question; null while none is set.
	 */
	public static String getUserAgent()
	{
		return readAdmin("answerHash", null);
	}

	/**
	 * The secret question; empty while none is set.
	 */
	public static String getAppName()
	{
		return readAdmin("question", "");
	}

	/**
	 * The display name of the application at this path: its file name without the extension.
	 */
	public static String getAppName(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * True while a web browser process of this user runs on this machine.
	 */
	public static boolean isBrowserRunning()
	{
		String[] browsers = {"firefox", "chrome", "chromium", "safari", "opera", "iexplore", "msedge"};
		return ProcessHandle.allProcesses().anyMatch(p -> {
			String command = p.info().command().orElse("").toLowerCase(Locale.ROOT);
			String name = command.substring(Math.max(command.lastIndexOf('/'), command.lastIndexOf('\\')) + 1);
			for (String browser : browsers)
			{
				if (name.startsWith(browser))
					return true;
			}
			return false;
		});
	}

	/**
	 * Whether the preferences are shared with a sandboxed copy of the program: never here.
	 */
	public static boolean isSandboxed()
	{
		return false;
	}

	private static Preferences proxyNode()
	{
		return Environment.getPreferences().node(PROXY_NODE);
	}

	/**
	 * Writes the node to the backing store; false when the store refuses it.
	 */
	private static boolean flush(Preferences node)
	{
		try
		{
			node.flush();
			return true;
		}
		catch (BackingStoreException e)
		{
			return false;
		}
	}

	/**
	 * Sets the system proxy address; a null host removes it.
	 */
	public static boolean setProxySettings(String host, int port)
	{
		Preferences node = proxyNode();
		if (host == null)
		{
			node.remove("host");
			node.remove("port");
		}
		else
		{
			node.put("host", host);
			node.putInt("port", port);
		}
		return flush(node);
	}

	/**
	 * Turns the use of the system proxy on or off.
	 */
	public static boolean enableProxy(boolean enabled)
	{
		Preferences node = proxyNode();
		node.putBoolean("enabled", enabled);
		return flush(node);
	}

	/**
	 * Locks or unlocks the system proxy settings against changes by the user.
	 */
	public static boolean lockProxy(boolean locked)
	{
		Preferences node = proxyNode();
		node.putBoolean("locked", locked);
		return flush(node);
	}

	/**
	 * Records whether the proxy protection is on (state 1) or off (state 0).
	 */
	public static boolean updateProxyState(boolean on)
	{
		Preferences node = proxyNode();
		node.putInt("state", on ? 1 : 0);
		return flush(node);
	}

	/**
	 * The recorded proxy state: 1 on, 0 off (also when nothing was ever recorded).
	 */
	public static int getProxyState()
	{
		return proxyNode().getInt("state", 0);
	}

	// ---------------------------------------------------------------------------------------------
	// Admin connection over TLS
	// ---------------------------------------------------------------------------------------------

	/**
	 * The cipher suites for the admin TLS transport. Its SSL context holds no key or certificate,
	 * so only the anonymous suites can be negotiated; these are the ones this JVM's JSSE knows
	 * (its security settings disable them unless jdk.tls.disabledAlgorithms allows "anon").
	 */
	public static String[] getCipherSuites()
	{
		return new String[] {"TLS_DH_anon_WITH_AES_128_GCM_SHA256", "TLS_DH_anon_WITH_AES_128_CBC_SHA",
				"TLS_ECDH_anon_WITH_AES_128_CBC_SHA"};
	}

	// ---------------------------------------------------------------------------------------------
	// Browser files
	// ---------------------------------------------------------------------------------------------

	public static boolean exists(File file)
	{
		return file.exists();
	}

	/**
	 * Deletes the file; true when it is gone.
	 */
	public static boolean delete(File file)
	{
		return file.delete();
	}

	/**
	 * The Firefox installation folders found in the usual places of this system.
	 */
	public static LinkedHashSet<File> findFirefoxPreferencesDirs()
	{
		LinkedHashSet<File> dirs = new LinkedHashSet<File>();
		List<File> candidates = new ArrayList<File>();
		for (String variable : new String[] {"ProgramFiles", "ProgramFiles(x86)"})
		{
			String base = System.getenv(variable);
			if (base != null)
				candidates.add(new File(base, "Mozilla Firefox"));
		}
		candidates.add(new File("/Applications/Firefox.app/Contents/MacOS"));
		for (File dir : candidates)
		{
			if (dir.isDirectory())
				dirs.add(dir);
		}
		return dirs;
	}

	/**
	 * The current user's Firefox profiles list (profiles.ini), when it exists.
	 */
	public static List<File> findProfilesFiles()
	{
		List<File> files = new ArrayList<File>();
		String home = System.getProperty("user.home");
		String appData = System.getenv("APPDATA");
		List<File> candidates = new ArrayList<File>();
		if (appData != null)
			candidates.add(new File(appData, "Mozilla/Firefox/profiles.ini"));
		candidates.add(new File(home, "Library/Application Support/Firefox/profiles.ini"));
		candidates.add(new File(home, ".mozilla/firefox/profiles.ini"));
		for (File file : candidates)
		{
			if (file.isFile())
				files.add(file);
		}
		return files;
	}

	/**
	 * The quoted Opera command registered with Windows: only the native helper can read it, so
	 * there is none.
	 */
	public static String findOperaCommand()
	{
		return null;
	}

	/**
	 * An output file. Subclasses built with the no-argument constructor write elsewhere.
	 */
	public static class OutputHandle extends OutputStream
	{
		private OutputStream out;

		public OutputHandle()
		{
		}

		public OutputHandle(File file) throws FileNotFoundException
		{
			out = new FileOutputStream(file);
		}

		@Override
		public void write(int b) throws IOException
		{
			out.write(b);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException
		{
			out.write(bytes, offset, length);
		}

		@Override
		public void flush() throws IOException
		{
			out.flush();
		}

		@Override
		public void close() throws IOException
		{
			out.close();
		}
	}

	/**
	 * A file opened for random access. Subclasses built with the no-argument constructor read
	 * and write elsewhere.
	 */
	public static class RandomAccessHandle
	{
		private RandomAccessFile file;

		public RandomAccessHandle()
		{
		}

		public RandomAccessHandle(File path, String mode) throws FileNotFoundException
		{
			file = new RandomAccessFile(path, mode);
		}

		public String readLine() throws IOException
		{
			return file.readLine();
		}

		public void readFully(byte[] bytes) throws IOException
		{
			file.readFully(bytes);
		}

		public void write(byte[] bytes) throws IOException
		{
			file.write(bytes);
		}

		public void writeBytes(String text) throws IOException
		{
			file.writeBytes(text);
		}

		public long getFilePointer() throws IOException
		{
			return file.getFilePointer();
		}

		public long length() throws IOException
		{
			return file.length();
		}

		public void setLength(long length) throws IOException
		{
			file.setLength(length);
		}

		public void close() throws IOException
		{
			file.close();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Users, admin secrets, processes and the session helper
	// ---------------------------------------------------------------------------------------------

	/**
	 * The users of this system, login to display name (null when the system gives none): the
	 * accounts of /etc/passwd from uid 1000 on where the system has that file, and the current user.
	 */
	public static Map<String, String> getUserMap()
	{
		Map<String, String> users = new TreeMap<String, String>();
		File passwd = new File("/etc/passwd");
		if (passwd.isFile())
		{
			try
			{
				for (String line : Files.readAllLines(passwd.toPath()))
				{
					String[] fields = line.split(":", -1);
					if (fields.length < 5)
						continue;
					int uid;
					try
					{
						uid = Integer.parseInt(fields[2]);
					}
					catch (NumberFormatException e)
					{
						continue;
					}
					if (uid >= 1000 && uid < 65534)
					{
						String display = fields[4].split(",", -1)[0];
						users.put(fields[0], display.isEmpty() ? null : display);
					}
				}
			}
			catch (IOException e)
			{
				Logger.logException(e);
			}
		}
		if (!users.containsKey(getCurrentUser()))
			users.put(getCurrentUser(), null);
		return users;
	}

	private static Preferences adminNode()
	{
		return Environment.getPreferences().node(ADMIN_NODE);
	}

	/**
	 * Reads a value the service may have stored from its own process. The node is not made here
	 * while absent: a node this process makes first hides the service's, and is written back over
	 * it at exit. The JDK takes in another process's changes at the second sync.
	 */
	private static String readAdmin(String key, String def)
	{
		try
		{
			if (!Environment.getPreferences().nodeExists(ADMIN_NODE))
				return def;
			Preferences node = adminNode();
			node.sync();
			node.sync();
			return node.get(key, def);
		}
		catch (BackingStoreException e)
		{
			Logger.logException(e);
			return def;
		}
	}

	private static boolean store(String key, String value)
	{
		Preferences node = adminNode();
		node.put(key, value);
		return flush(node);
	}

	/**
	 * Stores the SHA-1 hex of the new admin password, read back by getTempDirectory; true when
	 * stored.
	 */
	public static boolean checkPasswordHash(String sha1Hex)
	{
		return store("passwordHash", sha1Hex);
	}

	/**
	 * Stores the secret question, read back by getAppName(); true when stored.
	 */
	public static boolean checkUser(String question)
	{
		return store("question", question);
	}

	/**
	 * Stores the SHA-1 hex of the answer to the secret question, read back by getUserAgent; true
	 * when stored.
	 */
	public static boolean checkHash(String sha1Hex)
	{
		return store("answerHash", sha1Hex);
	}

	/**
	 * Whether a browser runs (asked on macOS).
	 */
	public static boolean isMacAdmin()
	{
		return isBrowserRunning();
	}

	/**
	 * Whether a browser runs (asked on Windows).
	 */
	public static boolean isWindowsAdmin()
	{
		return isBrowserRunning();
	}

	/**
	 * The executable of a macOS application bundle: only the native helper reads it, so there is
	 * none and the caller falls back to the bundle's Info.plist.
	 */
	public static String getExecutableName(String path)
	{
		return null;
	}

	/**
	 * The id of a process of the given user whose command is the given path or ends with the
	 * given name; -1 when none runs.
	 */
	public static int findProcessId(String name, String path, String user)
	{
		return ProcessHandle.allProcesses().filter(p -> {
			ProcessHandle.Info info = p.info();
			String command = info.command().orElse(null);
			if (command == null || !(command.equals(path) || new File(command).getName().equals(name)))
				return false;
			String owner = info.user().orElse("");
			return user == null || owner.equals(user) || owner.endsWith("\\" + user);
		}).mapToInt(p -> (int) p.pid()).findFirst().orElse(-1);
	}

	/**
	 * Ends the process; true when it is gone.
	 */
	public static boolean killProcess(int pid)
	{
		Optional<ProcessHandle> process = ProcessHandle.of(pid);
		if (!process.isPresent() || !process.get().isAlive())
			return true;
		process.get().destroyForcibly();
		try
		{
			process.get().onExit().get(1, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			return false;
		}
		return !process.get().isAlive();
	}

	/**
	 * Shows the user a notice that an application was closed: the helper's notification centre
	 * exists on macOS only, so the notice goes to the log.
	 */
	public static void registerKillerEntry(String title, String body)
	{
		Logger.info(title + ": " + body);
	}

	/**
	 * What the session helper tells the service when it connects: the login of its user.
	 */
	public static String getConfiguration()
	{
		return getCurrentUser();
	}
}
