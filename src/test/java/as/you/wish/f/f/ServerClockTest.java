package as.you.wish.f.f;

import as.you.wish.util.SharedTimer;
import as.you.wish.young.DateConfig;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import standin.VendorServers;

import java.io.File;
import java.net.URL;
import java.util.Calendar;

import static org.junit.Assert.*;

public class ServerClockTest {

	/** The service calendar takes the date server's date each time it refreshes (every 200 calls). */
	@Test
	public void calendarFollowsTheDateServer() throws Exception {
		Calendar serverDate = Calendar.getInstance();
		serverDate.set(2031, Calendar.FEBRUARY, 3);
		HttpServer server = VendorServers.start(0, new File("."), serverDate);
		URL previous = DateConfig.dateUrl;
		try {
			DateConfig.dateUrl = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/date/getServerDate.php?timezone=+0200");
			Calendar calendar = SharedTimer.getCalendar();
			for (int i = 0; i < 201 && calendar.get(Calendar.YEAR) != 2031; i++)
				calendar = SharedTimer.getCalendar();

			assertEquals(2031, calendar.get(Calendar.YEAR));
			assertEquals(Calendar.FEBRUARY, calendar.get(Calendar.MONTH));
			assertEquals(3, calendar.get(Calendar.DAY_OF_MONTH));
		} finally {
			DateConfig.dateUrl = previous;
			server.stop(0);
		}
	}
}
