/*
 * Serves one accepted client connection of a local filtering HTTP proxy. run reads one request and
 * picks a delegate from the licence state and the active profiles. It then either answers from
 * that delegate, blocks the request by file extension, or forwards it to the origin host or a
 * configured upstream proxy and relays the reply. The delegate field carries that choice between
 * applyLicenseStatus, run, relayResponse and tryBlockByExtension; when it is null the reply is
 * streamed through unchanged. run handles a single message per connection, and every path ends by
 * closing the client streams and the socket.
 */
package proxy.server;

import app.home.BlockPages;
import app.home.HomeStartup;
import app.home.KeywordDelegate;
import app.home.ListDelegate;
import app.home.LivemarkDelegate;
import app.home.FavoritesDelegate;
import app.killer.DownloadBlockerManager;
import app.killer.ProfileManager;
import app.killer.CategoryFilterManager;
import app.killer.profile.BlockDownProfile;
import as.you.app.home.profiles.model.CategoryFilter;
import as.you.app.home.profiles.model.FilterTime;
import as.you.app.license.LicenseManager;
import as.you.c.c.ProductRegistry;
import as.you.like.FilterList;
import as.you.wish.localization.Strings;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.words.MimeTypes;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.util.SharedTimer;
import as.you.wish.core.util.IOUtils;
import as.you.wish.f.g.HttpResponse;
import as.you.wish.f.f.ServerClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ClientHandler implements Runnable {
	/**
	 * Default read timeout in milliseconds, used when the constructor gets no positive timeout.
	 */
	public static final int TIMEOUT = 60000;
 
 	public static final String PROTOCOL_HTTP = "HTTP";
	private static final String URL_PREFIX  = "http://";
 	/**
 	 * 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, the window isExpiringSoon compares the licence
 	 * expiry against.
 	 */
 	public static final long ONE_WEEK_MS = 1000L * 60L * 60L * 24L * 7L;
 	
 	/**
 	 * Passed unchanged to every KeywordDelegate this class builds, next to the page that delegate
 	 * serves.
 	 */
 	public static final String[] TRUSTED_HOSTS = new String[] {
 		"acmesoft",
 		"webguard",
 		"kidsnet.example"
 	};
 	
	/**
	 * Shared delegates built once per class load; each one serves a fixed block page.
	 * applyLicenseStatus and applyLicensedDelegate assign them by reference.
	 */
	public static final KeywordDelegate DISABLED_LICENSE_DELEGATE = 
		new KeywordDelegate(BlockPages.getDisabledLicensePage(), TRUSTED_HOSTS);
	public static final KeywordDelegate PROFILE_BLOCK_DELEGATE = 
		new KeywordDelegate(BlockPages.getForbiddenHoursPage(), TRUSTED_HOSTS);
	public static final KeywordDelegate FILTER_DELEGATE = 
		new KeywordDelegate(BlockPages.getTimeoutPage(), TRUSTED_HOSTS);
	
	private Socket clientSocket;
	private String upstreamHost;
	private int upstreamPort;
	/**
	 * Milliseconds, handed to HttpStreams when talking to the target socket.
	 */
	private int timeoutMs = TIMEOUT;
	/**
	 * Set for each request in run and read by relayResponse and HttpStreams.exchange, so that no
	 * body is expected after a HEAD reply.
	 */
	private boolean headRequest;
	
	/**
	 * The filtering decision for the current request; it is reset to null at the start of run, so
	 * a null value means plain pass-through.
	 */
	private CipherCodec delegate;

	/**
	 * clientTimeout is in seconds; for example 30 becomes 30000 ms, while 0 or a negative value
	 * keeps the 60000 ms default.
	 */
	public ClientHandler(Socket clientSocket, int clientTimeout) {
		this.clientSocket = clientSocket;
		if (clientTimeout > 0) {
			timeoutMs = clientTimeout * 1000;
		}
	}
	
	/**
	 * With a null or empty host, or a port of 0 or less, run connects straight to the host named
	 * in the request.
	 */
	public void setUpstream(String host, int port) {
		upstreamHost = host;
		upstreamPort = port;
	}
	
	public void close() {
		if (clientSocket != null)
			try {
				clientSocket.close();
			} catch (IOException e) {
				Logger.logException(e);
			}
	}
	
	public void run() {
		try {
			try {
				// Cleared first, so a delegate left over from an earlier run cannot carry into
				// this request.
				delegate = null;
				boolean checkProviders = false;
				if (ProductRegistry.isConnected())
				{
					if (Logger.isInfoEnabled())
						Logger.info("WebGuard Parental Control is Enabled");
					// The provider check only ever becomes true here, for licence status 1.
					checkProviders = applyLicenseStatus();
				}
				// startTime is only recorded when debug logging is on, and the timing log further
				// down is guarded by the same check.
				long startTime = 0;
				if (Logger.isDebugEnabled())
					startTime = System.currentTimeMillis();
				if (Logger.isDebugEnabled())
					Logger.debug("Now proceeding data retrieved from connection");
				BufferedInputStream clientIn = new BufferedInputStream(clientSocket.getInputStream());
				BufferedOutputStream clientOut = 
					new BufferedOutputStream(clientSocket.getOutputStream());
				try {
					StringBuffer hostBuffer = new StringBuffer();
					// readMessage fills hostBuffer with the Host header, if any. An empty request
					// skips forwarding, but the finally blocks still close the streams and the
					// socket.
					byte[] request = HttpStreams.readMessage(clientIn, hostBuffer);
					if (request.length > 0) {
						if (Logger.isDebugEnabled())
							Logger.debug("Request from client as "+request.length+" bytes: \""
									+ ServerClock.toPrintable(request)+"\"");
						
						if (checkProviders)
						{
							String forged = new String(request, "Cp1252");
							int split = forged.indexOf(PROTOCOL_HTTP) - 1;
							// If no listed provider name appears in the request line, the request
							// gets the licence-expired page instead of normal filtering.
							if (!isProviderHost(forged.substring(0, split))) {
								delegate = new KeywordDelegate(
									BlockPages.licenseExpiredPage, TRUSTED_HOSTS);
							}
						}
						Logger.debug("Delegate is "+delegate);
						if (delegate != null) {
							// A non-null result replaces the request. The delegate may return
							// HttpStreams.DELEGATE_MARKER, which the next check picks up.
							byte[] newRequest = delegate.encrypt(request);
							if (newRequest != null)
								request = newRequest;
						}
						int bytesReturned = 0;
						int port = 80;
						// The marker means the delegate answers by itself: its own header and body
						// bytes are written and no server is contacted.
						if (Arrays.equals(request, HttpStreams.DELEGATE_MARKER)) {
							bytesReturned = sendDelegateHeaders(clientOut);
						}
						else {
							// end of the request headers
							int index = IOUtils.indexOf(request, "\r\n\r\n".getBytes(), 0);
							// The +4 keeps the blank-line terminator inside the header slice;
							// without a terminator the whole request is parsed as headers.
							if (index < 0)
								index = request.length;
							else
								index += 4;
							HttpResponse requestHeader = new HttpResponse(request, 0, index);
							headRequest = requestHeader.getMethod().equalsIgnoreCase("HEAD");
							String host = requestHeader.getHeader("host");
							// Without a Host header, the authority of an absolute request URI
							// stands in for it.
							if (host == null) {
								URI uri = BlockPages.buildUri(requestHeader);
								if (uri != null && uri.getRawAuthority() != null)
									hostBuffer.append(host = uri.getRawAuthority());
							}
							// if we have a hostname and port
							if (host != null) {
								// Example: "example.org:8080" gives portIndex 11, port 8080 and
								// host "example.org". A bad port such as "x:abc" throws outside
								// the connect try, so the outer catch only logs it and the client
								// gets no error page.
								int portIndex = host.indexOf(":");
								if (portIndex > 0) {
									try {
										port = Integer.parseInt(host.substring(portIndex + 1));
									} catch (Exception e) {
										Logger.logExceptionWithMessage(e, 
												"Could not parse the host post as a number");
										throw new RuntimeException("hostname \"" + host
												+ "\" is incorrect", e);
									}
									host = host.substring(0, portIndex);
								}
							}
							else {
								// No Host header and no URI authority: the host falls back to
								// whatever readMessage put in hostBuffer.
								host = hostBuffer.toString();
							}
							// The Host header value (with its port) first, then the bare host name.
							String oldString = URL_PREFIX + hostBuffer;
							index = IOUtils.indexOf(request, oldString.getBytes(), 0);
							if (index <= 0) {
								oldString = URL_PREFIX + host;
								index = IOUtils.indexOf(request, oldString.getBytes(), 0);
							}
							if (index > 0) {
								int l = oldString.length();
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								out.write(request, 0, index);
								out.write(request, index + l, request.length - index - l);
								request = out.toByteArray();
							}
							if (Logger.isDebugEnabled())
								Logger.debug("Request to send to server: \r\n" 
										+ new String(request, "Cp1252"));
							// The extension check runs only with script filtering on, and only if
							// a delegate was chosen or the product is connected. A block returns
							// at once, but the finally blocks still flush and close the client.
							if (HomeStartup.isScriptFilterEnabled() &&
								(delegate != null || ProductRegistry.isConnected()))
								if (tryBlockByExtension(clientOut, request)) {
									return;
								}
							// connect to proxy server
							try
							{
								Socket targetSocket;
								// Connects to the origin host:port unless an upstream proxy was
								// set through setUpstream.
								if (Environment.isNullOrEmpty(upstreamHost)||
									upstreamPort <= 0)
									targetSocket = new Socket(host, port);
								else
									targetSocket = new Socket(upstreamHost, upstreamPort);
								try {
									// Delegated requests go through relayResponse so that the
									// headers and possibly the body can be inspected. Without a
									// delegate, HttpStreams.exchange relays the reply directly.
									if (delegate != null) {
										bytesReturned = relayResponse(clientOut, targetSocket, request);
									} else {
										if (Logger.isDebugEnabled())
											Logger.debug("Delegate disabled. Stream data");
										bytesReturned = HttpStreams.exchange(targetSocket, 
											timeoutMs, request, clientOut, headRequest);
									}
								}
								finally
								{
									targetSocket.close();
								}
							} catch (Exception ex) {
								// Any connect or relay failure becomes a 500 page, and its message
								// depends on the exception type.
								writeErrorPage(clientOut, host, ex);
							}
						}
						if (Logger.isDebugEnabled()) {
							long endTime = System.currentTimeMillis();
							Logger.info("Request from " + clientSocket.getInetAddress().getHostAddress() +
									":" + clientSocket.getLocalPort() + " to " + hostBuffer + ":" + port +
									" ("+ request.length + " bytes sent) led to " +
									bytesReturned + " bytes returned (in "
									+Long.toString(endTime-startTime)+" ms)");
						}
					}
				}
				finally {
					// The steps run in order: flush and close the output, then close the input,
					// then the outer finally closes the socket. A client that has already hung up
					// only produces a warning.
					if (Logger.isVerboseEnabled())
						Logger.verbose("Flushing and closing client socket");
					try {
						clientOut.flush();
						clientOut.close();
					} catch (SocketException se) {
						Logger.warning("Socket write error: "+se.getMessage());
					}
					clientIn.close();
				}
			}
			finally {
				clientSocket.close();
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Maps the licence status to a delegate. Statuses -1 and 0 leave it null (no filtering), 1 and
	 * 2 use the profile-based choice, and 3 serves the disabled-licence page. The return value
	 * tells run whether to check the request line against the provider list.
	 */
	private boolean applyLicenseStatus() {
		boolean checkProviders = false;
		switch (LicenseManager.getStatus()) {
			case -1 :
			case 0 :
				break;
			case 1 :
				checkProviders = true;
				// falls through: same delegate selection as status 2
			case 2 :
				applyLicensedDelegate();
				break;
			case 3 :
				delegate = DISABLED_LICENSE_DELEGATE;
				break;
			default :
				if (Logger.isWarningEnabled())
					Logger.warning("Unhandled license status="
							+ LicenseManager.getStatus());
				break;
		}
		return checkProviders;
	}

	/**
	 * Forbidden hours take priority, then connect time, then the profile's filter mode. The "Hoe1"
	 * expiry notice, pending once a day (BlockPages.enabled), answers the request alone when the
	 * licence expires within a week.
	 */
	private void applyLicensedDelegate() {
		if (Logger.isDebugEnabled())
			Logger.debug("Licence is OK");
		// When isExpiringSoon returns true it has already set the expiry-notice delegate, so the
		// profile checks are skipped for this request.
		if (ProductRegistry.getProductId().equals("Hoe1") && BlockPages.enabled && isExpiringSoon())
			return;
		// select user filter model
		CategoryFilterManager users = CategoryFilterManager.getInstance();
		FilterTime timer = ProfileManager.getInstance().getCurrentProfile();
		// Each rule applies only if its list is enabled on the current profile.
		if (timer.useFilterList && !timer.isAllowedNow())
		{
			delegate = PROFILE_BLOCK_DELEGATE;
		}
		else if (timer.useConnectTimerList && timer.isOverConnectTime())
		{
			// alert timeout exceeded
			delegate = FILTER_DELEGATE;
		}
		else {
			CategoryFilter user = users.getCurrentProfile();
			// A null filter profile leaves the delegate null, so the request is streamed through.
			if (user != null)
				selectDelegateForProfile(user);
			else if (Logger.isWarningEnabled())
				Logger.warning("No active user profile");
		}
	}

	/**
	 * Writes the delegate's getIv bytes and then its getKey bytes, the same pair relayResponse
	 * uses in place of the response headers and body. Returns the number of bytes written.
	 */
	private int sendDelegateHeaders(BufferedOutputStream clientOut)
	throws IOException {
		int bytesReturned = 0;
		byte[] iv = delegate.getIv();
		byte[] key = delegate.getKey();
		bytesReturned += HttpStreams.write(clientOut, iv);
		bytesReturned += HttpStreams.write(clientOut, key);
	
		return bytesReturned;
	}
		
	/**
	 * Sends the request and reads the response headers. delegate.verify decides whether the body
	 * must be buffered for inspection or can be streamed. Returns 0 and writes nothing if the
	 * server sent no headers.
	 */
	private int relayResponse(BufferedOutputStream clientOut, 
			Socket targetSocket, byte[] request)
	throws IOException
	{
		BufferedInputStream serverIn = 
			HttpStreams.sendAndOpen(targetSocket, timeoutMs, request);
		byte[] response = 
			HttpStreams.readHeaders(serverIn);

		int bytesReturned = 0;
		boolean doDecodeBody;

		// exchange with server, and read 
		if (response.length > 0) {
			HttpResponse responseH = 
				new HttpResponse(response, 0, response.length);
			doDecodeBody = delegate.verify(response);
			// are we using fixed length encoding?
			long length = -1;
			boolean isChunked = false;
			// get the length of the body
			String value = responseH.getHeader("content-length");
			if (value != null) {
				try {
					length = Long.parseLong(value);
				} catch (NumberFormatException e) {
					// A non-numeric Content-Length ends the relay; run turns the exception into an
					// error page.
					throw new RuntimeException("Error while parsing Content-length", e);
				}
			}
			// is the body sent in chunks?
			value = responseH.getHeader("transfer-encoding");
			if (value != null) {
				value = value.trim();
				isChunked = value.equalsIgnoreCase("chunked");
			}
			// does reader expects content for this reply?
			boolean isContent = 
				!headRequest && responseH.hasBody();

			if (doDecodeBody) {
				if (isContent) {
					// read and control whole return or part of it
					byte[] message = HttpStreams.readBody(serverIn, length, isChunked);
					// If isValidKey accepts the buffered body, the delegate's own header and body
					// bytes replace the server reply completely.
					boolean onChange = delegate.
						isValidKey(message);
					Logger.verbose(
							"Delegate body inspection requested " + (onChange ? "" : "no ")
							+ "change");
					if (onChange) {
						response = delegate.getIv();
						message = delegate.getKey();
					}
					bytesReturned += HttpStreams.write(clientOut, response);
					bytesReturned += HttpStreams.write(clientOut, message);
				}
				else
					// no body. Just send header
					bytesReturned += HttpStreams.write(clientOut, response);
			}
			else {
				if (Logger.isDebugEnabled())
					Logger.debug("Delegate does not need body. Send header and stream body:");
				bytesReturned += HttpStreams.write(clientOut, response);
				if (isContent) {
					bytesReturned += HttpStreams.copyBody(serverIn,
							clientOut, length, isChunked);
				}
			}
		}
		return bytesReturned;
	}

	/**
	 * Writes a 500 header, then the error template up to errorIndex, then a French message chosen
	 * by exception type, then the template from errorEndIndex on. The template bytes between the
	 * two indexes are therefore replaced by the message. Host names and exception text are
	 * HTML-escaped.
	 */
	private void writeErrorPage(BufferedOutputStream clientOut,
			String host, Exception ex)
	throws IOException
	{
		Logger.logException(ex);
		String header = "HTTP/1.0 500\nContent-Type: text/html\r\n\r\n";
		HttpStreams.writeFrom(clientOut,
				header.getBytes(), header.length());
		HttpStreams.writeFrom(clientOut,
				BlockPages.errorTemplate, BlockPages.errorIndex);
		if (ex instanceof UnknownHostException)
			clientOut.write(
					("Nom d'h&ocirc;te inconnu : "+escapeHtml(host))
					.getBytes("UTF-8"));
		else if (ex instanceof SocketTimeoutException ||
				ex instanceof ConnectException)
			clientOut.write(("L'h&ocirc;te : " + escapeHtml(host)
					+ " met trop de temps pour r\u00e9pondre.")
					.getBytes("UTF-8"));
		else if (ex instanceof NoRouteToHostException)
			clientOut.write(("L'h&ocirc;te : " + escapeHtml(host)
					+ " ne peut \u00eatre contact\u00e9. V\u00e9rifier vos param\u00e8tres r\u00e9seaux.")
					.getBytes("UTF-8"));
		else
			clientOut.write(("Erreur : "+escapeHtml(ex.toString()))
					.getBytes("UTF-8"));
		clientOut.write(BlockPages.errorTemplate,
				BlockPages.errorEndIndex,
				BlockPages.errorTemplate.length -
				BlockPages.errorEndIndex);
		// With debug logging on, the escaped stack trace is appended after the end of the
		// template.
		if (Logger.isDebugEnabled())
		{
			clientOut.write("<div style=\"text-align:left; width:640px; margin:auto;\">"
				.getBytes());
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace, true));
			clientOut.write(escapeHtml(trace.toString()).getBytes());
			clientOut.write("</div>".getBytes());
		}
	}

	/**
	 * String.valueOf turns null into "null". Example: a<b"c becomes a&lt;b&quot;c.
	 */
	private static String escapeHtml(String text) {
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Groups are numbered in keySet iteration order, and that index is what getBit tests, so
	 * the two orders must match. A value "jpg:png" is checked as ".jpg" and ".png". Only the
	 * resource is lowercased. Returns true after the block page is written, and the caller must
	 * stop.
	 */
	private boolean tryBlockByExtension(BufferedOutputStream clientOut,
			byte[] request)
	throws IOException
	{
		BlockDownProfile profile = 
			DownloadBlockerManager.getInstance().getCurrentProfile();
		if (profile.useBlockDown)
		{
			// determine extension
			String forged = new String(request, "Cp1252");
			int split = forged.indexOf(PROTOCOL_HTTP) - 1;
			// For "GET /dl/Setup.EXE HTTP/1.1" the resource is "GET /dl/Setup.EXE", which
			// lowercases to a match for ".exe".
			String resource = forged.substring(0, split);
			int i = 0;
			for (String group : MimeTypes.EXTENSION_GROUPS.keySet())
			{
				if (profile.blockDownKeys.getBit(i++))
					for (String extension : MimeTypes.EXTENSION_GROUPS.get(group).split(":"))
						if (resource.toLowerCase().endsWith('.' + extension))
						{
							// The matched extension replaces the @CONTENT_TYPE@ marker in the
							// page. The new delegate then serves that page through
							// sendDelegateHeaders, and no server is contacted.
							byte[] page = BlockPages.replaceMarker(BlockPages.fileTypeBlockedPage, 
								"@CONTENT_TYPE@".getBytes("UTF-8"), ('.' + extension).getBytes("UTF-8"));
							delegate = new KeywordDelegate(page, TRUSTED_HOSTS);
							sendDelegateHeaders(clientOut);
							return true;
						}
			}
		}
		return false;
	}

	/**
	 * Filter modes 1, 2, 3 and 5 use LivemarkDelegate. Mode 4 uses FavoritesDelegate when list 0
	 * exists and ListDelegate otherwise. Any other mode clears the delegate, so the request passes
	 * through.
	 */
	private void selectDelegateForProfile(CategoryFilter user) {
		if (Logger.isDebugEnabled())
			Logger.debug("Check filter rule for ActiveUser, and 'delegate'");
		switch (user.filterMode)
		{
			case 1 :
			case 2 :
			case 3 :
			case 5 :
				delegate = new LivemarkDelegate(user);
				break;
			case 4 :
				if (FilterList.getList(0) != null)
				{
					delegate = new FavoritesDelegate();
				}
				else
				{
					delegate = new ListDelegate();
				}
				break;
			default :
				delegate = null;
				break;
		}
	}

	/**
	 * Plain substring tests of the request line against the localized entries InternetProvider.0
	 * to InternetProvider.10; any single hit counts.
	 */
	private boolean isProviderHost(String forged) {
		return forged.contains(Strings.getLocalized("InternetProvider.0"))
			|| forged.contains(Strings.getLocalized("InternetProvider.1"))
			|| forged.contains(Strings.getLocalized("InternetProvider.2"))
			|| forged.contains(Strings.getLocalized("InternetProvider.3"))
			|| forged.contains(Strings.getLocalized("InternetProvider.4"))
			|| forged.contains(Strings.getLocalized("InternetProvider.5"))
			|| forged.contains(Strings.getLocalized("InternetProvider.6"))
			|| forged.contains(Strings.getLocalized("InternetProvider.7"))
			|| forged.contains(Strings.getLocalized("InternetProvider.8"))
			|| forged.contains(Strings.getLocalized("InternetProvider.9"))
			|| forged.contains(Strings.getLocalized("InternetProvider.10"));
	}
	
	private boolean isExpiringSoon()
	{
		SerialInfo info = new SerialInfo();
		info.client = LicenseManager.getClient();
		info.serial = LicenseManager.getLicense();
		// The expiration is preset to now before checkLicense gets the info, and the offset of the
		// resulting date is what gets compared.
		info.expiration = new Date();
		LicenseManager.checkLicense(info);
		boolean expiring = 
			(SharedTimer.getOffsetFromNow(info.expiration) <= ONE_WEEK_MS);
		// If license expires within a week, show the expiry notice page.
		if (expiring)
		{
			byte[] newPage = null;
			try {
			    DateFormat df = DateFormat.
	    			getDateInstance(DateFormat.LONG, Locale.getDefault());
				// Fills DATE_EXP with the expiry date in the default locale's long format. If that
				// fails, the template is served unchanged.
				newPage = IOUtils.replace(BlockPages.parentalExpiredPage,
				        "DATE_EXP".getBytes("UTF-8"),
				        df.format(info.expiration).getBytes("UTF-8"), 0);
			} catch (Exception ex) {
				newPage = BlockPages.parentalExpiredPage;
			} finally {
				delegate = new KeywordDelegate(newPage, TRUSTED_HOSTS);
				// Clearing the flag makes later requests skip this check, because
				// applyLicensedDelegate tests it first.
				BlockPages.enabled = false;
			}
		}
		return expiring;
	}

}
