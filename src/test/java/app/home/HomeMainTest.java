package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import as.you.wish.util.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.Test;

/**
 * The service as a user starts it: HomeMain in its own JVM, on the proxy port 4343. With the licence
 * invalid it relays pages unfiltered; the preference "service" set to "2" stops it.
 */
public class HomeMainTest {

	private static final String PAGE = "<html><body>hello through the proxy</body></html>";

	/** Port 25680 is fixed; connections another program closed on it may hold it for a minute. */
	private static void waitUntilAdminPortIsFree() throws Exception {
		long until = System.currentTimeMillis() + 90000;
		while (true) {
			try (ServerSocket admin = new ServerSocket()) {
				admin.setReuseAddress(true);
				admin.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 25680));
				return;
			} catch (java.net.BindException busy) {
				if (System.currentTimeMillis() > until)
					throw busy;
				Thread.sleep(1000);
			}
		}
	}

	@Test
	public void serviceStartsRelaysUnfilteredAndStopsOnServicePreference() throws Exception {
		HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		origin.createContext("/", exchange -> {
			byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		origin.start();
		int port = 4343;
		waitUntilAdminPortIsFree();
		File log = File.createTempFile("homemain", ".log");
		// syncInterval: the service reads the preference written by this JVM within a second
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DDEBUG=3",
				"-Djava.util.prefs.syncInterval=1", "-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "-cp", System.getProperty("java.class.path"),
				"app.home.HomeMain", "-r")
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			long until = System.currentTimeMillis() + 30000;
			while (!Files.readString(log.toPath()).contains("Accepting requests") && service.isAlive()
					&& System.currentTimeMillis() < until) {
				Thread.sleep(200);
			}
			String started = Files.readString(log.toPath());
			assertTrue(started, started.contains("Starting administration of 127.0.0.1:25680"));
			assertTrue(started, started.contains("Started proxy on port " + port));

			String authority = "127.0.0.1:" + origin.getAddress().getPort();
			try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
				client.getOutputStream().write(("GET http://" + authority + "/ HTTP/1.0\r\nHost: " + authority
						+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				String reply = new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
				assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith(PAGE));
			}

			Preferences node = Environment.getPreferences().node("com/ralmelix/livemark");
			node.put("service", "2");
			node.flush();
			assertTrue("still running", service.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, service.exitValue());
			String stopped = Files.readString(log.toPath());
			assertTrue(stopped, stopped.contains("Shutting down proxy"));
		} finally {
			service.destroy();
			service.waitFor(10, TimeUnit.SECONDS);
			origin.stop(0);
			log.delete();
		}
	}

	@Test
	public void serviceExitsWithOneWhenItCannotBindTheAdminPort() throws Exception {
		waitUntilAdminPortIsFree();
		try (ServerSocket taken = new ServerSocket(25680, 1, InetAddress.getLoopbackAddress())) {
			Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot"),
					"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "-cp", System.getProperty("java.class.path"),
					"app.home.HomeMain")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			try {
				assertTrue("still running", service.waitFor(30, TimeUnit.SECONDS));
				assertEquals(1, service.exitValue());
			} finally {
				service.destroy();
			}
		}
	}
}
