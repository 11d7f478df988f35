package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for the maker's servers, which cannot be had: one small HTTP server on 127.0.0.1 with
 * <ul>
 * <li>the licence server, under {@code /licence/}: refuses every request (HTTP 403), so licence
 * renewal and the check-in never get a licence;</li>
 * <li>the date server, under {@code /date/}: answers the current date (or the one given with
 * {@code --date}) as "year:month:day", month counted from 1, the form ServerClock reads;</li>
 * <li>the update server, every other path: the files of a folder, e.g. the update descriptor
 * {@code update.plist}, an archive and its signature.</li>
 * </ul>
 * Start (only the JDK is needed): {@code java stubs/java/standin/VendorServers.java [--port 8780]
 * [--updates stubs/update-server] [--date 2030-01-31]}.
 * <p>
 * Publish an update: {@code java stubs/java/standin/VendorServers.java publish ARCHIVE.zip VERSION
 * [critical] [--port 8780]} signs the archive (SHA1withDSA, hex in ARCHIVE.zip.sig) with the
 * stand-in key, whose public half is app.update.PublicKeyData, and writes {@code update.plist}
 * beside it; VERSION is "major.minor.patch" or a number. The service reaches these servers with
 * {@code -u http://127.0.0.1:8780/} (updates) and {@code -m http://127.0.0.1:8780/licence/collect.php}
 * (check-in).
 */
public class VendorServers {

	/** Default port. */
	public static final int PORT = 8780;

	/** PKCS#8 encoding of the stand-in update-signing key (DSA), made for these stand-ins only. */
	private static final String SIGNING_KEY =
		"3082014b0201003082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c" +
		"2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b55" +
		"6cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6" +
		"150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c702150097" +
		"60508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b979" +
		"94afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7" +
		"cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcc" +
		"a4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a04160214492c6fd1aa" +
		"cd4359d8ef8f29daf4936d452131a9";

	/**
	 * Starts the servers on 127.0.0.1.
	 *
	 * @param port the port, 0 for any free one
	 * @param updates the folder the update server serves
	 * @param date the date the date server answers, null for today
	 */
	public static HttpServer start(int port, final File updates, final Calendar date) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/licence/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			log(exchange, 403);
			reply(exchange, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/date/", exchange -> {
			Calendar now = date != null ? date : Calendar.getInstance();
			String text = now.get(Calendar.YEAR) + ":" + (now.get(Calendar.MONTH) + 1) + ":" + now.get(Calendar.DAY_OF_MONTH);
			log(exchange, 200);
			reply(exchange, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/", exchange -> {
			File file = new File(updates, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean inside = file.getPath().startsWith(updates.getCanonicalPath() + File.separator);
			if (!inside || !file.isFile()) {
				log(exchange, 404);
				reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			log(exchange, 200);
			String type = file.getName().endsWith(".plist") ? "text/xml" : "application/octet-stream";
			reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
		});
		server.start();
		return server;
	}

	/**
	 * Signs the archive with the stand-in key and writes ARCHIVE.sig (hex) beside it.
	 *
	 * @return the signature in hex
	 */
	public static String sign(File archive) throws Exception {
		PrivateKey key = KeyFactory.getInstance("DSA").generatePrivate(new PKCS8EncodedKeySpec(fromHex(SIGNING_KEY)));
		Signature signature = Signature.getInstance("SHA1withDSA");
		signature.initSign(key);
		signature.update(Files.readAllBytes(archive.toPath()));
		String hex = toHex(signature.sign());
		Files.write(new File(archive.getPath() + ".sig").toPath(), hex.getBytes(StandardCharsets.US_ASCII));
		return hex;
	}

	/**
	 * Signs the archive and writes the update descriptor update.plist in its folder, offering the
	 * archive as the newest minor (or critical) version.
	 */
	public static File publish(File archive, int version, boolean critical, int port) throws Exception {
		String signature = sign(archive);
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
				+ "\t<key>" + (critical ? "lastCritical" : "lastMinor") + "</key>\n\t<integer>" + version + "</integer>\n"
				+ "\t<key>archiveURL</key>\n\t<string>http://127.0.0.1:" + port + "/" + archive.getName() + "</string>\n"
				+ "\t<key>archiveSig</key>\n\t<string>" + signature + "</string>\n"
				+ "\t<key>format</key>\n\t<string>zip</string>\n"
				+ "</dict>\n</plist>\n";
		File descriptor = new File(archive.getAbsoluteFile().getParentFile(), "update.plist");
		Files.write(descriptor.toPath(), plist.getBytes(StandardCharsets.UTF_8));
		return descriptor;
	}

	public static void main(String[] args) throws Exception {
		int port = PORT;
		File updates = new File("stubs/update-server");
		Calendar date = null;
		boolean critical = false;
		List<String> words = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--updates"))
				updates = new File(args[++i]);
			else if (args[i].equals("--date")) {
				String[] ymd = args[++i].split("-");
				date = Calendar.getInstance();
				date.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
			} else if (args[i].equals("critical"))
				critical = true;
			else
				words.add(args[i]);
		}
		if (words.size() == 3 && words.get(0).equals("publish")) {
			File descriptor = publish(new File(words.get(1)), parseVersion(words.get(2)), critical, port);
			System.out.println("wrote " + descriptor + " and " + words.get(1) + ".sig");
			return;
		}
		if (!words.isEmpty()) {
			System.err.println("usage: VendorServers [--port N] [--updates DIR] [--date YYYY-MM-DD]\n"
					+ "       VendorServers publish ARCHIVE.zip VERSION [critical] [--port N]");
			System.exit(2);
		}
		updates.mkdirs();
		start(port, updates, date);
		System.out.println("licence, date and update stand-ins on http://127.0.0.1:" + port + "/ (updates from "
				+ updates.getAbsolutePath() + ")");
	}

	/** "major.minor.patch" (packed as the program packs its version) or a plain number. */
	private static int parseVersion(String text) {
		if (!text.contains("."))
			return Integer.decode(text);
		String[] parts = text.split("\\.");
		int version = Integer.parseInt(parts[0]) << 16 | Integer.parseInt(parts[1]) << 8;
		return parts.length > 2 ? version | Integer.parseInt(parts[2]) : version;
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void log(HttpExchange exchange, int code) {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
