package app.proxy;

import as.you.app.home.BlockPages;
import as.you.app.home.HomeStartup;
import as.you.app.home.ListDelegate;
import as.you.app.home.LivemarkFilter;
import as.you.core.filter.SafeListDelegate;
import as.you.app.home.UrlFilterDelegate;
import app.killer.DownloadBlockerManager;
import app.killer.ProfileManager;
import app.killer.CategoryFilterManager;
import app.killer.profile.BlockDownProfile;
import app.killer.profile.CategoryFilter;
import app.killer.profile.TimeFilter;
import as.you.core.license.License;
import as.you.engine.config.ProductState;
import as.you.like.SafeList;
import as.you.wish.i18n.LocalizedStrings;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.e.OptionRegistry;
import as.you.wish.util.CpuUtil;
import as.you.wish.util.DebugFlags;
import as.you.wish.util.Log;
import as.you.wish.common.util.IOUtils;
import as.you.wish.f.f.HttpUtil;
import as.you.wish.f.g.HttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ProxyConnection implements Runnable {
	public static final int DEFAULT_TIMEOUT_MS = 60 * 1000;
	public static final String HTTP_PROTOCOL = "HTTP";
	private static final String HTTP_PREFIX = "http://";

	/**
	 * 7 × 24 × 3600 × 1000 = 604,800,000 ms.
	 */
	public static final long ONE_WEEK_MS = 7 * 24 * 3600 * 1000L;

	public static final String[] EXEMPT_HOSTS = { "examplecorp", "livemark", "partner.example" };

	public static final UrlFilterDelegate DISABLED_DELEGATE = new UrlFilterDelegate(BlockPages.getDisabledPage(),
			EXEMPT_HOSTS);

	public static final UrlFilterDelegate BLOCKED_DELEGATE = new UrlFilterDelegate(BlockPages.getTimeoutPage(),
			EXEMPT_HOSTS);

	public static final UrlFilterDelegate FILTER_DELEGATE = new UrlFilterDelegate(BlockPages.getQuotaPage(),
			EXEMPT_HOSTS);

	private Socket socket;
	private String upstreamHost;
	private int upstreamPort;
	private KeyPair delegate;
	private int timeoutMs = DEFAULT_TIMEOUT_MS;
	private boolean isHeadRequest;

	public ProxyConnection(Socket socket, int timeoutSec) {
		this.socket = socket;

		// Zero or negative keeps the 60 s default. The value is in seconds, so 30 becomes 30000
		// ms.
		if (timeoutSec > 0) {
			this.timeoutMs = timeoutSec * 1000;
		}
	}

	/**
	 * Configure an upstream for chaining.
	 * 
	 */
	public void setUpstream(String host, int port) {
		this.upstreamHost = host;
		this.upstreamPort = port;
	}

	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.exception(e);
			}
		}
	}

	public void run() {
		try {
			try {
				// Reset for each run, because the license, profile, provider and extension checks
				// below all assign it.
				delegate = null;

				boolean showInternetProvider = false;

				if (ProductState.isActive()) {
					if (Log.isInfoEnabled()) {
						Log.info("LiveMark Parental Control is Enabled");
					}
					// checkLicense sets the delegate as a side effect. Its return value only
					// enables the provider check below.
					showInternetProvider = checkLicense();
				}

				long t0 = 0;
				if (Log.isDebugEnabled()) {
					t0 = System.currentTimeMillis();
				}

				if (Log.isDebugEnabled()) {
					Log.debug("Now proceeding data retrieved from connection");
				}

				BufferedInputStream clientIn = new BufferedInputStream(socket.getInputStream());
				BufferedOutputStream clientOut = new BufferedOutputStream(socket.getOutputStream());

				try {
					StringBuffer requestHost = new StringBuffer();
					byte[] requestBuf = HttpStreams.readMessage(clientIn, requestHost);

					if (requestBuf.length > 0) {
						if (Log.isDebugEnabled()) {
							Log.debug("Request from client as " + requestBuf.length + " bytes: \""
									+ HttpUtil.toPrintable(requestBuf) + "\"");
						}

						// Any request line that matches none of the provider strings gets the
						// provider page delegate. This replaces whatever the license check chose.
						if (showInternetProvider) {
							String request = new String(requestBuf, "Cp1252");
							String method = request.substring(0, request.indexOf(HTTP_PROTOCOL) - 1);
							if (!isInternetProvider(method)) {
								delegate = new UrlFilterDelegate(BlockPages.internetProviderPage, EXEMPT_HOSTS);
							}
						}

						Log.debug("Delegate is " + delegate);
						// check if a delegate is attached to this connection
						if (delegate != null) {
							byte[] newRequestBuf = delegate.filterRequest(requestBuf);
							// check for replacement buffer
							if (newRequestBuf != null) {
								requestBuf = newRequestBuf;
							}
						}

						// check for delegate response
						int bytesSent = 0;
						Socket upstream = null;
						int port = 80; // default port for HTTP servers
						// A filtered request equal to DELEGATE_RESPONSE means the delegate answers
						// by itself. Nothing goes upstream, and the port stays 80 for the log.
						if (Arrays.equals(requestBuf, HttpStreams.DELEGATE_RESPONSE)) {
							bytesSent = writeDelegateResponse(clientOut);
						} else {
							// Find the beginning of the content, headers start with
							// the first line and stop at the first empty line
							String host = null;
							// The offset points just past the blank line. If there is no blank
							// line, the whole buffer is parsed as headers.
							int offset = IOUtils.indexOf(requestBuf, "\r\n\r\n".getBytes(), 0);
							if (offset < 0) {
								offset = requestBuf.length;
							} else {
								offset += 4; // that is the length of "\r\n\r\n"
							}

							HttpResponse hdr = new HttpResponse(requestBuf, 0, offset);

							isHeadRequest = hdr.getRequestMethod().equalsIgnoreCase("HEAD");

							host = hdr.getHeader("host");
							// Without a Host header, the authority of an absolute request URI
							// stands in for it.
							if (host == null) {
								URI uri = BlockPages.buildUri(hdr);
								if (uri != null && uri.getRawAuthority() != null) {
									host = uri.getRawAuthority();
									requestHost.append(host);
								}
							}
							if (host != null) {
								// "h:8080" gives port 8080 and host "h". Because ix must be > 0, a
								// leading colon is kept as part of the host.
								int ix = host.indexOf(":");
								if (ix > 0) {
									try {
										port = Integer.parseInt(host.substring(ix + 1));
									} catch (Exception ex) {
										Log.error(ex, "Could not parse the host post as a number");
										throw new RuntimeException("hostname \"" + host + "\" is incorrect", ex);
									}
									host = host.substring(0, ix);
								}
							} else {
								host = requestHost.toString();
							}

							// Now remove the host part from the request
							String hostString = HTTP_PREFIX + host;
							int pos = IOUtils.indexOf(requestBuf, hostString.getBytes(), 0);
							if (pos <= 0) {
								hostString = HTTP_PREFIX + requestHost;
								pos = IOUtils.indexOf(requestBuf, hostString.getBytes(), 0);
							}
							if (pos > 0) {
								int remove = hostString.length();
								if (pos + remove < requestBuf.length && requestBuf[pos + remove] == ':') {
									remove++;
									while (pos + remove < requestBuf.length
											&& requestBuf[pos + remove] >= '0' && requestBuf[pos + remove] <= '9') {
										remove++;
									}
								}
								ByteArrayOutputStream removeBuf = new ByteArrayOutputStream();
								removeBuf.write(requestBuf, 0, pos);
								removeBuf.write(requestBuf, pos + remove, requestBuf.length - pos - remove);
								requestBuf = removeBuf.toByteArray();
							}

							if (Log.isDebugEnabled()) {
								Log.debug("Request to send to server: \r\n" + new String(requestBuf, "Cp1252"));
							}

							// This runs after the URI rewrite, so the extension check sees the
							// bare path. A blocked type returns before any upstream socket is
							// opened, and the finally blocks still flush and close the client.
							if (HomeStartup.isPageFilterEnabled() && (delegate != null || ProductState.isActive())
									&& serveBlockedContentType(clientOut, requestBuf)) {
								return;
							}

							try {
								// Chain to the configured upstream proxy, if any
								boolean chainExternal = DebugFlags.isEmpty(upstreamHost) == false
										&& upstreamPort > 0;
								if (chainExternal) {
									upstream = new Socket(upstreamHost, upstreamPort);
								} else {
									upstream = new Socket(host, port);
								}

								try {
									if (delegate != null) {
										bytesSent = relayThroughDelegate(clientOut, upstream, requestBuf);
									} else {
										if (Log.isDebugEnabled()) {
											Log.debug("Delegate disabled. Stream data");
										}

										bytesSent = HttpStreams.sendAndRelay(upstream, timeoutMs, requestBuf, clientOut,
												isHeadRequest);
									}
								} finally {
									upstream.close();
								}
							} catch (Exception exc) {
								writeErrorPage(clientOut, host, exc);
							}
						}
						if (Log.isDebugEnabled()) {
							t0 = System.currentTimeMillis() - t0;
							Log.info("Request from " + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + " to " + requestHost + ":" + port + " (" + requestBuf.length
									+ " bytes sent) led to " + bytesSent + " bytes returned (in " + Long.toString(t0) + " ms)");
						}
					}
				} finally {
					if (Log.isTraceEnabled()) {
						Log.trace("Flushing and closing client socket");
					}

					try {
						clientOut.flush();
						clientOut.close();
					} catch (SocketException sex) {
						Log.warn("Socket write error: " + sex.getMessage());
					}
					clientIn.close();
				}
			} finally {
				socket.close();
			}
		} catch (Exception exc) {
			Log.exception(exc);
		}
	}

	/**
	 * Status -1 or 0 sets nothing; 2 applies the licensed delegate; 3 serves the disabled page;
	 * other values are only logged. Only status 1 returns true.
	 */
	private boolean checkLicense() {
		boolean activeLicense = false;
		switch (License.getStatus()) {
		case -1:
		case 0:
			break;
		case 1: {
			activeLicense = true;
		}
		// status 1 also applies the licensed delegate
		case 2: {
			applyLicensedDelegate();
			break;
		}
		case 3: {
			delegate = DISABLED_DELEGATE;
			break;
		}
		default: {
			if (Log.isWarnEnabled()) {
				Log.warn("Unhandled license status=" + License.getStatus());
			}
			break;
		}
		}

		return activeLicense;

	}

	/**
	 * Later assignments overwrite the expiry warning delegate, so it survives only when no time,
	 * quota or category rule sets one. The time window check wins over the quota check.
	 */
	private void applyLicensedDelegate() {
		if (Log.isDebugEnabled()) {
			Log.debug("Licence is OK");
		}

		CategoryFilter filterEntry = null;

		if (ProductState.getProductId().equals("Hoe1")) {
			showExpiredPage();
		}

		CategoryFilterManager categoryFilterManager = CategoryFilterManager.getInstance();
		TimeFilter profileEntry = ProfileManager.getInstance().getCurrentProfile();
		// Outside the allowed hours the timeout page delegate is used. Over the connect quota the
		// quota page delegate is used instead.
		if (profileEntry.useFilterList && !profileEntry.isActiveNow()) {
			delegate = BLOCKED_DELEGATE;
		} else if (profileEntry.useConnectTimerList && profileEntry.isOverQuota()) {
			delegate = FILTER_DELEGATE;
		} else {
			filterEntry = categoryFilterManager.getCurrentProfile();
			if (filterEntry != null) {
				selectDelegate(filterEntry);
			} else {
				if (Log.isWarnEnabled()) {
					Log.warn("No active user profile");
				}
			}
		}
	}

	/**
	 * Write the delegate's replacement header and body to the client.
	 * 
	 * @param out
	 *            the output stream to write to
	 * @return the number of bytes written
	 * @throws IOException
	 *             in case any write operation throws
	 */
	private int writeDelegateResponse(BufferedOutputStream out) throws IOException {
		int l = 0;
		// The replacement header comes from getPrivateKey and the body from getPublicKey. The
		// returned value is the sum that writeBytes reports for both.
		byte[] header = delegate.getPrivateKey();
		byte[] body = delegate.getPublicKey();
		l += HttpStreams.writeBytes(out, header);
		l += HttpStreams.writeBytes(out, body);
		return l;
	}

	/**
	 * Relay the request from the client to the server and pass the response
	 * through the {@link #delegate}. The attached {@link KeyPair} delegate
	 * decides whether we should inspect the body.
	 * 
	 * If the {@link #delegate} requests body inspection, we will pass the body
	 * to the delegate for inspection and then send it back to the client.
	 * 
	 * If the {@link #delegate} does not need body inspection, we will stream
	 * the response body back to the client if there is a body.
	 * 
	 * @param out
	 *            the output stream to write to client
	 * @param upstream
	 *            the upstream HTTP service
	 * @param requestBuf
	 *            the client request bytes to send upstream
	 * @return the number of bytes sent back to the client
	 * @throws IOException
	 *             in case of an I/O error
	 */
	private int relayThroughDelegate(BufferedOutputStream out, Socket upstream, byte[] requestBuf)
			throws IOException {
		int l = 0;
		BufferedInputStream upstreamIn = HttpStreams.sendRequest(upstream, timeoutMs, requestBuf);
		// read the CRLF CRLF header block
		byte[] responseBuf = HttpStreams.readHeaderBlock(upstreamIn);
		// An empty header block writes nothing and returns 0.
		if (responseBuf.length > 0) {
			HttpResponse upstreamHdr = new HttpResponse(responseBuf, 0, responseBuf.length);

			// check if we need to inspect further
			boolean inspect = delegate.verify(responseBuf);

			// -1 means no Content-Length header. It is passed on unchanged to readBody and
			// copyBody.
			long bodyLength = -1;
			boolean chunked = false;
			// check for, content-length
			String cl = upstreamHdr.getHeader("content-length");
			if (cl != null) {
				try {
					// Nothing has been written to the client yet, so this exception still yields
					// the 500 page in run.
					bodyLength = Long.parseLong(cl);
				} catch (NumberFormatException nfx) {
					// broken HTTP server
					throw new RuntimeException("Error while parsing Content-length", nfx);
				}
			}

			// ... based on content transfer encoding
			String te = upstreamHdr.getHeader("transfer-encoding");
			if (te != null) {
				chunked = te.trim().equalsIgnoreCase("chunked");
			}

			// check if the response has a body
			boolean hasBody = isHeadRequest == false
					&& upstreamHdr.hasBody();
			if (inspect) {
				if (hasBody) {
					// read the body
					byte[] bodyBuf = HttpStreams.readBody(upstreamIn, bodyLength, chunked);
					boolean bChanged = delegate.validate(bodyBuf);
					Log.trace("Delegate body inspection requested " + (bChanged ? "" : "no ") + "change");
					// On change, both header and body are replaced by the delegate. The upstream
					// headers, Content-Length included, are not sent.
					if (bChanged) {
						// replacement buffer
						responseBuf = delegate.getPrivateKey();
						bodyBuf = delegate.getPublicKey();
					}
					l += HttpStreams.writeBytes(out, responseBuf);
					l += HttpStreams.writeBytes(out, bodyBuf);
				} else {
					l += HttpStreams.writeBytes(out, responseBuf);
				}
			} else {
				if (Log.isDebugEnabled()) {
					Log.debug("Delegate does not need body. Send header and stream body:");
				}

				l += HttpStreams.writeBytes(out, responseBuf);

				if (hasBody) {
					l += HttpStreams.copyBody(upstreamIn, out, bodyLength, chunked);
				}
			}
		}

		return l;
	}

	/**
	 * Write an error page to the client and log the error.
	 * 
	 * @param out
	 *            the output stream to write the error page content
	 * @param host
	 *            the server hostname to include in the error page
	 * @param exc
	 *            the exception that occured
	 * @throws IOException
	 *             if a write operation on the output stream fails
	 */
	private void writeErrorPage(BufferedOutputStream out, String host, Exception exc) throws IOException {
		Log.exception(exc);
		// The length is in chars, which equals the byte count only because the header is ASCII.
		String ctHdr = "HTTP/1.0 500" + "\n" + "Content-Type: text/html" + "\r\n" + "\r\n";
		HttpStreams.writeBytesLength(out, ctHdr.getBytes(), ctHdr.length());
		// The template is written in two parts, up to errorMarkerOffset and from errorMarkerEnd
		// on. The text between is replaced by the message below.
		HttpStreams.writeBytesLength(out, BlockPages.errorPage, BlockPages.errorMarkerOffset);

		if (exc instanceof UnknownHostException) {
			out.write(("Nom d'h&ocirc;te inconnu : " + escapeHtml(host)).getBytes("UTF-8"));
		} else if (exc instanceof SocketTimeoutException || exc instanceof ConnectException) {
			out.write(("L'h&ocirc;te : " + escapeHtml(host) + " met trop de temps pour r\u00e9pondre.").getBytes("UTF-8"));
		} else if (exc instanceof NoRouteToHostException) {
			out.write(("L'h&ocirc;te : " + escapeHtml(host)
					+ " ne peut \u00eatre contact\u00e9. V\u00e9rifier vos param\u00e8tres r\u00e9seaux.")
					.getBytes("UTF-8"));
		} else {
			// Dump the error message
			out.write(("Erreur : " + escapeHtml(exc.toString())).getBytes("UTF-8"));
		}
		out.write(BlockPages.errorPage, BlockPages.errorMarkerEnd, BlockPages.errorPage.length - BlockPages.errorMarkerEnd);

		// The stack trace is appended only while debug logging is on.
		if (Log.isDebugEnabled()) {
			// Write the stacktrace for debugging purposes
			out.write("<div style=\"text-align:left; width:640px; margin:auto;\">".getBytes());
			exc.printStackTrace(new PrintStream(out, true));
			out.write("</div>".getBytes());
		}
	}

	/**
	 * Null becomes "null" through String.valueOf. For example, <a href='x'> becomes &lt;a
	 * href=&#39;x&#39;&gt;.
	 */
	private static String escapeHtml(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Check if the user has selected the content type in the requestURI. If so,
	 * create an UrlFilterDelegate for the replaced error page and write its
	 * response back to the client.
	 * 
	 * @param out
	 *            the output stream to write to client
	 * @param reqBuf
	 *            the client request bytes
	 * @return whether the given request has resulted into an error page to the
	 *         output stream
	 * @throws IOException
	 *             if a write operation on the output stream fails
	 */
	private boolean serveBlockedContentType(BufferedOutputStream out, byte[] reqBuf) throws IOException {
		// ix is the position of a category in the keySet iteration and must match the selection
		// index. The map's key order therefore has to stay stable.
		DownloadBlockerManager dlBlockerProfileMgr = DownloadBlockerManager.getInstance();

		BlockDownProfile cur = dlBlockerProfileMgr.getCurrentProfile();
		if (cur.blockDownEnabled) {
			// Get the path of the GET request
			String req = new String(reqBuf, "Cp1252");
			String method = req.substring(0, req.indexOf(HTTP_PROTOCOL) - 1);
			int ix = 0;
			for (String key : OptionRegistry.extensionCategories.keySet()) {
				if (cur.blockDownKeys.isSelected(ix++)) {
					// Check the file extensions of this category
					for (String suffix : OptionRegistry.extensionCategories.get(key).split(":")) {
						if (method.toLowerCase().endsWith('.' + suffix)) {
							// Replace the @CONTENT_TYPE@ marker and serve the
							// error page
							byte[] page = BlockPages.replaceErrorMarker(BlockPages.fileExtensionPage,
									"@CONTENT_TYPE@".getBytes("UTF-8"), ('.' + suffix).getBytes("UTF-8"));
							// The delegate is set so that writeDelegateResponse serves this page,
							// with the matched suffix in place of @CONTENT_TYPE@.
							delegate = new UrlFilterDelegate(page, EXEMPT_HOSTS);
							writeDelegateResponse(out);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void selectDelegate(CategoryFilter filterEntry) {
		if (Log.isDebugEnabled()) {
			Log.debug("Check filter rule for ActiveUser, and 'delegate'");
		}

		// Modes 1, 2, 3 and 5 use the category filter, and mode 4 uses the list delegates. Any
		// other mode clears the delegate, so the response is streamed unfiltered.
		switch (filterEntry.filterMode) {
		case 1:
		case 2:
		case 3:
		case 5:
			delegate = new LivemarkFilter(filterEntry);
			break;
		case 4:
			if (SafeList.getList(0) != null) {
				delegate = new SafeListDelegate();
			} else {
				delegate = new ListDelegate();
			}
			break;
		default:
			delegate = null;
			break;
		}
	}

	private boolean showExpiredPage() {
		SerialInfo si = new SerialInfo();
		si.client = License.getClient();
		si.serial = License.getLicense();
		// The expiration starts as now and is passed to License.checkLicense before the one-week
		// test.
		si.expiration = new Date();

		License.checkLicense(si);
		// This is true when a week or less remains, and also when the date has already passed.
		boolean needsRenewal = CpuUtil.millisUntil(si.expiration) <= ONE_WEEK_MS;
		if (needsRenewal) {
			byte[] lastWarningPage = null;
			try {
				DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
				String date = df.format(si.expiration);

				// Do replacement on expired template
				lastWarningPage = IOUtils.replace3(BlockPages.parentalExpiredPage, "DATE_EXP".getBytes("UTF-8"),
						date.getBytes("UTF-8"), 0);
			} catch (Exception e) {
				// Fall back to the unmodified template
				lastWarningPage = BlockPages.parentalExpiredPage;
			} finally {
				delegate = new UrlFilterDelegate(lastWarningPage, EXEMPT_HOSTS);
				BlockPages.enabled = false;
			}
		}

		return needsRenewal;
	}

	/**
	 * True when the request line contains any of the eleven strings InternetProvider.0 to
	 * InternetProvider.10.
	 */
	private boolean isInternetProvider(String url) {
		return (url.contains(LocalizedStrings.getString("InternetProvider.0"))
				|| url.contains(LocalizedStrings.getString("InternetProvider.1"))
				|| url.contains(LocalizedStrings.getString("InternetProvider.2"))
				|| url.contains(LocalizedStrings.getString("InternetProvider.3"))
				|| url.contains(LocalizedStrings.getString("InternetProvider.4"))
				|| url.contains(LocalizedStrings.getString("InternetProvider.5"))
				|| url.contains(LocalizedStrings.getString("InternetProvider.6"))
				|| url.contains(LocalizedStrings.getString("InternetProvider.7"))
				|| url.contains(LocalizedStrings.getString("InternetProvider.8"))
				|| url.contains(LocalizedStrings.getString("InternetProvider.9"))
				|| url.contains(LocalizedStrings.getString("InternetProvider.10")));
	}
}
