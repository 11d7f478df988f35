package as.you.b.c;

import static as.you.b.c.ConsoleTestKit.*;
import static org.junit.Assert.*;

import as.you.app.console.browser.BrowserWindow;
import as.you.app.gui.firstrun.FirstRunDialog;
import as.you.b.AdminWindow;
import as.you.b.ProductInfo;
import as.you.b.b.Feature;
import as.you.b.c.e.PasswordChecker;
import as.you.client.ui.panels.NGProfileFeature;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.notification.Notification;

import info.clearthought.layout.TableLayout;

import java.awt.Container;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The console against the running service, under a display: the first-run checks, the main window,
 * the password checks, each page (load, save, load again) and the menus. The steps build on each
 * other, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleTest
{
	private static AdminWindow console;

	@org.junit.Rule
	public org.junit.rules.TestWatcher log = new org.junit.rules.TestWatcher() {
		protected void starting(org.junit.runner.Description d) { System.out.println("START " + d.getMethodName()); prompts.clear(); }
		protected void failed(Throwable e, org.junit.runner.Description d) { System.out.println("FAILED " + d.getMethodName()); e.printStackTrace(System.out); }
	};

	@BeforeClass
	public static void service() throws Exception
	{
		startService();
	}

	/** The fourth check runs only once the service reached the probe host (here 127.0.0.1:80). */
	@Test
	public void a_firstRunChecks() throws Exception
	{
		FirstRunDialog.setFirstRun2(true);
		new Thread(FirstRunDialog::runFirstRunCheck).start();
		waitForAnswer(text("ExternConnectAllowed.1"));
		try (ServerSocket probe = new ServerSocket(80, 5, InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> {
				while (true)
					try (Socket s = probe.accept())
					{
					}
					catch (Exception e)
					{
						return;
					}
			}).start();
			boolean[] passed = new boolean[1];
			Thread run = new Thread(() -> passed[0] = FirstRunDialog.runFirstRunCheck());
			run.start();
			waitForAnswer(text("CheckPoint.5"));
			run.join(10000);
			assertTrue(passed[0]);
		}
	}

	@Test
	public void b_mainWindowShowsTheServiceStatus() throws Exception
	{
		Console.startConsole(ProductInfo.computeKey(), null);
		waitFor("the main window", 20, () -> window(BrowserWindow.class) != null);
		waitFor("protection on", 20, () -> label(window(BrowserWindow.class), "BrowserWindow.9") != null);
	}

	@Test
	public void c_passwordCheckOpensTheConsole() throws Exception
	{
		openConsole();
		waitForAnswer(text("NGSecurityWindow.title"));
		JTree tree = find(console, JTree.class, t -> true);
		assertEquals(8, tree.getRowCount());
	}

	/** Categories come as a serialized list in the notification; a reload shows the saved level. */
	@Test
	public void d_profilesPage() throws Exception
	{
		NGProfileFeature page = (NGProfileFeature) page("NGProfileFeature.description");
		waitFor("categories", 20, () -> box("Adult") != null && box("Adult").isShowing());
		JComboBox<?> modes = find(console, JComboBox.class,
				c -> c.isShowing() && c.getItemCount() > 0 && text("NGProfileFeature.nofilter").equals(c.getItemAt(0)));
		SwingUtilities.invokeAndWait(() -> modes.setSelectedItem(text("NGProfileFeature.dynamic")));
		if (!box("Adult").isSelected())
			click(box("Adult"));
		press(console, text("general.save"));
		waitForAnswer(text("general.save.settings.description"));
		click(box("Adult"));
		page.onNotification(0, new Notification("CPCategoriesDidChange", null, Collections.singletonMap("categories",
				ObjectWriter.toBytes(Arrays.asList("Adult", "Gambling", "Drugs")))));
		waitFor("three categories", 10, () -> box("Games") == null && box("Drugs") != null);
		page.onNotification(1, null);
		waitFor("the saved level", 10, () -> box("Games") != null && box("Adult").isSelected()
				&& text("NGProfileFeature.dynamic").equals(modes.getSelectedItem()));
	}

	@Test
	public void e_licencePageShowsTheRefusal() throws Exception
	{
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
	public void f_timePage() throws Exception
	{
		page("NGTimeFeature.description");
		waitFor("the settings", 10, () -> button(text("general.save")).isEnabled());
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
	public void g_listsPage() throws Exception
	{
		page("NGListFeature.description");
		JSplitPane split = find(console, JSplitPane.class, s -> s.isShowing());
		JTextArea blocked = findAll(split, JTextArea.class, a -> true).get(1);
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

	/** A page fetched through the filter shows in the history, and Clear empties it. */
	@Test
	public void h_historyPage() throws Exception
	{
		try (ServerSocket site = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> {
				try (Socket s = site.accept(); OutputStream out = s.getOutputStream())
				{
					s.getInputStream().read(new byte[4096]);
					out.write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>hello</body></html>".getBytes());
				}
				catch (Exception e)
				{
				}
			}).start();
			try (Socket proxy = new Socket("127.0.0.1", 4343); InputStream in = proxy.getInputStream())
			{
				proxy.getOutputStream().write(("GET http://127.0.0.1:" + site.getLocalPort()
						+ "/hello HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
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
	public void i_downloadsPage() throws Exception
	{
		Feature page = page("NGBlockDownFeature.description");
		JComponent grid = find(console, JComponent.class, c -> c.isShowing() && c.getLayout() instanceof TableLayout);
		// Nine groups of file types fill three rows of three.
		assertEquals(3, ((TableLayout) grid.getLayout()).getRow().length);
		waitFor("the settings", 10, () -> button(text("general.save")).isEnabled());
		click(box(text("NGBlockDownFeature.2")));
		click(box(text("ExtensionGroup.8")));
		press(console, text("general.save"));
		waitForAnswer(text("general.save.settings.description"));
		// A new page is what the console shows when opened again.
		Feature fresh = new as.you.client.ui.panels.BlockDownloadFeature();
		fresh.setWindow(page.getWindow());
		Container again = fresh.createPanel();
		waitFor("the saved settings", 10, () -> find(again, AbstractButton.class,
				b -> text("ExtensionGroup.8").equals(b.getText()) && b.isSelected()) != null);
	}

	/** Browsers off and on again: the main window follows; then the password and question are set. */
	@Test
	public void j_advancedPage() throws Exception
	{
		page("NGAdvancedFeature.description");
		click(box(text("NGAdvancedFeature.32")));
		waitForAnswer(text("NGAdvancedFeature.38"));
		waitFor("protection off", 10, () -> label(window(BrowserWindow.class), "BrowserWindow.12") != null);
		click(box(text("NGAdvancedFeature.31")));
		waitFor("protection on", 10, () -> label(window(BrowserWindow.class), "BrowserWindow.9") != null);

		List<JTextField> fields = findAll(console, JTextField.class, f -> f.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("secret2");
			fields.get(1).setText("secret2");
			fields.get(2).setText("Name of the first pet?");
			fields.get(3).setText("rex1");
		});
		List<AbstractButton> saves = findAll(console, AbstractButton.class,
				b -> b.isShowing() && text("general.save").equals(b.getText()));
		click(saves.get(0));
		waitForAnswer(text("NGAdvancedFeature.10"));
		click(saves.get(1));
		waitForAnswer(text("NGAdvancedFeature.19"));
	}

	/** A wrong password is refused; three wrong ones lead to the secret question. */
	@Test
	public void k_passwordAndQuestionChecks() throws Exception
	{
		press(console, text("general.close"));
		System.out.println("DBG hash " + as.you.like.AdminUtil.getTempDirectory() + " installed=" + as.you.wish.util.Environment.isInstalledBuild() + " user=" + as.you.wish.util.Environment.useUserPreferences() + " " + System.getProperty("java.util.prefs.systemRoot"));
		Collections.addAll(prompts, "wrong", "secret2");
		openConsole();
		waitForAnswer(text("NGSecurityManager.0"));

		press(console, text("general.close"));
		Collections.addAll(prompts, "wrong", "wrong", "wrong", "rex1");
		openConsole();
		waitForAnswer(text("NGQuestionWindow.title"));
		waitFor("the check", 10, () -> PasswordChecker.getInstance().isVerified());
	}

	/** With protection on the switch asks for a duration; the menus open About and report the uninstaller. */
	@Test
	public void l_switchAndMenus() throws Exception
	{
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

	private static void openConsole() throws Exception
	{
		press(window(BrowserWindow.class), text("menu.item.advanced.short"));
		waitFor("the console", 20, () -> window(AdminWindow.class) != null);
		console = window(AdminWindow.class);
	}

	/** Selects the page with that tree label; every show asks the page to load its data. */
	private static Feature page(String descriptionKey) throws Exception
	{
		JTree tree = find(console, JTree.class, t -> true);
		for (int i = 0; i < tree.getRowCount(); i++)
		{
			if (tree.getPathForRow(i).getLastPathComponent().toString().equals(text(descriptionKey)))
			{
				int row = i;
				SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(row));
				waitFor("navigation", 10, () -> console.isEnabled());
				return console.getModule(tree.getSelectionPath());
			}
		}
		throw new AssertionError("No page " + descriptionKey);
	}

	private static AbstractButton box(String label)
	{
		return find(console, AbstractButton.class, b -> b.isShowing() && label.equals(b.getText()));
	}

	private static AbstractButton button(String label)
	{
		return box(label);
	}

	private static void click(AbstractButton button) throws Exception
	{
		SwingUtilities.invokeAndWait(button::doClick);
	}

	private static JLabel label(Container root, String key)
	{
		return find(root, JLabel.class, l -> text(key).equals(l.getText()));
	}

	private static void menu(BrowserWindow main, String key) throws Exception
	{
		JMenuItem item = null;
		for (int m = 0; m < main.getJMenuBar().getMenuCount(); m++)
			for (java.awt.Component c : main.getJMenuBar().getMenu(m).getMenuComponents())
				if (c instanceof JMenuItem && text(key).equals(((JMenuItem) c).getText()))
					item = (JMenuItem) c;
		SwingUtilities.invokeLater(item::doClick);
	}
}
