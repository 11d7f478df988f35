package as.you.b.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import as.you.app.console.browser.BrowserWindow;
import as.you.app.gui.firstrun.FirstRunDialog;
import as.you.b.AdminWindow;
import as.you.b.ProductInfo;
import as.you.b.b.Feature;
import as.you.b.c.e.PasswordChecker;
import as.you.client.ui.panels.BlockDownloadFeature;
import as.you.client.ui.panels.KillerFeaturePanel;
import as.you.client.ui.panels.NGProfileFeature;
import as.you.wish.admin.AdminMessage;
import as.you.wish.b.MessageDialog;
import as.you.wish.localization.Strings;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.notification.Notification;
import as.you.wish.util.Environment;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runners.MethodSorters;

/**
 * The console against the home service running in a JVM of its own on 127.0.0.1 (the console ends
 * its process when its connection closes, so the service is stopped only when this JVM exits),
 * under a display (Xvfb in .ci/run): the first-run checks, the main window, the password checks,
 * each page (load, save, load again) and the menus. The steps build on each other and run in name
 * order. A watcher thread answers the console's dialogs and keeps their texts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleTest {
	/** Title and texts of each dialog answered, in order. */
	private static final List<String> answered = Collections.synchronizedList(new ArrayList<String>());
	/** What the watcher types into the next prompts, in order; once empty it types "secret1". */
	private static final Queue<String> prompts = new ConcurrentLinkedQueue<String>();
	/** When each dialog was answered; one still showing 2 s later is answered again. */
	private static final Map<Window, Long> clicked = new WeakHashMap<Window, Long>();
	private static File home;
	private static AdminWindow console;

	/** Each step starts with no answers queued; a failed one leaves a picture of the screen. */
	@Rule
	public TestWatcher steps = new TestWatcher() {
		protected void starting(Description step) {
			prompts.clear();
		}

		protected void failed(Throwable e, Description step) {
			try {
				Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
				ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(home, step.getMethodName() + ".png"));
			} catch (Exception ignored) {
			}
		}
	};

	/**
	 * The service gets this run's preference trees (a system tree is used only where its folder
	 * exists) and a hosts file: its connectivity probe host is 127.0.0.1, nothing else resolves.
	 */
	@BeforeClass
	public static void service() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		home = Files.createTempDirectory("console-test").toFile();
		File sys = new File(home, "sys"), user = new File(home, "user"), hosts = new File(home, "hosts"), ready = new File(home, "ready");
		new File(sys, ".systemPrefs").mkdirs();
		System.setProperty("java.util.prefs.systemRoot", sys.getPath());
		System.setProperty("java.util.prefs.userRoot", user.getPath());
		Files.write(hosts.toPath(), "127.0.0.1 www.connectivity-probe.example\n".getBytes());
		waitFor("the admin port to be free", 30, () -> !LicensedHomeService.isOpen(25680));
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.util.prefs.systemRoot=" + sys,
				"-Djava.util.prefs.userRoot=" + user, "-Djdk.net.hosts.file=" + hosts, "-Dconsole.test.ready=" + ready,
				"-cp", System.getProperty("java.class.path"), LicensedHomeService.class.getName(), "-l", home + "/service.log")
				.redirectErrorStream(true).redirectOutput(new File(home, "service.out")).start();
		// The service's shutdown hook never ends, so it is killed.
		Runtime.getRuntime().addShutdownHook(new Thread(service::destroyForcibly));
		waitFor("the service (see " + home + ")", 90, () -> ready.exists() || !service.isAlive());
		assertTrue("the service ended, see " + home, service.isAlive());

		// As NGLocalConsole and Console.launch do.
		Locale.setDefault(Locale.ENGLISH);
		Strings.load("com.ralmelix.family.messages");
		Environment.setDebugEnabled(true);
		MessageDialog.TITLE_ERROR = text("MessageDialog.error");
		MessageDialog.TITLE_WARNING = text("MessageDialog.warn");
		MessageDialog.TITLE_INFO = text("MessageDialog.info");
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(150);
					SwingUtilities.invokeAndWait(ConsoleTest::answerDialogs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	/** The fourth check runs only once the service reached the probe host (here 127.0.0.1:80). */
	@Test
	public void a_firstRunChecks() throws Exception {
		FirstRunDialog.setFirstRun(true);
		new Thread(FirstRunDialog::runFirstRunCheck).start();
		waitForAnswer(text("ExternConnectAllowed.1"));
		try (ServerSocket probe = new ServerSocket(80, 5, InetAddress.getLoopbackAddress())) {
			serve(probe, null);
			boolean[] passed = new boolean[1];
			Thread run = new Thread(() -> passed[0] = FirstRunDialog.runFirstRunCheck());
			run.start();
			waitForAnswer(text("CheckPoint.5"));
			run.join(10000);
			assertTrue(passed[0]);
		}
	}

	@Test
	public void b_mainWindowShowsTheServiceStatus() throws Exception {
		Console.startConsole(ProductInfo.computeKey(), null);
		waitFor("protection on", 20, () -> label("BrowserWindow.9") != null);
	}

	@Test
	public void c_passwordCheckOpensTheConsole() throws Exception {
		openConsole();
		waitForAnswer(text("NGSecurityWindow.title"));
		assertEquals(8, find(console, JTree.class, t -> true).getRowCount());
	}

	/** Categories come as a serialized list in the notification; a reload shows the saved level. */
	@Test
	public void d_profilesPage() throws Exception {
		NGProfileFeature page = (NGProfileFeature) page("NGProfileFeature.description");
		waitFor("categories", 20, () -> hasBox("Adult"));
		// The profiles may be sent again once more after the page is shown.
		Thread.sleep(1000);
		settle();
		JComboBox<?> modes = find(console, JComboBox.class,
				c -> c.isShowing() && c.getItemCount() > 0 && text("NGProfileFeature.nofilter").equals(c.getItemAt(0)));
		SwingUtilities.invokeAndWait(() -> modes.setSelectedItem(text("NGProfileFeature.dynamic")));
		if (!box("Adult").isSelected())
			click(box("Adult"));
		press(console, text("general.save"));
		waitForAnswer(text("general.save.settings.description"));
		click(box("Adult"));
		page.onNotification(0, new Notification("CategoriesDidChange", null, Collections.singletonMap("categories",
				ObjectWriter.toBytes(Arrays.asList("Adult", "Gambling", "Drugs")))));
		waitFor("three categories", 10, () -> !hasBox("Games") && hasBox("Drugs"));
		page.onNotification(1, null);
		waitFor("the saved level", 10, () -> hasBox("Games") && box("Adult").isSelected()
				&& text("NGProfileFeature.dynamic").equals(modes.getSelectedItem()));
	}

	/** A flag reply rebuilds the mode list; the profile shown keeps its mode. */
	@Test
	public void da_flagReplyKeepsTheMode() throws Exception {
		NGProfileFeature page = (NGProfileFeature) page("NGProfileFeature.description");
		JComboBox<?> modes = find(console, JComboBox.class,
				c -> c.isShowing() && c.getItemCount() > 0 && text("NGProfileFeature.nofilter").equals(c.getItemAt(0)));
		SwingUtilities.invokeAndWait(() -> {
			page.onResponse(null, new AdminMessage(3, 11, 1, null));
			page.onResponse(null, new AdminMessage(3, 11, 0, null));
		});
		assertEquals(text("NGProfileFeature.dynamic"), modes.getSelectedItem());
	}

	@Test
	public void e_licencePageShowsTheRefusal() throws Exception {
		page("NGSerialFeature.description");
		List<JTextField> fields = findAll(console, JTextField.class, f -> f.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("ABCD-EFGH-JKMN-PQRS-TUVW");
			fields.get(1).setText("parent@example.org");
		});
		press(console, text("NGRemoteSerial.19"));
		waitForAnswer(text("NGRemoteSerial.26"));
	}

	@Test
	public void f_timePage() throws Exception {
		page("NGTimeFeature.description");
		settle();
		JTable grid = find(console, JTable.class, t -> t.isShowing());
		JSpinner monday = find(console, JSpinner.class, s -> s.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			grid.getModel().setValueAt(false, 1, 2);
			monday.setValue(90);
		});
		press(console, text("general.save"));
		waitForAnswer(text("general.save.settings.description"));
		SwingUtilities.invokeAndWait(() -> monday.setValue(0));
		page("NGListFeature.description");
		page("NGTimeFeature.description");
		waitFor("the saved day", 10, () -> Integer.valueOf(90).equals(monday.getValue())
				&& Boolean.FALSE.equals(grid.getModel().getValueAt(1, 2)));
	}

	@Test
	public void g_listsPage() throws Exception {
		page("NGListFeature.description");
		JTextArea blocked = findAll(find(console, JSplitPane.class, s -> s.isShowing()), JTextArea.class, a -> true).get(1);
		if (!box(text("NGListFeature.6")).isSelected())
			click(box(text("NGListFeature.6")));
		SwingUtilities.invokeAndWait(() -> blocked.setText("blocked.example\n"));
		press(console, text("general.save"));
		waitForAnswer(text("NGListFeature.1"));
		SwingUtilities.invokeAndWait(() -> blocked.setText(""));
		page("NGTimeFeature.description");
		page("NGListFeature.description");
		waitFor("the saved list", 10, () -> blocked.getText().contains("blocked.example"));
	}

	/** Only a leading "www." is cut from a host: one inside the name stays. */
	@Test
	public void ga_listsPageKeepsWwwInsideAName() throws Exception {
		page("NGListFeature.description");
		JTextArea blocked = findAll(find(console, JSplitPane.class, s -> s.isShowing()), JTextArea.class, a -> true).get(1);
		SwingUtilities.invokeAndWait(() -> blocked.setText("www.blocked.example\nawww-site.example\n"));
		press(console, text("general.save"));
		waitForAnswer(text("NGListFeature.1"));
		assertEquals("blocked.example\nawww-site.example\n", blocked.getText());
	}

	/** A page fetched through the filter shows in the history, and Clear empties it. */
	@Test
	public void h_historyPage() throws Exception {
		try (ServerSocket site = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			serve(site, "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>hello</body></html>");
			String address = "127.0.0.1:" + site.getLocalPort();
			try (Socket proxy = new Socket("127.0.0.1", 4343); InputStream in = proxy.getInputStream()) {
				proxy.getOutputStream().write(("GET http://" + address + "/hello HTTP/1.0\r\nHost: " + address + "\r\n\r\n").getBytes());
				while (in.read() != -1)
					;
			}
		}
		page("NGDisplayFeature.description");
		JTable table = find(console, JTable.class, t -> t.isShowing());
		waitFor("the visited page", 10, () -> {
			press(console, text("NGDisplayFeature.11"));
			Thread.sleep(500);
			return table.getRowCount() > 0 && String.valueOf(table.getValueAt(0, 1)).contains("/hello");
		});
		press(console, text("NGDisplayFeature.6"));
		waitForAnswer(text("NGDisplayFeature.10"));
		waitFor("an empty history", 10, () -> table.getRowCount() == 0);
	}

	@Test
	public void i_downloadsPage() throws Exception {
		Feature page = page("NGBlockDownFeature.description");
		JComponent grid = find(console, JComponent.class, c -> c.isShowing() && c.getLayout() instanceof TableLayout);
		// Nine groups of file types fill three rows of three.
		assertEquals(3, ((TableLayout) grid.getLayout()).getRow().length);
		settle();
		click(box(text("NGBlockDownFeature.2")));
		click(box(text("ExtensionGroup.8")));
		press(console, text("general.save"));
		waitForAnswer(text("general.save.settings.description"));
		assertSavedAfterReopening(new BlockDownloadFeature(), page, "ExtensionGroup.8");
	}

	@Test
	public void j_applicationsPage() throws Exception {
		Feature page = page("NGKillerFeature.description");
		waitFor("the settings", 10, () -> find(console, JComboBox.class, c -> c.isShowing() && c.getSelectedItem() != null) != null);
		settle();
		click(box(text("NGKillerFeature.4")));
		press(console, text("general.save"));
		waitForAnswer(text("general.save.settings.description"));
		assertSavedAfterReopening(new KillerFeaturePanel(), page, "NGKillerFeature.4");
	}

	/** Browsers off and on again: the main window follows; then the password and question are set. */
	@Test
	public void k_advancedPage() throws Exception {
		page("NGAdvancedFeature.description");
		click(box(text("NGAdvancedFeature.32")));
		waitForAnswer(text("NGAdvancedFeature.38"));
		waitFor("protection off", 10, () -> label("BrowserWindow.12") != null);
		click(box(text("NGAdvancedFeature.31")));
		waitFor("protection on", 10, () -> label("BrowserWindow.9") != null);

		List<JTextField> fields = findAll(console, JTextField.class, f -> f.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("secret2");
			fields.get(1).setText("secret2");
			fields.get(2).setText("Name of the first pet?");
			fields.get(3).setText("rex1");
		});
		List<AbstractButton> saves = findAll(console, AbstractButton.class, b -> b.isShowing() && text("general.save").equals(b.getText()));
		click(saves.get(0));
		waitForAnswer(text("NGAdvancedFeature.10"));
		click(saves.get(1));
		waitForAnswer(text("NGAdvancedFeature.19"));
	}

	/** A wrong password is refused; three wrong ones lead to the secret question. */
	@Test
	public void l_passwordAndQuestionChecks() throws Exception {
		press(console, text("general.close"));
		Collections.addAll(prompts, "wrong", "secret2");
		openConsole();
		waitForAnswer(text("NGSecurityManager.0"));

		press(console, text("general.close"));
		Collections.addAll(prompts, "wrong", "wrong", "wrong", "rex1");
		openConsole();
		waitForAnswer(text("NGQuestionWindow.title"));
		waitFor("the check", 10, () -> PasswordChecker.getInstance().isVerified());
	}

	/** With protection on the switch asks for a duration; each menu item but Quit does its action. */
	@Test
	public void m_switchAndMenus() throws Exception {
		BrowserWindow main = window(BrowserWindow.class);
		prompts.add("2");
		press(main, text("BrowserWindow.8"));
		waitForAnswer(text("BrowserController.10"));
		menu(main, "menu.item.about");
		waitForAnswer(text("BrowserWindow.14"));
		menu(main, "menu.item.uninstall");
		waitForAnswer("uninst.exe does not exist");
		press(console, text("general.close"));
		prompts.add("secret2");
		menu(main, "menu.item.advanced");
		waitFor("the console", 20, () -> console.isShowing());
	}

	/** A new page is what the console shows when opened again: its box shows the saved value. */
	private static void assertSavedAfterReopening(Feature fresh, Feature page, String boxKey) throws Exception {
		fresh.setWindow(page.getWindow());
		Container again = fresh.createPanel();
		waitFor("the saved settings", 10, () -> find(again, AbstractButton.class,
				b -> text(boxKey).equals(b.getText()) && b.isSelected()) != null);
	}

	private static void openConsole() throws Exception {
		press(window(BrowserWindow.class), text("menu.item.advanced.short"));
		waitFor("the console", 20, () -> window(AdminWindow.class) != null);
		console = window(AdminWindow.class);
	}

	/** Selects the page with that tree label; every show asks the page to load its data. */
	private static Feature page(String descriptionKey) throws Exception {
		JTree tree = find(console, JTree.class, t -> true);
		for (int i = 0; i < tree.getRowCount(); i++) {
			if (tree.getPathForRow(i).getLastPathComponent().toString().equals(text(descriptionKey))) {
				int row = i;
				SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(row));
				waitFor("the page", 10, () -> console.isEnabled() && find(console, JButton.class,
						b -> b.isShowing() && text("general.save").equals(b.getText()) && !b.isEnabled()) == null);
				return console.getModule(tree.getSelectionPath());
			}
		}
		throw new AssertionError("No page " + descriptionKey);
	}

	/** Answers each dialog: types the next prompt answer into its text field, if any, and presses its default button. */
	private static void answerDialogs() {
		clicked.values().removeIf(time -> time < System.currentTimeMillis() - 2000);
		for (Window window : Window.getWindows()) {
			if (!(window instanceof JDialog) || !window.isShowing() || clicked.containsKey(window))
				continue;
			JDialog dialog = (JDialog) window;
			StringBuilder texts = new StringBuilder(String.valueOf(dialog.getTitle()));
			for (JTextArea area : findAll(dialog, JTextArea.class, a -> true))
				texts.append(" | ").append(area.getText());
			JButton button = dialog.getRootPane().getDefaultButton();
			if (button == null)
				button = find(dialog, JButton.class, b -> b.getText() != null && !b.getText().isEmpty());
			if (button == null || !button.isEnabled())
				continue;
			JTextField field = find(dialog, JTextField.class, f -> f.isEditable());
			if (field != null) {
				String answer = prompts.poll();
				field.setText(answer != null ? answer : "secret1");
			}
			answered.add(texts.toString());
			clicked.put(dialog, System.currentTimeMillis());
			// Later, so that a dialog the click opens does not hold up this pass.
			SwingUtilities.invokeLater(button::doClick);
		}
	}

	private static void waitForAnswer(String words) throws Exception {
		waitFor("a dialog with \"" + words + "\" (answered: " + answered + ")", 20, () -> {
			synchronized (answered) {
				return answered.removeIf(text -> text.contains(words));
			}
		});
	}

	private static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** Answers each connection with the reply, or closes it at once. */
	private static void serve(ServerSocket server, String reply) {
		new Thread(() -> {
			while (true)
				try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
					if (reply != null) {
						s.getInputStream().read(new byte[4096]);
						out.write(reply.getBytes());
					}
				} catch (Exception e) {
					return;
				}
		}).start();
	}

	/** Lets the updates a page queued on the event thread run. */
	private static void settle() throws Exception {
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {
			});
	}

	private static void press(Container root, String label) throws Exception {
		AbstractButton button = find(root, AbstractButton.class, b -> b.isShowing() && label.equals(b.getText()));
		if (button == null)
			throw new AssertionError("No button \"" + label + "\"");
		click(button);
	}

	private static void click(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
	}

	private static void menu(BrowserWindow main, String key) {
		for (int m = 0; m < main.getJMenuBar().getMenuCount(); m++)
			for (Component item : main.getJMenuBar().getMenu(m).getMenuComponents())
				if (item instanceof JMenuItem && text(key).equals(((JMenuItem) item).getText()))
					SwingUtilities.invokeLater(((JMenuItem) item)::doClick);
	}

	/** The showing button with that label; a page that is rebuilding its boxes gets a moment. */
	private static AbstractButton box(String label) throws Exception {
		AbstractButton[] box = new AbstractButton[1];
		waitFor("the box " + label, 10, () -> (box[0] = find(console, AbstractButton.class,
				b -> b.isShowing() && label.equals(b.getText()))) != null);
		return box[0];
	}

	private static boolean hasBox(String label) {
		return find(console, AbstractButton.class, b -> b.isShowing() && label.equals(b.getText())) != null;
	}

	private static JLabel label(String key) {
		BrowserWindow main = window(BrowserWindow.class);
		return main == null ? null : find(main, JLabel.class, l -> text(key).equals(l.getText()));
	}

	private static <T extends Window> T window(Class<T> type) {
		for (Window window : Window.getWindows())
			if (type.isInstance(window) && window.isShowing())
				return type.cast(window);
		return null;
	}

	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<T> all = findAll(root, type, test);
		return all.isEmpty() ? null : all.get(0);
	}

	private static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(findAll((Container) c, type, test));
		}
		return found;
	}

	private static String text(String key) {
		return Strings.getLocalized(key);
	}
}
