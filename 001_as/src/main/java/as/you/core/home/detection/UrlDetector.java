/*
 * Extends dictionary loading with three optional files read from the same directory once the base
 * load succeeds: a url blacklist (only while debugEnabled), a strict word filter (only while
 * startupEnabled) and an exception list whose name comes from the configuration. A read error on
 * the blacklist or the word filter unloads everything and fails the load. A failure on the
 * exception list is only logged. The getters return null for any file that was not loaded, and
 * callers must check for that.
 */
package as.you.core.home.detection;

import as.you.c.c.ConfigFile;
import app.home.HomePages;
import app.home.HomeStartup;
import as.you.core.home.detection.blacklist.UrlBlacklist;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.io.FilterWordsCodec;
import as.you.wish.words.ExceptionList;
import as.you.wish.words.WordTable;
import as.you.wish.util.Logger;
import as.you.wish.container.ContainerReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Dictionary that also loads the url blacklist, the strict word filter and the exception list
 */
public class UrlDetector extends Dictionary
{
    /**
     * A null result from resolvePath skips the blacklist without a warning.
     */
    private static final String DETECTOR_FILE_NAME = "URLDetector";
    /**
     * WordFilterStep reads this table.
     */
    private WordTable<FilterWordsCodec.FilterEffect> strictWordFilter;
    /**
     * BlacklistStep does nothing while this is null.
     */
    private UrlBlacklist urlBlacklist;

    public WordTable<FilterWordsCodec.FilterEffect> getStrictWordFilter()
    {
        return strictWordFilter;
    }

    public UrlBlacklist getUrlBlacklist()
    {
        return urlBlacklist;
    }

    @Override
    public void unload()
    {
        // The base data is cleared first, then both fields; the failure paths of loadFrom also
        // call this.
        super.unload();
        strictWordFilter = null;
        urlBlacklist = null;
    }

    @Override
    protected boolean loadFrom(String file)
    {
        // When the base load fails, no extra file is read.
        if (super.loadFrom(file))
        {
            if (HomeStartup.debugEnabled)
            {
                String fileName = resolvePath(DETECTOR_FILE_NAME);
                if (null != fileName)
                {
                    // The load argument serves as the parent directory.
                    File detectorFile = new File(file, fileName);
                    if (detectorFile.exists())
                    {
                        try
                        {
                            // If ContainerReader cannot open the stream, raw is closed before the
                            // error is rethrown, which releases the file handle.
                            InputStream raw = openStream(detectorFile);
                            InputStream in;
                            try
                            {
                                in = ContainerReader.openStream(raw);
                            }
                            catch (IOException e)
                            {
                                raw.close();
                                throw e;
                            }
                            try
                            {
                                urlBlacklist = new UrlBlacklist(in);
                            }
                            finally
                            {
                                // The finally block closes the stream even when parsing the
                                // blacklist throws.
                                in.close();
                            }
                        }
                        catch (IOException e)
                        {
                            Logger.logException(e);
                            // A partly loaded dictionary is cleared and reported as failed.
                            unload();
                            return false;
                        }
                    }
                    else
                        Logger.warning("Url Detector file not found");
                }

            }

            // Load strict word filter (internal) 
            if (HomeStartup.startupEnabled)
            {
                File ssFile = new File(file, "workers/ssfilter");
                if (ssFile.exists())
                {
                    try
                    {
                        InputStream in = openStream(ssFile);
                        try
                        {
                            // The object read is cast to the table type that WordFilterStep
                            // returns.
                            strictWordFilter = (WordTable<FilterWordsCodec.FilterEffect>)ContainerReader.readObject(in);
                        }
                        finally
                        {
                            in.close();
                        }
                    }
                    catch (IOException e)
                    {
                        Logger.logException(e);
                        // Same rule as for the blacklist: clear everything and fail.
                        unload();
                        return false;
                    }
                }
                else
                    Logger.warning("Strict Word filter file not found");
            }

            // Try to read exception list
            File ecpFile = new File(file, ConfigFile.getInstance().getString(HomePages.EXCEPTION_LIST_KEY));
            if (ecpFile.exists())
            {
                InputStream in = null;
                try
                {
                    // This file is opened directly rather than through openStream.
                    InputStream raw = new BufferedInputStream(new FileInputStream(ecpFile));
                    try
                    {
                        in = ContainerReader.openStream(raw);
                    }
                    catch (Exception e)
                    {
                        // Closes the raw stream when the container cannot be opened; any Exception
                        // takes this path.
                        raw.close();
                        throw e;
                    }
                    try
                    {
                        // The loaded list is kept by ExceptionList and not in a field of this
                        // class.
                        ExceptionList.load(in);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch (Exception e)
                {
                    // Errors here leave the load successful.
                    Logger.logExceptionWithMessage(e, "Error while loading ecp-list");
                }
            }

            // Success does not depend on the optional files being present.
            return true;
        }
        // Only a failed base load reaches this point.
        return false;
    }
}
