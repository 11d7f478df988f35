package as.you.b.c;

import app.home.HomeMain;
import as.you.app.license.LicenseManager;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;

import java.io.File;

/**
 * The home service of the console tests, with the licence status held valid by this test code: the
 * serial checker stand-in refuses every licence, while the profile page (its categories) and the
 * protection switch need a valid status. A check that stores another status is undone at once; the
 * licence page still gets the refusal, which the service sends in its replies.
 */
public class LicensedHomeService implements NotificationCenter.Listener
{
	private static final LicensedHomeService KEEPER = new LicensedHomeService();

	public static void main(String[] args) throws Exception
	{
		// Valid from the start on, as with a valid licence: the service starts its licensed parts.
		NotificationCenter.getInstance().addObserver(KEEPER, 0, LicenseManager.STATUS_CHANGED_EVENT, null);
		LicenseManager.setStatus(LicenseManager.STATUS_VALID);
		new Thread(() -> System.exit(new HomeMain().start(args))).start();
		while (!ConsoleTestKit.isOpen(25680))
			Thread.sleep(100);
		new File(System.getProperty("console.test.ready")).createNewFile();
	}

	public void onNotification(int priority, Notification notification)
	{
		if (LicenseManager.getStatus() != LicenseManager.STATUS_VALID)
			LicenseManager.setStatus(LicenseManager.STATUS_VALID);
	}
}
