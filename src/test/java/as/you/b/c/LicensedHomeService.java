package as.you.b.c;

import app.home.HomeMain;
import as.you.app.license.LicenseManager;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The home service of the console tests, with the licence status held valid from the start by this
 * test code: the serial checker stand-in refuses every licence, while the profile page (its
 * categories), the application killer and the protection switch need a valid status. A check that
 * stores another status is undone at once; the licence page still gets the refusal the service
 * sends in its replies.
 */
public class LicensedHomeService implements NotificationCenter.Listener {
	private static final LicensedHomeService KEEPER = new LicensedHomeService();

	public static void main(String[] args) throws Exception {
		NotificationCenter.getInstance().addObserver(KEEPER, 0, LicenseManager.STATUS_CHANGED_EVENT, null);
		LicenseManager.setStatus(LicenseManager.STATUS_VALID);
		new Thread(() -> System.exit(new HomeMain().start(args))).start();
		while (!isOpen(25680))
			Thread.sleep(100);
		new File(System.getProperty("console.test.ready")).createNewFile();
	}

	static boolean isOpen(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void onNotification(int priority, Notification notification) {
		if (LicenseManager.getStatus() != LicenseManager.STATUS_VALID)
			LicenseManager.setStatus(LicenseManager.STATUS_VALID);
	}
}
