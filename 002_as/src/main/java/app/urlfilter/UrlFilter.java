/*
 * Dictionary that, once the base data has loaded, also loads a URL matcher, a strict word map and
 * an exception list from files in the same directory. loadData runs the base load first and
 * returns false if it fails. The URL matcher is loaded only when HomeStartup.autoStart is set, and
 * the word map only when HomeStartup.defaultEnabled is set. An I/O error on either of those calls
 * unload and fails the whole load, while any error on the exception list is only logged. Pipeline
 * steps reach both structures through the getters, which return null when nothing was loaded.
 */
package app.urlfilter;

import as.you.engine.config.AppConfig;
import as.you.d.j.Dictionary;
import as.you.d.j.b.FilterWordsLoader;
import as.you.app.home.HomePages;
import as.you.app.home.HomeStartup;
import app.urlfilter.blacklist.UrlMatcher;
import as.you.wish.collections.ExceptionList;
import as.you.wish.e.GenericWordMap;
import as.you.wish.g.ContainerReader;
import as.you.wish.logging.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UrlFilter extends Dictionary
{
    /**
     * Key passed to getFileName to look up the matcher's file name; a null name skips the matcher
     * without a warning.
     */
    private static final String URL_DETECTOR_FILE = "URLDetector";
    private GenericWordMap<FilterWordsLoader.Filter> strictWordFilter;
    private UrlMatcher urlDetector;
    
    public GenericWordMap<FilterWordsLoader.Filter> getStrictWordFilter()
    {
        return strictWordFilter;
    }
    
    public UrlMatcher getUrlDetector()
    {
        return urlDetector;
    }

    /**
     * Runs the base unload, then drops both structures so the getters return null until the next
     * successful load.
     */
    @Override
    public void unload()
    {
        super.unload();
        strictWordFilter = null;
        urlDetector = null;
    }
    
    @Override
    protected boolean loadData(String directory)
    {
        if (super.loadData(directory))
        {
            if (HomeStartup.autoStart)
            {
                String filename = getFileName(URL_DETECTOR_FILE);
                if (null != filename)
                {
                    File file = new File(directory, filename);
                    if (file.exists())
                    {
                        try
                        {
                            InputStream raw = openStream(file);
                            // If ContainerReader.open throws, in stays null and the finally closes
                            // the raw stream itself; once open succeeds, closing is left to the
                            // block below.
                            InputStream in = null;
                            try
                            {
                                in = ContainerReader.open(raw);
                            }
                            finally
                            {
                                if (in == null)
                                    raw.close();
                            }
                            try
                            {
                                // The matcher reads its entries from the opened container stream;
                                // the finally closes that stream even when construction throws.
                                urlDetector = new UrlMatcher(in);
                            }
                            finally
                            {
                                in.close();
                            }
                        }
                        catch (IOException e)
                        {
                            // Any I/O error here runs unload, which also undoes the base load, and
                            // reports the whole load as failed.
                            Log.error(e);
                            unload();
                            return false;
                        }
                    }
                    else
                        Log.warn("Url Detector file not found");
                }
            }
            
            // strictWordFilter stays null when defaultEnabled is off or the file is absent;
            // WordFilterStep reads it as is.
            if (HomeStartup.defaultEnabled)
            {
                File file = new File(directory, "workers/ssfilter");
                if (file.exists())
                {
                    try
                    {
                        InputStream in = openStream(file);
                        try
                        {
                            // The object read from the container header is used directly as the
                            // word map.
                            strictWordFilter = (GenericWordMap<FilterWordsLoader.Filter>) ContainerReader.readHeader(in);
                        }
                        finally
                        {
                            in.close();
                        }
                    }
                    catch (IOException e)
                    {
                        Log.error(e);
                        unload();
                        return false;
                    }
                }
                else
                    Log.warn("Strict Word filter file not found");
            }
            
            // The exception-list file name comes from the application config, and this file is
            // read whatever the startup flags are.
            File filter = new File(directory, AppConfig.getInstance().getString(HomePages.EXCEPTION_LIST_KEY));
            if (filter.exists())
            {
                try
                {
                    // This file is opened with a plain buffered file stream rather than through
                    // openStream.
                    InputStream raw = new BufferedInputStream(new FileInputStream(filter));
                    InputStream in = null;
                    try
                    {
                        in = ContainerReader.open(raw);
                    }
                    finally
                    {
                        if (in == null)
                            raw.close();
                    }
                    try
                    {
                        ExceptionList.load(in);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch (Exception e)
                {
                    // Unlike the two files above, any exception here, not only I/O, is logged and
                    // the load still succeeds.
                    Log.error(e, "Error while loading ecp-list");
                }
            }
            
            // Reached whenever the base load succeeded and neither optional file failed; missing
            // files only log warnings.
            return true;
        }
        else
            return false;
    }
}
