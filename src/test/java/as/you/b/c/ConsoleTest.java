package as.you.b.c;

import static as.you.b.c.ConsoleTestKit.*;
import static org.junit.Assert.*;

import as.you.app.gui.firstrun.FirstRunDialog;
import as.you.b.ProductInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleTest
{
	@BeforeClass
	public static void service() throws Exception
	{
		startService();
	}

	@Test
	public void a_firstRun() throws Exception
	{
		FirstRunDialog.setFirstRun2(true);
		new Thread(FirstRunDialog::runFirstRunCheck).start();
		System.out.println(waitForAnswer(text("ExternConnectAllowed.1")));
		try (ServerSocket probe = new ServerSocket(80, 5, InetAddress.getLoopbackAddress()))
		{
			Thread accept = new Thread(() -> {
				try
				{
					while (true)
						try (Socket s = probe.accept())
						{
						}
				}
				catch (Exception e)
				{
				}
			});
			accept.start();
			boolean[] result = new boolean[1];
			Thread run = new Thread(() -> result[0] = FirstRunDialog.runFirstRunCheck());
			run.start();
			System.out.println(waitForAnswer(text("CheckPoint.5")));
			run.join(10000);
			System.out.println("result " + result[0]);
		}
	}

	@Test
	public void b_mainWindow() throws Exception
	{
		Console.startConsole(ProductInfo.computeKey(), null);
		Thread.sleep(8000);
		System.out.println(answered);
		shot("main");
	}

	@Test
	public void c_pages() throws Exception
	{
		press(window(as.you.app.console.browser.BrowserWindow.class), "Advanced...");
		waitFor("console window", 20, () -> window(as.you.b.AdminWindow.class) != null);
		as.you.b.AdminWindow w = window(as.you.b.AdminWindow.class);
		javax.swing.JTree tree = find(w.getContentPane() instanceof java.awt.Container ? (java.awt.Container) w.getContentPane() : null, javax.swing.JTree.class, t -> true);
		for (int i : new int[] {0, 1, 2, 3, 4, 6, 7, 5})
		{
			final int row = i;
			javax.swing.SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(row));
			Thread.sleep(2500);
			shot("page" + i);
		}
		System.out.println(answered);
		java.lang.reflect.Field f = Console.class.getDeclaredField("application"); f.setAccessible(true);
		ConsoleApplication app = (ConsoleApplication) f.get(null);
		app.sendRequest(new as.you.wish.admin.AdminMessage(4, 0, 0, null), new as.you.wish.admin.TransactionChannel.ResponseHandler() {
			public void onResponse(as.you.wish.admin.TransactionChannel c, as.you.wish.admin.AdminMessage m) {
				System.out.println("DBG " + m + " " + m.getReturnCode() + " " + m.getArgument());
				try { System.out.println("DBG obj " + as.you.wish.net.serial.ObjectReader.readObject(m.getPayload())); } catch (Throwable e) { e.printStackTrace(System.out); }
			}
			public void onEventResponse(as.you.wish.admin.TransactionChannel c, int a, int b, as.you.wish.i.b.ErrorInfo e) { System.out.println("DBG err " + a + " " + b + " " + e); }
		});
		Thread.sleep(2000);
		javax.swing.SwingUtilities.invokeAndWait(() -> window(as.you.app.console.browser.BrowserWindow.class).toFront());
		shot("browser");
	}
}
