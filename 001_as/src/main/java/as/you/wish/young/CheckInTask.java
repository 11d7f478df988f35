package as.you.wish.young;

import as.you.wish.f.f.ServerClock;
import as.you.wish.util.Logger;
import as.you.wish.util.SharedTimer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.TimerTask;

/**
 * The check-in: posts the installation's details, built from a {@link ServerSettings}, to the
 * licence server and hands the server's answer to a {@link ResponseHandler}, which decides what it
 * means for the licence.
 */
public class CheckInTask extends TimerTask {

	/** The first check-in runs one minute after the start, then one a day. */
	private static final long FIRST_DELAY = SharedTimer.MILLIS_PER_MINUTE;

	/** Connect and read timeout, in milliseconds. */
	private static final int TIMEOUT = 10000;

	private final KeyProvider keyProvider;
	private final ServerSettings settings;
	private final ResponseHandler handler;

	public CheckInTask(KeyProvider keyProvider, ServerSettings settings, ResponseHandler handler) {
		this.keyProvider = keyProvider;
		this.settings = settings;
		this.handler = handler;
	}

	/**
	 * Schedules the check-in on the shared timer. Without settings or a server URL there is no
	 * check-in.
	 */
	public static void start(KeyProvider keyProvider, ServerSettings settings, ResponseHandler handler) {
		if (settings == null || settings.getServerUrl() == null) {
			Logger.warning("Check-in disabled");
			return;
		}
		SharedTimer.scheduleRepeating(new CheckInTask(keyProvider, settings, handler), FIRST_DELAY,
				SharedTimer.MILLIS_PER_DAY);
	}

	/**
	 * Posts one check-in and hands the answer on; a failure is logged and waits for the next run.
	 */
	@Override
	public void run() {
		try {
			byte[] sent = buildRequest();
			HttpURLConnection connection = ServerClock.openConnection(settings.getServerUrl(), TIMEOUT, TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(sent);
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			try {
				handler.handleResponse(code, in, sent, settings, keyProvider);
			} finally {
				if (in != null)
					in.close();
			}
		} catch (Exception e) {
			Logger.logExceptionWithMessage(e, "Check-in failed");
		}
	}

	/**
	 * The posted form: product key, licence, client, version, install date, additional information,
	 * temporary value and language.
	 */
	private byte[] buildRequest() throws IOException {
		DateConfig config = DateConfig.getInstance();
		StringBuilder form = new StringBuilder();
		append(form, "key", config != null ? settings.buildProductKey(config) : null);
		append(form, "license", settings.getLicense());
		append(form, "client", settings.getClient());
		append(form, "version", String.valueOf(settings.getVersion()));
		append(form, "installdate", settings.getInstallDate());
		append(form, "info", settings.getAdditionalInfo());
		append(form, "temp", settings.getTemp());
		append(form, "language", String.valueOf(settings.getLanguage()));
		return form.toString().getBytes("UTF-8");
	}

	private static void append(StringBuilder form, String name, String value) throws IOException {
		if (form.length() > 0)
			form.append('&');
		form.append(name).append('=').append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
	}
}
