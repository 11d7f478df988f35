package as.you.b.c;

import as.you.wish.b.MessageDialog;
import as.you.wish.localization.Strings;
import as.you.wish.util.Environment;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Shared by the console tests, which need a display (Xvfb in .ci/run): runs the home service in a
 * JVM of its own on 127.0.0.1 (the console ends its process when the connection closes, so the
 * service is stopped only once this JVM exits), with preference trees of this run, and answers the
 * console's dialogs.
 */
public class ConsoleTestKit
{
	/** Title and text of each dialog the watcher answered, in order. */
	public static final List<String> answered = Collections.synchronizedList(new ArrayList<String>());

	/** What the watcher types into the next prompts, in order; once empty it types "secret1". */
	public static final Queue<String> prompts = new ConcurrentLinkedQueue<String>();

	public static File home;

	private static Process service;

	/** When the watcher last answered each dialog; one still showing 2 s later is answered again. */
	private static final Map<Window, Long> clicked = new WeakHashMap<Window, Long>();

	/**
	 * Starts the service and waits for its admin port; the extra JVM options go to the service.
	 */
	public static void startService(String... jvmOptions) throws Exception
	{
		home = Files.createTempDirectory("console-test").toFile();
		String sys = "-Djava.util.prefs.systemRoot=" + new File(home, "sys");
		String user = "-Djava.util.prefs.userRoot=" + new File(home, "user");
		// The system tree is used only where its folder exists, else the JDK's own is.
		new File(home, "sys/.systemPrefs").mkdirs();
		System.setProperty("java.util.prefs.systemRoot", new File(home, "sys").getPath());
		System.setProperty("java.util.prefs.userRoot", new File(home, "user").getPath());
		// A service left by the previous test class may still be closing.
		waitFor("the admin port to be free", 30, () -> !isOpen(25680));
		// The service's connectivity probe host resolves to 127.0.0.1, and nothing else resolves.
		File hosts = new File(home, "hosts");
		Files.write(hosts.toPath(), "127.0.0.1 www.connectivity-probe.example\n".getBytes());
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add(sys);
		command.add(user);
		command.add("-Djdk.net.hosts.file=" + hosts);
		Collections.addAll(command, jvmOptions);
		File ready = new File(home, "ready");
		command.add("-Dconsole.test.ready=" + ready);
		Collections.addAll(command, "-cp", System.getProperty("java.class.path"), LicensedHomeService.class.getName(),
				"-l", new File(home, "service.log").getPath());
		service = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(home, "service.out")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> service.destroyForcibly()));
		waitFor("the service on 127.0.0.1:25680", 90, ready::exists);

		Locale.setDefault(Locale.ENGLISH);
		Strings.load("com.ralmelix.family.messages");
		// As NGLocalConsole and Console.launch do.
		Environment.setDebugEnabled(true);
		MessageDialog.TITLE_ERROR = text("MessageDialog.error");
		MessageDialog.TITLE_WARNING = text("MessageDialog.warn");
		MessageDialog.TITLE_INFO = text("MessageDialog.info");
		startWatcher();
	}

	public static boolean isOpen(int port)
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * Waits until a dialog whose title or text contains the given words has been answered.
	 */
	public static String waitForAnswer(String words) throws Exception
	{
		String[] found = new String[1];
		waitFor("a dialog with \"" + words + "\" (answered: " + answered + ")", 20, () -> {
			synchronized (answered)
			{
				for (String text : answered)
				{
					if (text.contains(words))
					{
						found[0] = text;
						answered.remove(text);
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Answers every modal dialog the console opens: types the next prompt answer into its first
	 * editable text field, if any, and presses its default button (OK, Yes, Try again, Continue).
	 */
	private static void startWatcher()
	{
		Thread watcher = new Thread(() -> {
			while (true)
			{
				try
				{
					Thread.sleep(150);
					SwingUtilities.invokeAndWait(ConsoleTestKit::answerDialogs);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, "dialog-watcher");
		watcher.setDaemon(true);
		watcher.start();
	}

	private static void answerDialogs()
	{
		clicked.values().removeIf(time -> time < System.currentTimeMillis() - 2000);
		for (Window window : Window.getWindows())
		{
			if (!(window instanceof JDialog) || !window.isShowing() || clicked.containsKey(window))
				continue;
			JDialog dialog = (JDialog) window;
			StringBuilder text = new StringBuilder(String.valueOf(dialog.getTitle()));
			for (JTextArea area : findAll(dialog, JTextArea.class, a -> true))
				text.append(" | ").append(area.getText());
			JTextField field = find(dialog, JTextField.class, f -> f.isEditable());
			JButton button = dialog.getRootPane().getDefaultButton();
			if (button == null)
				button = find(dialog, JButton.class, b -> b.getText() != null && !b.getText().isEmpty());
			if (button == null || !button.isEnabled())
				continue;
			if (field != null)
			{
				String answer = prompts.poll();
				field.setText(answer != null ? answer : "secret1");
			}
			answered.add(text.toString());
			clicked.put(dialog, System.currentTimeMillis());
			// Later, so that a dialog the click opens does not hold up this pass.
			SwingUtilities.invokeLater(button::doClick);
		}
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
	{
		List<T> all = findAll(root, type, test);
		return all.isEmpty() ? null : all.get(0);
	}

	public static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c) && test.test(type.cast(c)))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(findAll((Container) c, type, test));
		}
		return found;
	}

	/** The showing window of that class, or null. */
	public static <T extends Window> T window(Class<T> type)
	{
		for (Window window : Window.getWindows())
		{
			if (type.isInstance(window) && window.isShowing())
				return type.cast(window);
		}
		return null;
	}

	/** Presses the showing button with that text in the container, on the event thread. */
	public static void press(Container root, String text) throws Exception
	{
		AbstractButton button = find(root, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText()));
		if (button == null)
			throw new AssertionError("No button \"" + text + "\"");
		SwingUtilities.invokeAndWait(button::doClick);
	}

	public static String text(String key)
	{
		return Strings.getLocalized(key);
	}

	/** Saves a picture of the screen in the run's folder, for a look after a failure. */
	public static void shot(String name) throws Exception
	{
		java.awt.Rectangle screen = new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
		javax.imageio.ImageIO.write(new java.awt.Robot().createScreenCapture(screen), "png", new File(home, name + ".png"));
	}
}
