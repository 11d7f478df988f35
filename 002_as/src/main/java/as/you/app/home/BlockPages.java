/*
 * Holds the HTML bodies sent back when a request is blocked or fails, plus a fixed HTTP 200 header
 * that goes before them. Each loadX method reads a page from a file and falls back to a built-in
 * French UTF-8 page when the file is null or unreadable. Three getters load their page lazily from
 * HomePages on first use. replaceErrorMarker splices text into a page at a marker, buildUri
 * rebuilds a request's absolute URI, and probeHost tests TCP reachability. All state lives in
 * static fields, with no locking.
 */
package as.you.app.home;

import as.you.wish.util.Log;
import as.you.wish.common.util.IOUtils;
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

/**
 * This class contains strings describing block pages HTML
 */
public class BlockPages {
    public static       boolean enabled                 =true;
    public static       byte[]  expiredPage;
    public static       byte[]  adultPage;
    public static       byte[]  disabledPage;
    public static       byte[]  blockedNavigationPage;
    public static       byte[]  timeoutPage;
    public static       byte[]  fileExtensionPage;
    public static       byte[]  errorPage;
    /**
     * Stays null if building it in the static block fails; it ends with a blank line so a page
     * body can follow directly.
     */
    public static       byte[]  httpHeader              =null;
    public static       byte[]  framedBlockPage;
    public static       byte[]  parentalExpiredPage;
    /**
     * Set by both loadAdultPage and loadFramedBlockPage, so it holds the length of whichever of
     * the two ran last.
     */
    public static       int     pageLength;
    public static       int     disabledPageLength;
    /**
     * Byte position of "<!--error-->" in errorPage as reported by IOUtils.indexOf; set only by
     * loadErrorPage.
     */
    public static       int     errorMarkerOffset;
    public static       int     errorMarkerEnd;
    /**
     * Appears literally in the default file-extension page; nothing in this class substitutes it.
     */
    public final static String  CONTENT_TYPE_PLACEHOLDER="@CONTENT_TYPE@";
    static{
        try {
            // Fixed header: status 200 even for block pages, no Content-Length, and no-store so
            // the response is not cached.
            httpHeader=(
                    "HTTP/1.1 200 OK\r\n"+
                    "Content-Type: text/html\r\n"+
                    "Cache-Control:no-store\r\n\r\n").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.error(e);
        } catch (ExceptionInInitializerError e) {
            Log.error(e,"ExceptionInInitializerError (HomeUtils): "+ e.getMessage());
        }
    }

    /**
     * Returns null for a null file or on any exception while opening or reading, which makes each
     * loadX method use its built-in page. The stream is closed in finally even when reading fails.
     */
    private static byte[] readFile(File f) {
        byte[] b = null;
        if (f != null) {
            try {
                InputStream is = new FileInputStream(f);
                try {
                    b  =IOUtils.toByteArray(is);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
        return b;
    }



        
    public static void loadErrorPage(File f) {
        errorPage = readFile(f);
        if (null == errorPage) {
            try {
                // The fallback places the marker inside an h3, so text spliced in by
                // replaceErrorMarker appears as a heading.
                errorPage = (
                        "<html><head><title>Erreur lors du chargement de la page</title><meta http-equiv=\"content-type\" content=\"text/html" +
                        "\u0020charset=UTF-8\"></head><body><div><h2>Une erreur est survenue</h2><h3><!--error--></h3>Veuillez v\u00e9rifier l'url entr\u00e9e</div></body></html>"
                ).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.error(e);
            }
        }
        errorMarkerOffset=IOUtils.indexOf(errorPage, "<!--error-->".getBytes(),0);
        // The marker is 12 characters long, so an offset of 200 gives an end of 212, the first
        // byte after the marker.
        errorMarkerEnd=errorMarkerOffset+"<!--error-->".length();
    }

        
    public static void loadExpiredPage(File f) {
        expiredPage= readFile(f);
        if (null == expiredPage) {
            try {
                expiredPage = ("<html><head><title>Licence LiveMark expir\u00e9e.</title><meta http-equiv=\"content-type\" content=\"text/html" +
                                "\u0020charset=UTF-8\"></head><body><div><h1>Votre licence a atteint sa date" +
                                "\u0020d'expiration. Veuillez acheter une autre licence.</h1>"
                ).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.error(e);
            }
        }
    }

        
    /**
     * The default text contains the literal token DATE_EXP, which this method does not replace.
     */
    public static void loadParentalExpiredPage(File f) {
        parentalExpiredPage= readFile(f);
        if (null == parentalExpiredPage) {
            try {
                parentalExpiredPage = ("<html><head><title>Licence Contr\u00f4le Parental bient\u00f4t expir\u00e9e." +
                                       "</title><meta http-equiv=\"content-type\" content=\"text/html" +
                                       "\u0020charset=UTF-8\"></head><body><div><h1>Attention !</h1>" +
                                       "<h2>Votre licence expire le DATE_EXP." +
                                       "Veuillez rafraichir la page pour continuer votre navigation.</h1>"
                ).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.error(e);
            }
        }
    }

    /**
     * Returns the Blocked Navigation Page.
     * If it isn't set the default page will be loaded.
     * 
     * @return the Blocked Navigation Page
     */
    public static byte[] getBlockedNavigationPage() {
        // Loaded on first call; if both the file and the fallback fail, the field stays null and
        // the next call tries again.
        if (blockedNavigationPage==null)
            loadBlockedNavigationPage(HomePages.getBlockedNavigationFile());
        return blockedNavigationPage;
    }

        
    public static void loadBlockedNavigationPage(File f) {
        blockedNavigationPage = readFile(f);
        if (null == blockedNavigationPage) {
            try {
                blockedNavigationPage = ("<html><head><title>Navigation interdite.</title><meta http-equiv=\"content-type\" content=\"text/html" +
                                "\u0020charset=UTF-8\"></head><body><div><h1>Vous avez tent\u00e9 d'obtenir une page hors des horaires autoris\u00e9s.</h1>"
                ).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.error(e);
            }
        }
    }

    /**
     * Returns the Timeout page.
     * If it isn't set the default page will be loaded.
     * 
     * @return the Timeout page
     */
    public static byte[] getTimeoutPage() {
        // Loaded from HomePages.getQuotaExceededPage only while no page is set; a page set earlier
        // through loadTimeoutPage is kept.
        if (timeoutPage==null)
            loadTimeoutPage(HomePages.getQuotaExceededPage());
        return timeoutPage;
    }

        
    public static void loadTimeoutPage(File f) {
        timeoutPage = readFile(f);
        if (null == timeoutPage) {
            try {
                timeoutPage = (
                        "<html><head><title>Temps de connexion d\u00e9pass\u00e9.</title><meta http-equiv=\"content-type\" content=\"text/html" +
                                "\u0020charset=UTF-8\"></head><body><div><h1>La page \u00e0 laquelle vous souhaitez acc\u00e9der a \u00e9t\u00e9 bloqu\u00e9e" +
                                "\u0020car vous avez d\u00e9pass\u00e9 votre quota de temps de connexion.</h1>"
                ).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.error(e);
            }
        }
    }

        
    public static void loadFileExtensionPage(File f) {
        fileExtensionPage = readFile(f);
        if (null == fileExtensionPage) {
            try {
                fileExtensionPage = (
                        "<html><head><title>Extension de fichier non autoris\u00e9e.</title><meta http-equiv=\"content-type\" content=\"text/html" +
                                "\u0020charset=UTF-8\"></head><body><div><h1>Le contenu auquel vous souhaitez acc\u00e9der a \u00e9t\u00e9 bloqu\u00e9e" +
                                "\u0020car l'administrateur du contr\u00f4le parental a interdit le t\u00e9l\u00e9chargement de ce type de fichier : \""+
                                CONTENT_TYPE_PLACEHOLDER+"\".</h1>"
                ).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.error(e);
            }
        }
    }

        
    /**
     * Returns the Disabled Page.
     * If it isn't set the default page will be loaded.
     * 
     * @return the Disabled Page
     */
    public static byte[] getDisabledPage() {
        // Loaded from HomePages.getLockedLicensePage only while no page is set; loadDisabledPage
        // also updates disabledPageLength.
        if (disabledPage==null)
            loadDisabledPage(HomePages.getLockedLicensePage());
        return disabledPage;
    }

    /**
     * Loads the disabled page
     * @param f the disabled page file
     */
    public static void loadDisabledPage(File f) {
        disabledPage = readFile(f);
        if (disabledPage == null){
            try {
                disabledPage = (
                        "<html><head><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\">" +
                                "<title>Licence d\u00e9sactiv\u00e9e</title></head><body><h1>Licence d\u00e9sactiv\u00e9e</h1>" +
                                "<h2>Un usage abusif de cette licence a \u00e9t\u00e9 d\u00e9tect\u00e9. Le logiciel a \u00e9t\u00e9 d\u00e9sactiv\u00e9, veuillez contacter le support de LiveMark Family.</h2>"+
                                "<p><a href=\"javascript:history.back()\">Cliquez ici</a> pour revenir en arri\u00e8re.</p></div></body></html>"
                ).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.error(e);
            }
        }
        disabledPageLength=disabledPage.length;
    }


    /**
     * Loads the Adult Page
     * @param f the Adult Page file
     */
    public static void loadAdultPage(File f) {
        adultPage = readFile(f);
        if (null == adultPage) {
            try {
                adultPage = (
                        "<html><head><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\">" +
                                "<title>Page filtr\u00e9e</title></head><body><h1>Page filtr\u00e9e</h1>" +
                                "<h2>Vous n'avez pas le droit de voir du contenu pour adulte.</h2>"+
                                "<p><a href=\"javascript:history.back()\">Cliquez ici</a> pour revenir en arri\u00e8re.</p></div></body></html>"
                ).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.error(e);
            }
        }
        pageLength=adultPage.length;
    }

    /**
     * Creates a web page, replacing the error mark with the specified error string
     * @param page the webpage (html)
     * @param marker the error mark
     * @param error the error string
     * @return the web page (html) with marker replaced by the error string
     */
    public static byte[] replaceErrorMarker(byte[] page, byte[] marker, byte[] error) {
        // Only the first occurrence of marker is replaced. For page "ab<!--error-->cd" and error
        // "X", the marker is found at 2. Bytes 0-1 are copied, then "X", then the 2 bytes from
        // index 14, giving "abXcd".
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        int markerOffset=IOUtils.indexOf(page, marker,0);
        // Without a marker, the same array is returned, not a copy.
        if (markerOffset < 0)
            return page;
        bos.write(page, 0, markerOffset);
        try {
            // The write goes only to memory; the catch exists because the inherited write(byte[])
            // declares IOException.
            bos.write(error);
        } catch (IOException e) {
            Log.error(e);
        }
        bos.write(page, markerOffset + marker.length, page.length - markerOffset - marker.length);
        return bos.toByteArray();
    }

    /**
     * Creates an URI from the specified Request
     * @param request the current Request
     * @return the created URI
     */
    public static URI buildUri(HttpResponse request) {
        // Returns null when no URI can be built: every exception is logged and swallowed,
        // including one from a retry or from a null request URI.
        URI              uri           = null;
        try {
            String requestUri = request.getRequestUri();
            if (requestUri.indexOf("http://") != -1) {
                try {
                    uri = new URI(requestUri); //Absolute request URI
                } catch (URISyntaxException e) {
                    // Unparsable URI: retry without the query string, else without the path
                    int         questionMark = requestUri.indexOf("?");
                    if (questionMark > 0) {
                        uri = new URI(requestUri.substring(0, questionMark));
                    }
                    else {
                        int slash=requestUri.indexOf("/", 8);
                        if (slash > 0) {
                            uri = new URI(requestUri.substring(0, slash));
                        }
                    }
                }
            }
            else {
                String hostHeader = request.getHeader("host");
                if ((null != hostHeader)&& (requestUri.indexOf(hostHeader) == -1)) {
                    uri = new URI("http://" + hostHeader + requestUri); //Relative request URI, prefixed with the Host header
                }
                else {
                    uri = new URI("http://" + requestUri);
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
        return uri;
    }

    
    /**
     * Probe the host for connectivity on the specified port.
     * 
     * @param host               the host to probe (not <code>null</code>)
     * @param port               the port to probe
     * @param connectTimeout        the connection timeout for the probe
     * @throws IllegalArgumentException if host is <code>null</code>
     * @return integer, least significant bits represent state #1: 0=success, 1=unknowHost #2: 0=success, 2=connect failed
     */
    public static int probeHost(String host, int port, int connectTimeout) {
        // Only one catch branch can run, so the result is 0 on connect, 1 when the name does not
        // resolve, or 2 for any other IOException, timeouts included. A connectTimeout of 0 waits
        // without limit. A port outside 0-65535 makes InetSocketAddress throw
        // IllegalArgumentException to the caller.
        if (host == null)
            throw new IllegalArgumentException("Host cannot be null");

        int result = 0;
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
        } catch (UnknownHostException ex) {
            result ++;
        } catch (IOException ex) {
            result += 2;
        } finally {
            // The socket is closed whatever the outcome, and a failed close is ignored so it
            // cannot change the result.
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException ignore) {}
        }
        return result;
    }


    
    /**
     * The default page is a single full-height frame that loads a fixed block-page address with an
     * empty blocked parameter.
     */
    public static void loadFramedBlockPage(File f) {
        framedBlockPage = readFile(f);
        if (null == framedBlockPage) {
            try {
                framedBlockPage = (
                        "<html><head><meta http-equiv=\"content-type\" content=\"text/html charset=UTF-8\">" +
                                "<title>Page filtr\u00e9e par Filtrix</title></head>" +
                                "<frameset rows =\"100%\"><frame src=\"http://blockpage.example?blocked=\">" +
                                "</frameset></html>"
                ).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.error(e);
            }
        }
        pageLength=framedBlockPage.length;
    }

}
