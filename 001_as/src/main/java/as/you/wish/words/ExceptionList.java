/*
 * Holds one shared UrlFilter built from a stream and reports whether a URI matches it; while no
 * filter is loaded, every URI counts as not excepted.
 */
package as.you.wish.words;

import as.you.wish.util.Logger;

import java.io.InputStream;
import java.net.URI;

public class ExceptionList
{
    private static UrlFilter container = null;
    
    public static void load(InputStream inputStream)
    {
        try
        {
        	// A null stream, like a failed construction below, leaves any earlier filter in place.
        	if (inputStream != null)
        	{
        		container = new UrlFilter(inputStream);
        	}
        }
        catch (Exception e)
        {
            Logger.logExceptionWithMessage(e, "Could not load exception container.");
        }
    }
    
    public static boolean isExcepted(URI uri) 
    {
        return container != null && container.matches(uri);
    }
}
