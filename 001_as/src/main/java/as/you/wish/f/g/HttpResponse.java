package as.you.wish.f.g;

import as.you.wish.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

/**
 * Parses HTTP header and returns several information like response code and content type.
 * Handles both HTTP request and response, and supports other methods than GET/POST,
 * like WebDAV commands PROPFIND, etc.
 */

public class HttpResponse extends HttpHeaderBuffer
{
    /**
     * Header field names.
     */
    public static final String CHUNKED="chunked";

    public static final String CONTENT_ENCODING="content-encoding";

    public static final String TRANSFER_ENCODING = "transfer-encoding";

    public static final String CONTENT_LENGTH="content-length";

    public static final String CONTENT_TYPE= "content-type";

    public static final String COOKIE="Cookie";

    public static final String HOST="host";


    private boolean  parsed;

    // Status line (or request line) variables
    private float httpVersion;
    private int  statusCode;
    private String uri;
    private String startLineText;
    private boolean  isResponse;


    private Properties headers = new Properties();

    /**
     * Additionally to headers, store details about cookies values.
     */
    private Properties cookies;

    private ContentType contentType;


    public final static String HEAD_METHOD = "HEAD";

    private final static HashSet<String> HTTP_METHODS= toSet(new String[] {
        // Classic HTTP methods
        "OPTIONS", "GET", HEAD_METHOD, "POST", "PUT", "DELETE", "TRACE", "CONNECT",
        // WebDAV methods
        "PROPFIND", "PROPPATCH", "COPY", "MOVE", "MKCOL", "LOCK", "UNLOCK"
    }) ;


    private static <E> HashSet<E> toSet(E[] items)
    {
        HashSet<E> set= new HashSet<E>();
        Collections.addAll(set, items);
        return set;
    }


    public HttpResponse(byte[] buffer, int start, int position)
    {
        super(buffer, start, position);
    }



    /**
     * The parsed flag is set before parsing starts, so a failed parse is never retried. Later
     * calls only report whether the parse was aborted.
     */
    private boolean ensureParsed()
    {
        if (!parsed)
        {
            parsed = true;
            parseStatusLine();
            skipLineEnd();

            // Parse header lines as long as a further line end is found.
            int pos;
            // Header lines are read until no further CR LF follows the position or the parse has
            // been aborted.
            while (!isAborted() && ((pos= findLineEnd()) > 0))
            {
                parseHeaderLine(pos);
                skipLineEnd();
            }
        }

        return !isAborted();
    }


    /**
     * Parse the Status line of the request, which can be either a request line or a response line.
     * Even if response status line is usually conform to HTTP specs, we allow some relaxed parsing of that line.
     */

    protected void parseStatusLine()
    {
        int lineEnd = findLineEnd();
        if (lineEnd <= 0)
        {
            if (Logger.isWarningEnabled())
                Logger.warning("Strange header (contains only status): " + toString());

            // When there is no line end, the whole buffer is treated as the status line.
            lineEnd = end;
        }

        int pos;
        String term;

        // Find the next space
        pos = indexOf(' ');
        if (pos <= 0 || pos >= lineEnd)
            abort("Invalid Status Line (cannot find first space character)");

        else
        {
            // Read the first term: the HTTP version of a response or the method of a request.
            term = readString(pos);
            // "HTTP/1.1" has 8 characters; the text after "HTTP/" is parsed as the version, so
            // "1.1" gives 1.1f.
            if (term.length() == 8 && term.startsWith("HTTP/"))
            {
                isResponse= true;
                httpVersion = Float.parseFloat(term.substring(5));
            }
            else if (HTTP_METHODS.contains(term))
            {
                isResponse= false;
                startLineText= term;
            }
            else
            {
                abort("Invalid header start: " + term);
                return;
            }

            position = pos;
            skipSpaces(); // skip spaces


            // Find the second space.
            pos = indexOf(' ');
            if (pos <= 0 || pos >= lineEnd)
            {
                if (isResponse)
                {
                    // A response line with no reason phrase, such as "HTTP/1.1 200", is tolerated:
                    // the status code is read up to the end of the line.
                    pos = lineEnd;
                if (Logger.isWarningEnabled())
                    Logger.warning("Invalid Status line: '" + new String(buffer, start, lineEnd - start) +"'");

                }
                else
                {
                    abort("Invalid Status Line (cannot find second space character)");
                    return;
                }
            }

            if (isResponse)
            {
                term = readString(pos);
                try
                {
                    statusCode = Integer.parseInt(term);
                } catch (NumberFormatException e)
                {
                    abort("Invalid status: " + term);
                    return;
                }
            }
            else
                uri = readString(pos);


            // Read the rest of the line.
            position = pos;
            // Spaces are skipped only when text follows the status code or URI, so an empty reason
            // phrase leaves position at lineEnd.
            if (position != lineEnd)
                skipSpaces(); // skip spaces
            if (isResponse)
                startLineText = readString(lineEnd);
            else
            {
                term = readString(lineEnd);
                if (term.length() == 8 && term.startsWith("HTTP/"))
                    httpVersion = Float.parseFloat(term.substring(5));

                else
                {
                    abort("Invalid HTTP version: " + term);
                    return;
                }
            }

            position = lineEnd;
        }
    }

    /**
     * Parse one header line (key: value(s)) ending at the given position.
     */
    protected void parseHeaderLine(int pos)
    {
        int separator = indexOf(':');
        // The colon must come before the end of this line; otherwise it belongs to a later line,
        // and the current line is skipped.
        if (separator <=0 || separator >= pos)
        {
            if (Logger.isWarningEnabled())
                Logger.warning("Ignore invalid field (cannot find ':') \n" + toString());

            position = pos;
            return;
        }

        // Use lowercase for header names. Sometimes, they use uppercase and we expect it to be valid.
        String key = readString(separator).trim().toLowerCase();

        // Skip ':'
        position= separator +1;

        // Skip spaces after ':'
        skipSpaces();

        // If there is nothing after ':', ignore header.
        if (position >= pos)
        {
            if (Logger.isWarningEnabled())
                Logger.warning("Ignoring empty field: " + key);

            position= pos;
            return;
        }


        String origValue = headers.getProperty(key);
        String value = readString(pos).trim();

        // Repeated headers are joined with ", ", so "a" and then "b" are stored as "a, b".
        // Content-Length is never merged; a later value replaces the earlier one.
        if (origValue != null && allowsMerge(key))
            // We only merge values of repeated keys when they allow merging.
            appendHeader(key, origValue, value);

        else
        {
            putHeader(key, value);
        }
        position = pos;
    }


    /**
     * Save the given header value for the given field, after removing SDCH from the encoding header.
     */

    private void putHeader(String key, String value)
    {
        // Keys are already lowercase at this point; equalsIgnoreCase still matches them.
        if (isEncodingHeader(key))
            value = removeSdch(value);

        headers.put(key, value);
    }


    /**
     * Remove sdch value from an encoding header.
     *
     * @param value the header value
     * @return the same value without any reference to the sdch encoding.
     */
    private String removeSdch(String value)
    {
        // Only the first occurrence is removed, along with its comma and the spaces next to it. For
        // example, "gzip,sdch,br" becomes "gzip,br" and "sdch,gzip" becomes "gzip".
        final String sdch = "sdch";
        int index = value.indexOf(sdch);
        if (index >= 0)
        { // there's sdch in the header, remove it
            if (index == 0)
            {
                if (index == value.length()- sdch.length())
                    value = value.substring(sdch.length());

                else
                    value = value.substring(sdch.length() +1).trim();

            }
            else if (index == value.length()- sdch.length())
            {
                value = value.substring(0, index).trim();
                value = value.substring(0, value.length()-1);
            }

            else
                value = value.substring(0, index)
                + value.substring(index + sdch.length() +1).trim();

            if (Logger.isWarningEnabled())
                Logger.warning("Skipping " + sdch +"  encoding in " + value);
        }

        return value;
    }

    private boolean isEncodingHeader(String key)
    {
        return "Accept-Encoding".equalsIgnoreCase(key) ||
               "Content-Encoding".equalsIgnoreCase(key);
    }


    private void appendHeader (String key, String origValue, String value)
    {
        putHeader(key,  origValue + ", " + value);
    }


    private boolean allowsMerge(String key)
    {
        return !"Content-length".equalsIgnoreCase(key);
    }


    public float getHttpVersion()
    {
        ensureParsed();
        return httpVersion;
    }

    public String getUri()
    {
        ensureParsed();
        return uri;
    }


    public int getStatusCode()
    {
        ensureParsed();
        return statusCode;
    }


    public boolean isRequest()
    {
        ensureParsed();
        return ! isResponse;
    }


    public boolean isResponse()
    {
        ensureParsed();
        return isResponse;
    }


    public String getReasonPhrase()
    {
        ensureParsed();
        return isResponse ? startLineText : null;
    }

    public String getMethod()
    {
        ensureParsed();
        return isResponse ? null : startLineText;
    }

    public String getHeader(String key)
    {
        ensureParsed();
        // Header keys are stored in lowercase, so the lookup key is lowercased the same way.
        return headers.getProperty(key.toLowerCase());
    }


    public ContentType getContentType()
    {
        if (contentType != null)
            return contentType;

        ensureParsed();
        // When there is no Content-Type header, null is passed to ContentType. The result is
        // cached after the first call.
        contentType = new ContentType(getHeader(CONTENT_TYPE));
        return contentType;
    }


    /**
     * Return the value of a cookie (after the request header has been parsed).
     *
     * @param name  the cookie name.
     * @return the corresponding cookie value, or null if not found.
     */
    public String getCookie(String name)
    {
        ensureParsed();
        return ! isResponse && cookies != null ? cookies.getProperty(name) : null;
    }


    /**
     * Status codes 101, 204 and 304 never have a body. A chunked transfer encoding always means a
     * body is present. Otherwise a body is assumed unless Content-Length is 0, and a missing
     * Content-Length also counts as a body. A non-numeric length throws NumberFormatException.
     */
    public boolean hasBody()
    {
        boolean hasBody = true;
        switch (getStatusCode())
        {
        case 101: // Switch protocol.
        case 204: // no content/no body (204)
        case 304: // not modified: no body
            hasBody = false;
            break;

        default: // do nothing.
        }

        if (!hasBody)
            return false;

        String transferEncoding = getHeader(TRANSFER_ENCODING);
        if (transferEncoding != null && transferEncoding.equalsIgnoreCase(CHUNKED))
            return true;

        String header = getHeader(CONTENT_LENGTH);
        return header == null || Long.parseLong(header) > 0;
    }
}
