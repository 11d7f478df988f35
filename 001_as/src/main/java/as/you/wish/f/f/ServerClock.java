/*
 * Reads one line of text from a date URL over HTTP, with no proxy, and turns its first three
 * colon-separated fields into the year, month and day of a Calendar. getServerCalendar calls
 * fetchServerDatetime, which gets its connection from openConnection; openConnection builds it
 * with createConnection and adds both timeouts. Any failure while fetching is logged and rethrown,
 * wrapped in a plain Exception. toPrintable stands alone and renders raw bytes as one readable
 * line.
 */
package as.you.wish.f.f;

import as.you.wish.util.Logger;
import as.you.wish.young.DateConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Calendar;

public class ServerClock
{

    public static final String LINE_SEPARATOR = "\r\n";
    
    private static final int CONNECT_TIMEOUT = 10000;
    
    private static final int READ_TIMEOUT = 10000;



    public static String fetchServerDatetime(URL url) throws Exception
    {
        String result= null;
        try
        {
            if (Logger.isDebugEnabled())
                Logger.debug("Getting Server Datetime");

            HttpURLConnection con = openConnection(url, CONNECT_TIMEOUT, READ_TIMEOUT);

            // Only exactly 200 is accepted, so any other 2xx status is also treated as a failure.
            if (con.getResponseCode() != 200)
                throw new IOException("Cannot retrieve server datetime");

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), Charset.defaultCharset()));
            try
            {
                result= in.readLine();
                if (Logger.isDebugEnabled())
                    Logger.debug ("Server Datetime: " + result);
            } finally
            {
                in.close(); 
            }
            return result;
        } catch (Exception e)
        {
            Logger.logException(e);
            // The non-200 IOException is wrapped here too, so callers only ever see Exception,
            // with the original as its cause.
            throw new Exception(e);
        }
    }


    public static HttpURLConnection createConnection(URL url)  throws IOException
    {
        HttpURLConnection con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);

        // This is a static, class-wide setting that applies to every HttpURLConnection, not just
        // this one.
        HttpURLConnection.setFollowRedirects(true);

        con.setRequestProperty("Accept-Language", "fr,en");
        return con;
    }

    public static  HttpURLConnection openConnection(URL url, int timeOut, int readTimeout) throws IOException
    {
        HttpURLConnection con= createConnection(url);
        con.setConnectTimeout(timeOut);
        con.setReadTimeout(readTimeout);
        return con;
    }


    public static String toPrintable(byte[] bytes)
    {
        // Bytes are decoded with the platform charset; a space and bytes 0, 5, 6 and 7 become
        // dots, while backspace, form feed, LF and CR become two-character escapes.
        return new String(bytes)
            .replace(' ', '.')
            .replace((char)0, '.')
            .replace((char)5, '.')
            .replace((char)6, '.')
            .replace((char)7, '.')
            .replace("\b", "\\b")
            .replace("\f", "\\f")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\r\n", "\\n");
    }
    
   
    public static Calendar getServerCalendar() throws Exception {
        Calendar cl= Calendar.getInstance();
        String s= fetchServerDatetime(DateConfig.dateUrl);
        // The limit of 4 keeps any further colons inside the fourth field: "Y:M:D:h:m" splits into
        // Y, M, D and "h:m".
        String[] split= s.split(":", 4);
        cl.set(Calendar.YEAR, Integer.parseInt(split[0], 10));
        // Calendar months are zero-based, so a server month of 3 is stored as 2; fields not set
        // here keep the current local time.
        cl.set(Calendar.MONTH, Integer.parseInt(split[1], 10) - 1);
        cl.set(Calendar.DAY_OF_MONTH, Integer.parseInt(split[2], 10));
        return cl;
    }
}
