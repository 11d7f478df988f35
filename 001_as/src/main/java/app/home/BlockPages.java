/*
 * Holds the HTML pages served when a request is blocked or fails, as raw bytes, plus a ready HTTP
 * 200 header. Each load method reads a file through readFile and falls back to a built-in page
 * when the file is null or unreadable. The get methods load lazily on first call, from file
 * locations supplied by HomePages. Pages live in public static fields shared by every caller, with
 * lengths and placeholder offsets cached beside them. replaceMarker splices a value into a page,
 * buildUri rebuilds an absolute URI from a response, and probeHost tests whether a TCP port
 * accepts connections.
 */
package app.home;

import as.you.wish.util.Logger;
import as.you.wish.core.util.IOUtils;
import as.you.wish.f.g.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

public class BlockPages {

	public static boolean enabled = true;

	public static byte[] licenseExpiredPage;
	public static byte[] adultPage;
	public static byte[] disabledLicensePage;
	public static byte[] forbiddenHoursPage;
	public static byte[] timeoutPage;
	public static byte[] fileTypeBlockedPage;
	public static byte[] errorTemplate;
	public static byte[] okHeader;
	public static byte[] partnerPage;
	public static byte[] parentalExpiredPage;
	
	/**
	 * Set by both loadAdultPage and loadPartnerPage, so it holds the length of whichever of those
	 * two ran last.
	 */
	public static int blockedPageLength;
	/**
	 * Set only by loadDisabledLicensePage, after the page or its fallback is in place.
	 */
	public static int disabledPageLength;
	/**
	 * Byte offset of the 12-character placeholder in errorTemplate; errorEndIndex is the offset
	 * just past it, so a caller can write errorTemplate[0, errorIndex), then the message, then
	 * errorTemplate from errorEndIndex onward.
	 */
	public static int errorIndex;
	public static int errorEndIndex;
	
	/**
	 * Token embedded in the built-in file-type page; replaceMarker can swap it for the blocked
	 * type's name.
	 */
	public static final String CONTENT_TYPE_MARKER = "@CONTENT_TYPE@";

	static {
		try {
			// The header ends with a blank line (CRLF CRLF), so page bytes can be written directly
			// after it as the response body.
			okHeader = ("HTTP/1.1 200 OK\r\n"
				      + "Content-Type: text/html\r\n"
				      + "Cache-Control:no-store\r\n\r\n").getBytes("UTF-8");		
		} catch (UnsupportedEncodingException e) {
			Logger.logException(e);
		} catch (ExceptionInInitializerError e) {
			Logger.logExceptionWithMessage(e, "ExceptionInInitializerError (HomeUtils): " + e.getMessage());
		}
	}

    /**
     * Returns null for a null file or for any failure while opening or reading; each loader treats
     * null as the signal to use its built-in page.
     */
    private static byte[] readFile (File file) {
        byte[] result = null;
		
		if (file != null) {
			try {
				InputStream stream = new FileInputStream (file);
				try {
					result = IOUtils.toByteArray (stream);
				} finally {
					// Runs whether toByteArray succeeds or throws, so the file handle is released
					// before the exception reaches the outer catch.
					stream.close ();
				}
			} catch (Exception e) {
				Logger.logException (e);
			}
		}

		return result;
    }

	public static void loadErrorPage (File file) {
		errorTemplate = readFile (file);

		if (null == errorTemplate) {
			try {
				errorTemplate = ("<html><head><title>Erreur lors du chargement de la page</title><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\"></head><body><div><h2>Une erreur est survenue</h2>"
				               + "<h3><!--error--></h3>"
				               + "Veuillez v\u00e9rifier l'url entr\u00e9e</div></body></html>").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.logException(e);
			}
		}
		
		// A file from disk may lack the placeholder; errorIndex then holds IOUtils.indexOf's
		// not-found result and errorEndIndex is that value plus 12.
		errorIndex = IOUtils.indexOf(errorTemplate, "<!--error-->".getBytes(), 0);
		// The placeholder is ASCII, so its character count equals its byte count in errorTemplate.
		errorEndIndex = errorIndex + "<!--error-->".length();		
	}

    public static void loadLicenseExpiredPage(File file) {
    	licenseExpiredPage = readFile (file);
    	
    	if (null == licenseExpiredPage) {
			try {
				licenseExpiredPage = ("<html><head><title>Licence Webgarde expir\u00e9e.</title><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\"></head><body>" + 
						              "<div><h1>Votre licence a atteint sa date d'expiration. Veuillez acheter une autre licence.</h1>").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.logException(e);
			}
		}
    }

    public static void loadParentalExpiredPage(File file) {
    	parentalExpiredPage = readFile (file);
    	
    	if (null == parentalExpiredPage) {
			try {
				// The fallback text contains the literal token DATE_EXP, which this class never
				// replaces.
				parentalExpiredPage = ("<html><head><title>Licence Contr\u00f4le Parental bient\u00f4t expir\u00e9e.</title><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\"></head><body>" + 
						              "<div><h1>Attention !</h1><h2>Votre licence expire le DATE_EXP."+
						              "Veuillez rafraichir la page pour continuer votre navigation.</h1>" +
						              "").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.logException(e);
			}
		}
    }

    public static byte[] getForbiddenHoursPage() {
    	// Loads only on the first call while the field is null; after that the cached bytes are
    	// returned until a load method is called again.
    	if (forbiddenHoursPage == null) {
    		loadForbiddenHoursPage(HomePages.timeExceededPage());
    	}
    	return forbiddenHoursPage;
    }

    public static void loadForbiddenHoursPage(File file) {
    	forbiddenHoursPage = readFile (file);
    	
    	if (null == forbiddenHoursPage) {
			try {
				forbiddenHoursPage = ("<html><head><title>Navigation interdite.</title><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\"></head><body>" + 
						              "<div><h1>Vous avez tent\u00e9 d'obtenir une page hors des horaires autoris\u00e9s.</h1>").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.logException(e);
			}
		}
    }

    public static byte[] getTimeoutPage() {
    	if (timeoutPage == null) {
    		loadTimeoutPage(HomePages.quotaExceededPage());
    	}
    	return timeoutPage;
    }

    public static void loadTimeoutPage(File file) {
    	timeoutPage = readFile (file);
    	
    	if (null == timeoutPage) {
			try {
				timeoutPage = ("<html><head><title>Temps de connexion d\u00e9pass\u00e9.</title><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\"></head><body>" + 
						              "<div><h1>La page \u00e0 laquelle vous souhaitez acc\u00e9der a \u00e9t\u00e9 bloqu\u00e9e car vous avez d\u00e9pass\u00e9 votre quota de temps de connexion.</h1>").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.logException(e);
			}
		}
    }

    public static void loadFileTypeBlockedPage(File file) {
    	fileTypeBlockedPage = readFile (file);
    	
    	if (null == fileTypeBlockedPage) {
			try {
				// The fallback embeds CONTENT_TYPE_MARKER so replaceMarker can insert the blocked
				// type; a page read from disk without the token comes back from replaceMarker
				// unchanged.
				fileTypeBlockedPage = ("<html><head><title>Extension de fichier non autoris\u00e9e.</title><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\"></head><body>" + 
						              "<div><h1>Le contenu auquel vous souhaitez acc\u00e9der a \u00e9t\u00e9 bloqu\u00e9e car l'administrateur du contr\u00f4le parental a interdit le t\u00e9l\u00e9chargement de ce type de fichier : \"" + CONTENT_TYPE_MARKER + "\".</h1>").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.logException(e);
			}
		}
    }
    
    public static byte[] getDisabledLicensePage() {
    	if (disabledLicensePage == null) {
    		loadDisabledLicensePage (HomePages.lockedLicensePage());
    	}
    	return disabledLicensePage;
    }

    public static void loadDisabledLicensePage(File file) {
    	disabledLicensePage = readFile (file);
    	
    	if (disabledLicensePage == null) {
			try {
				disabledLicensePage = 
					("<html><head><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\"><title>Licence d\u00e9sactiv\u00e9e</title></head><body>"
					+ "<h1>Licence d\u00e9sactiv\u00e9e</h1><h2>Un usage abusif de cette licence a \u00e9t\u00e9 d\u00e9tect\u00e9. Le logiciel a \u00e9t\u00e9 d\u00e9sactiv\u00e9, " + 
					  "veuillez contacter le support de Webgarde.</h2>" +
					  "<p><a href=\"javascript:history.back()\">Cliquez ici</a> pour revenir en arri\u00e8re.</p></div></body></html>").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.logException(e);
			}
		}
    	disabledPageLength = disabledLicensePage.length;
    }

    public static void loadAdultPage(File file) {
    	adultPage = readFile (file);
    	
    	if (null == adultPage) {
			try {
				adultPage = ("<html><head><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\"><title>Page filtr\u00e9e</title></head><body>"
			               + "<h1>Page filtr\u00e9e</h1><h2>Vous n'avez pas le droit de voir du contenu pour adulte.</h2>"
			               + "<p><a href=\"javascript:history.back()\">Cliquez ici</a> pour revenir en arri\u00e8re.</p></div></body></html>").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.logException(e);
			}
		}
    	blockedPageLength = adultPage.length;
    }
    
    public static byte[] replaceMarker (byte[] page, byte[] marker, byte[] value) {
    	ByteArrayOutputStream stream = new ByteArrayOutputStream ();
    	int index = IOUtils.indexOf (page, marker, 0);
    	if (index < 0)
    		return page;

    	stream.write (page, 0, index);
    	try {
			// write(byte[]) is inherited from OutputStream and declares IOException, which is why
			// only this call is wrapped.
			stream.write (value);
		} catch (IOException e) {
			Logger.logException (e);
		}
    	// Copies the tail after the marker: page.length - index - marker.length bytes starting at
    	// index + marker.length.
    	stream.write (page, index + marker.length, page.length - index - marker.length);

    	return stream.toByteArray ();
    }

	public static URI buildUri (HttpResponse httpResponse) {
		URI uri = null;

		try {
			// A null address throws at the indexOf below; the outer catch logs it and the method
			// returns null.
			String address = httpResponse.getUri ();
	
			if (address.indexOf ("http://") != -1) {
				try {
					uri = new URI (address);
				} catch (URISyntaxException e) {
					// Probably an unescaped url -> try to recover
					int index = address.indexOf ("?");
	
					if (index > 0) {
						uri = new URI (address.substring (0, index));
					} else {
						index = address.indexOf ("/", 8);
						if (index > 0) {
							uri = new URI (address.substring (0, index));
						}
					}
				}
			} else {
				String host = httpResponse.getHeader ("host");
	
				if (null != host && address.indexOf (host) == -1) {
					uri = new URI ("http://" + host + address);
				} else {
					uri = new URI ("http://" + address);
				}
			}
		} catch (Exception e) {
			Logger.logException (e);
		}

		return uri;
	}

	/**
	 * Attempts to connect to the given host and port.
	 *
	 * @param host          the host address to probe
	 * @param port          the port to connect to on the host
	 * @param timeoutMillis the connect timeout in milliseconds
	 * 
	 * @return 0 if it was successful in connecting, 1 if the host is unknown, 2 on any other I/O error
	 */
	public static int probeHost (String host, int port, int timeoutMillis) {
	
		// Port range is not checked here: a port outside 0 to 65535 makes the InetSocketAddress
		// constructor throw IllegalArgumentException, which is not caught.
		if  (host == null) {
			throw new IllegalArgumentException("Host cannot be null");
		}
	
		int result = 0;
	
        Socket socket = null;
        try {
        	socket = new Socket ();
            // open a socket connection
        	InetSocketAddress socketAddress = new InetSocketAddress (host, port);
			// A timeout of 0 means connect waits without limit; an expired timeout raises
			// SocketTimeoutException, which counts as an I/O error.
			socket.connect (socketAddress, timeoutMillis);	
        } catch (UnknownHostException e) {
            result++;
        } catch (IOException e) {
            result = result + 2;
        } finally {
            // The socket is closed in every outcome, including after a successful connect, because
            // only reachability is measured.
            if (socket != null) {
                try {
                    socket.close ();
                } catch (IOException  e) {
                	// unimportant
                }
            }
        }
        
		return result;
	}
	
    public static void loadPartnerPage (File file) {
    	partnerPage = readFile (file);
    	
    	if (null == partnerPage) {
			try {
				partnerPage = ("<html><head><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\"><title>Page filtr\u00e9e par Filtrino</title></head>" +
						"<frameset rows =\"100%\">" +
						"<frame src=\"http://filter.example?blocked=\">" + 
						"</frameset>" +
						"</html>").getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.logException(e);
			}
		}
    	// Overwrites the value loadAdultPage may have set.
    	blockedPageLength = partnerPage.length;
    }
}
