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
}
