package as.you.app.home.update;

import app.home.HomeStartup;
import as.you.c.c.ProductRegistry;
import as.you.like.AdminUtil;
import as.you.like.FileModes;
import as.you.wish.AppException;
import as.you.wish.OperationException;
import as.you.wish.util.SharedTimer;
import as.you.wish.core.util.HexUtils;
import as.you.wish.core.util.NativeLoader;
import as.you.wish.util.Logger;
import as.you.wish.util.Environment;
import as.you.wish.f.c.PlistParser;
import as.you.wish.f.d.DeleteException;
import as.you.wish.f.d.FileDeleter;
import as.you.wish.f.f.ServerClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Check for updates and launch update process for the application.
 */
public class Updater extends TimerTask {
	
	/**
	 * The plist name is the application name plus ".plist", resolved against the base URL in
	 * setPlistUrl.
	 */
	private static String plistFileName = AdminUtil.getAppName() + ".plist";
    /**
     * Plist URL assembled from the base URL and plist file name
     */
	private static URL plistUrl;	
    
    private static PublicKey publicKey;
    
    private static String executableName;
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This still fits in int arithmetic.
     */
    private static final long checkIntervalMillis = 24 * 60 * 60 * 1000;
    
    public static final String UPDATE_KEY = "update";
    /**
     * Name of the automatic update preference.
     */    
    public static final String AUTO_UPDATE_KEY = "auto";
    public static final int PRIORITY_NONE = 0;
    public static final int PRIORITY_MINOR = 1;
    public static final int PRIORITY_CRITICAL = 2;
    /**
     * Shares the value 2 with PRIORITY_CRITICAL but belongs to the AUTO_UPDATE_KEY preference, not
     * the priority preference.
     */
    public static final int AUTO_UPDATE_ALL = 2;
    public static final String PRIORITY_KEY = "priority";
    private static final String LAST_CHECK_DATE_KEY = "lastcheckdate";
    private static final String UPDATE_FILE_PREFIX = "lmupdate";
    
    private static final String ARCHIVE_URL_KEY = "archiveURL";
    private static final String ARCHIVE_SIG_KEY = "archiveSig";
    private static final String FORMAT_KEY = "format";
    private static HomeStartup exitHandler;
    
    /**
     * Runs once when the class loads, before initialize2, and clears what earlier update runs left
     * behind. Any failure is only logged, so loading the class never fails here.
     */
    static
    { 
    	
        // Set executable name
        switch (NativeLoader.getOsType())
        {
            case MacOS:
            	executableName = "livemark-updater";
            	break;
            case Win32:
                executableName = "Livemark-Updater.exe";
                break;
            // On other OS types executableName stays null, so the filter above matches no file by
            // that name.
            default:
                Logger.warning("Unsupported OS type=" + NativeLoader.getOsType());
        }
        // Remove any existing update directories and updater executables
        try
        {
            String uPath = AdminUtil.getUpdateDirectory();
            if (null != uPath)
            {
                File updateDirectory = new File(uPath);
                File[] files = updateDirectory.listFiles(new FileFilter()
                {
                    public boolean accept(File file)
                    {
                        // Because && binds tighter than ||, only directories need the prefix. An
                        // entry named like the executable, or starting with "toDel", matches
                        // whether it is a file or a directory.
                        return file.exists() && (file.isDirectory() && file.getName().startsWith(UPDATE_FILE_PREFIX)
                                || file.getName().equals(executableName)
                                || file.getName().startsWith("toDel"));
                    }
                });
                if (files != null)
                {
                    for(File file : files)
                    {
                        FileDeleter.delete(file);
                    }
                }
            }
        }
        catch(Throwable t)
        {
            Logger.logException(t);
        }
    }
	/**
	 * Initialize updater with application-specific parameters.
	 * @param au base URL where the plist and the distributions are located
	 * @param exitHandler  called to exit the application when updating
	 */
    public static void initialize2(URL au, HomeStartup exitHandler)
    {
    	Updater.exitHandler = exitHandler;
        setPlistUrl(au);
    }
    
    private static void setPlistUrl(URL baseUrl)
    {
    	// Make sure that base URI ends with a /
        String baseURI = baseUrl.toExternalForm();
        // Without the slash the file name would be glued to the last path segment. For example,
        // base "dist" becomes "dist/" followed by plistFileName.
        if (!baseURI.endsWith("/"))
        	{
        		baseURI += "/";
        	}

        // Append plist filename
        baseURI += plistFileName;

        // Set plist URL
        try
        {
        	plistUrl = new URL(baseURI);
        }
        catch (MalformedURLException ex)
        {
            throw new AppException("Could not setup a software update URL as " + baseURI, ex);
        }
    }
    
    /**
     * Instances are only created by checkOnce and scheduleUpdates.
     */
    private Updater()
    {
    	// Empty
    }
    
    /**
     * 
     * @return the DSA public key used to verify downloaded archives
     * @throws IOException
     */
    private static PublicKey getPublicKey() throws IOException
    {
        // Built on first use from the X.509-encoded DSA key bytes, then cached in the static
        // field.
        if (publicKey == null)
        {
            try
            {
                byte[] keyBytes = PublicKeyData.load();
                X509EncodedKeySpec x509spec = new X509EncodedKeySpec(keyBytes);
                KeyFactory kf = KeyFactory.getInstance("DSA");
                publicKey = kf.generatePublic(x509spec);
            }
            catch (Exception e)
            {
                throw new AppException("Could not get public key", e);
            }
        }
        return publicKey;
    }
    
    /**
     * Downloads and parses the update property list.
     * @return the property list as a map
     * @throws IOException if the list is unreachable or invalid
     */
    public static Map<String, Object> fetchPlist() throws IOException
    {
    	Logger.info("Getting update plist from " + plistUrl);
    	// Ensure that the plist URI has been set (this happens in the initialize2() method)
    	Map<String, Object> properties;
    	// fetchPlist cannot run before initialize2 has set the URL.
    	if (plistUrl == null)
        {
    		throw new IllegalArgumentException("plistURI should be set. See initialize()");
        }
    	
    	// Get the update plist from the server
    	HttpURLConnection connection = ServerClock.createConnection(plistUrl);
    	int resp = connection.getResponseCode();
    	if(resp == 200)
        {
    		// Parse plist
    		Object obj = PlistParser.parse(connection.getInputStream());
            // Only a dictionary at the top level of the property list is accepted.
            if (obj == null || !(obj instanceof Map))
            	{
            		throw new IOException("Update property list " + (obj == null ? "null." : "invalid."));
            	}
            properties = (Map) obj;
        }
        else
        {
            throw new IOException("Update property list unreachable (http  " + resp + ") : " + plistUrl);
        }

        return properties;
    }
    
    public static Preferences prefs()
    {
        // All update preferences, including the last check date and priority, live under this
        // single node.
        return Environment.getPreferences().node("com/ralmelix/livemark/update");
    }
    
    @SuppressWarnings("unchecked")
	public void run()
    {
    	Logger.info("run");
        try
        {
            // The preference defaults to AUTO_UPDATE_ALL, so without a stored value updates are
            // applied automatically. 0 disables checking. Other positive values only record that
            // an update exists.
            int autoUpdate = prefs().getInt(AUTO_UPDATE_KEY, AUTO_UPDATE_ALL);
            if (autoUpdate > 0)
            {
                // Default
                prefs().putInt(PRIORITY_KEY, PRIORITY_NONE);
                
                // Get plist
                Map<String, Object> plist = fetchPlist();
                
                // Get our current version and the latest critical updates version
                int version = ProductRegistry.getVersion();
                Logger.info("Current version: " + version);
                Number crit = (Number) plist.get("lastCritical");
                if (crit != null)
                {
                    Logger.info("Update critical version: " +  crit.intValue());
                }
                // A critical update takes precedence. Minor versions are only looked at when no
                // newer critical version exists. Example: lastCritical 12 with current version 11
                // applies or flags the update.
                if (crit != null && crit.intValue() > version)
                {
                    Logger.info("Critical update available");
                    // Critical updates
                    if (autoUpdate == AUTO_UPDATE_ALL)
                    {
                        Logger.info("auto update");
                        // applyUpdate shuts the application down and starts the helper. The return
                        // also skips the preference sync below.
                        applyUpdate(plist);
                        return;
                    }
                    else
                    {
                        // Store last date we got a critical update
                        prefs().putLong(LAST_CHECK_DATE_KEY, System.currentTimeMillis());
                        prefs().putInt(PRIORITY_KEY, PRIORITY_CRITICAL);
                        Logger.info("Critical update available");
                        return;
                    }
                }
                else
                {
                    // Minor updates
                    Number last = (Number) plist.get("lastMinor");                  
                    if(null != last)
                    {
                        Logger.info("Current minor version: " + last.intValue());
                    }
                    if (last != null && last.intValue() > version)
                    {
                        if (autoUpdate == AUTO_UPDATE_ALL)
                        {
                        	Logger.info("auto update");
                            applyUpdate(plist);
                        }
						else
						{
							// Store last date we got a minor update
							prefs().putLong(LAST_CHECK_DATE_KEY, System.currentTimeMillis());
							prefs().putInt(PRIORITY_KEY, PRIORITY_MINOR);
							Logger.info("Minor update available");
							return;
						}
                    }
                    else
                    {
                        // Store last date we successfully checked for updates
                        prefs().putLong(LAST_CHECK_DATE_KEY, System.currentTimeMillis());
                        prefs().putInt(PRIORITY_KEY, PRIORITY_NONE);
                        Logger.info("Software is up to date");
                    }
                }
                // Only the paths that reach this point sync. The early returns above leave writing
                // the stored values to the Preferences implementation.
                try
                {
                	prefs().sync();
                }
                catch (BackingStoreException ex)
                {
                    // This is not terrible, so just log it
                	Logger.logException(ex);
                }
            }            
        }
        catch(IOException ex)
        {
        	Logger.debug(ex.getMessage());
        }
        catch(AppException ex)
        {
            // A failed download is logged, so the scheduled task keeps running.
            Logger.logException(ex);
        }
    }
    
    public static void checkOnce()
    {
        if (plistUrl != null)
        {
            // Holding the class monitor serializes this check with applyUpdate, which is static
            // synchronized on the same monitor.
            synchronized (Updater.class)
            {
            	Logger.info("Checking for updates once.");
                new Updater().run();
            }
        }
        else
        	throw new IllegalArgumentException("updater not initialized");
    }
    
    
    public static void scheduleUpdates()
    {
    	if(plistUrl != null)
    	{
    		synchronized(Updater.class)
    		{
    			// The first check runs 5000 ms after scheduling, then once every
    			// checkIntervalMillis.
    			SharedTimer.scheduleRepeatingAtDate(new Updater(),
    					new Date(System.currentTimeMillis() + 5000), checkIntervalMillis);

                Logger.info("Update daemon launched");
    		}
    	}
    	else
    		throw new IllegalArgumentException("updater not initialized");
    }
    
    public static void checkForUpdates()
    {
        checkOnce();
    }

    public static void updateNow() throws IOException
    {
    	Logger.info("update now");
        applyUpdate(fetchPlist());
    }
    
    /**
     * Downloads, verifies and unpacks the update archive, shuts the
     * application down and starts the update helper.
     * @param plist the update property list
     * @throws IOException
     */
    private static synchronized void applyUpdate(Map<String, Object> plist) throws IOException
    {
    	Logger.info("update");
        String packageFormat = (String) plist.get(FORMAT_KEY);
        if(packageFormat == null)
        {
            packageFormat = "zip";
        }
        
        String archiveURL = (String) plist.get(ARCHIVE_URL_KEY);
        String sha1 = (String) plist.get(ARCHIVE_SIG_KEY);
        
        // Despite the variable name, this value is the hex form of the SHA1withDSA signature that
        // saveAndVerify checks against the downloaded bytes.
        if (Environment.isNullOrEmpty(sha1))
        {
            throw new IOException("Property list invalid, SHA1 absent or incorrect");           
        }
        if (Environment.isNullOrEmpty(archiveURL))
        {
            throw new IOException("Property list invalid, archive URL absent");
        }
        File archive = downloadArchive(archiveURL, packageFormat, HexUtils.fromHex(sha1));
        // unzip the archive
        File tmpDirectory = new File(archive.getParentFile(), archive.getName().substring(0,
                archive.getName().lastIndexOf(".")));
        // mkdir also fails when the directory already exists. Either failure removes both the
        // archive and the directory before throwing.
        boolean fail = !tmpDirectory.mkdir();
        fail |= !unzip(archive, tmpDirectory);
        if (fail)
        {
            FileDeleter.delete(archive);
            FileDeleter.delete(tmpDirectory);
            throw new IOException("Could not uncompress software update archive");
        }
        // Delete the downloaded archive
        FileDeleter.delete(archive);
        // The application is shut down before the helper starts. A non-zero shutdown code is
        // logged and passed on to runUpdateHelper.
        int exceptionCode = exitHandler.shutdown(null);
        if(exceptionCode != 0)
        {
            Logger.warning("Shutdown with exit code " + exceptionCode);
        }
        runUpdateHelper(tmpDirectory, exceptionCode);
    }
    
    /**
     * Downloads the update archive into a temporary file and verifies its signature.
     * @param remoteLink
     * @param packageFormat
     * @param signature
     * @return the downloaded archive
     * @throws IOException
     */
    private static File downloadArchive(String remoteLink,
            String packageFormat, byte[] signature) throws IOException
    {
    	Logger.info("Downloading " + remoteLink);
         // Download file from server
    	URL link = new URL(remoteLink);
    	File archive;
    	try{
            // Created in the default temp directory first. If that throws, it is created in the
            // update directory instead.
            archive = File.createTempFile(UPDATE_FILE_PREFIX, "." + packageFormat, null);
    	}
    	catch(Throwable t){
            Logger.logExceptionWithMessage(t, "Vista problem");
            archive = File.createTempFile(UPDATE_FILE_PREFIX, "." + packageFormat, new File(AdminUtil.getUpdateDirectory()));
    	}
        // Runs after the new temp file exists, in the same directory, so the new download sits
        // alongside the files being removed.
        cleanupOldUpdates(archive, packageFormat);
        HttpURLConnection connection = ServerClock.createConnection(link);             
        int resp = connection.getResponseCode();
            /*
             * Is the link reachable ?
             */
        Logger.info(link.toString() + " response " + resp);
        if(resp == 200)
        {
            saveAndVerify(archive, connection, signature);
        }
        else
        {              
            throw new IOException("Couldn't download archive (" + remoteLink + ") because HTTP " + resp);
                 
        }
        return archive;
    }
    
    /**
     * Writes the response body to the file while checking it against the DSA signature.
     * @param file
     * @param connection
     * @param signature
     * @throws IOException
     */
    private static void saveAndVerify(File file, HttpURLConnection connection, byte[] signature) throws IOException
    {
    	Signature sig = null;
    	try
    	{
    		InputStream input = connection.getInputStream();
    		try
            {
                FileOutputStream fos = new FileOutputStream(file);
                try
                {   
                    byte[] buf = new byte[1024];    
                    sig = Signature.getInstance("SHA1withDSA");             	
                    sig.initVerify(getPublicKey());

                    int len;
                    while((len = input.read(buf)) >= 0)
                    {                       
                        // The signature is fed exactly the bytes written to disk, so the verified
                        // content is the saved content.
                        sig.update(buf, 0, len);                    
                        fos.write(buf, 0, len);
                    }
                    fos.flush();         
                }                                    
                finally
                {
                    fos.close();
                }
            }
            finally
            {
            	input.close();
            }
            
            // Verification runs only after both streams are closed. On a mismatch the file is
            // deleted. Every exception here, including these IOExceptions, leaves wrapped in an
            // unchecked AppException.
            if (!sig.verify(signature))
            {
                file.delete();
                throw new IOException("Invalid archive downloaded");
            }
            else if(file.length() <= 0)
            {
                throw new IOException("Archive is empty");
            }
    	}
    	catch (Exception ex)
    	{
    		throw new AppException("Error during update download", ex);
    	}
    }
    
    /**
     * Removes earlier update archives and directories next to the given file.
     * @param file
     * @param packageFormat
     */
    private static void cleanupOldUpdates(File file, final String packageFormat)
    {
    			
        try
        {
            File rootDirectory = file.getParentFile();
            final File current = file;
            File[] oldFiles = rootDirectory.listFiles(new FileFilter() 
            {
                public boolean accept(File file) 
                {
                    // Matches entries with the update prefix that are directories or end in the
                    // package format extension, other than the given file itself.
                    return file.exists() && !file.equals(current) && (file.isDirectory() || file.getName().endsWith(packageFormat)) && file.getName().startsWith(UPDATE_FILE_PREFIX);
                }
            });

            for (File oldFile : oldFiles) 
            {
                try
                {
                    FileDeleter.delete(oldFile);
                }
                catch(DeleteException e)
                {
                    // Stops the loop at the first file that cannot be deleted. The catch below
                    // only logs it, so cleanup never fails the download.
                    throw new OperationException("Could not delete old update file " + oldFile, e);
                }
            }
        }
        catch(Throwable e)
        {
            Logger.logExceptionWithMessage(e, "Error while cleaning up existing update files");
        }
    }
    
    /**
     * 
     * @param zip
     * @param targetDirectory
     * @return true if the archive was fully extracted
     */
    public static boolean unzip(File zip, File targetDirectory)
    {
    	Logger.debug("Uncompressing " + zip);
    	boolean fail = false;
        try
        {
            // Open the ZIP file
            ZipFile zFile = new ZipFile(zip);
            try
            {
                // Loop through entries in the ZIP file
                Enumeration<?> entries = zFile.entries();

                while (entries.hasMoreElements())                    
                {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    // test if entry is a directory
                    if (entry.isDirectory()) 
                    {
                        // A directory entry that already exists makes mkdir return false and stops
                        // extraction. Parent directories must be listed before their files,
                        // because extractEntry creates no directories.
                        fail |= !new File(targetDirectory, entry.getName()).mkdir();
                        if (fail)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        // Uncompress file
                        extractEntry( zFile , entry, targetDirectory); 
                    }
                }
                fail = false;
            }
            finally
            {
                // Close ZIP file
                zFile.close();
            }
        } 
        catch (IOException ex)
        {
            Logger.logExceptionWithMessage(ex, "Error while uncompressing " + zip + " to " + targetDirectory);
            fail = true;
        }
        return !fail;
    }

    private static void extractEntry(ZipFile zFile , ZipEntry entry, File targetDirectory) throws IOException
    {
    	InputStream is = zFile.getInputStream(entry);
    	try
        {
            BufferedOutputStream fos= new BufferedOutputStream(new FileOutputStream(new File(targetDirectory, entry.getName())));
            try
            {   
                               
                byte[] buf =new byte[1024]; 
            
                int len; 
                while((len = (is.read(buf))) >= 0)                  
                {                       
                    fos.write(buf, 0, len);
                }                                   
            }            
            finally
            {
                fos.close();
            }
        }
        finally
        {
            is.close();
        }
    }
    
    /**
     * Starts the update helper from the extracted directory and waits to be terminated by it.
     * @param uncompressedDirectory
     * @param exitCode
     * @throws IOException
     */
    private static void runUpdateHelper(File uncompressedDirectory, int exitCode) throws IOException
    {
    	Logger.info("Running update helper " + uncompressedDirectory.getAbsolutePath());

    	// Get path to updater
        String updater = (new File(uncompressedDirectory, executableName)).getAbsolutePath();
        Logger.verbose("updater=" + updater);
        
        // Ensure that the updater is executable 
        FileModes.chmod(updater, 0755);

        // Get the path to the update directory
        String workingDir = AdminUtil.getUpdateDirectory();
        if(workingDir == null)
        {
            // Without an update directory, the helper is told to work in the current directory.
            workingDir = ".";
        }
        File wdfile = new File(workingDir);
        Logger.verbose("workingDir=" +  wdfile.getCanonicalPath());
        
        // Set update runner's environment
        String[] envp = null;
        // Set the update runner's command line parameters
        String[] cmdarray = { updater , workingDir};

        Logger.verbose("Running " + Arrays.toString(cmdarray) + " with envp=" + Arrays.toString(envp) + ", from " + uncompressedDirectory);
        
        // Actually run the updater
        Runtime.getRuntime().exec(cmdarray, envp, uncompressedDirectory);
        
        // Stay alive and wait for the updater to kill us.
        try
        {
        	// 30 * 1000 = 30,000 ms. If the process is still alive after that, the
        	// RuntimeException leaves this method. An interrupt is only logged, and the method
        	// returns normally.
        	int delay = 30;
            Logger.info("Waiting " + delay + " s to complete...");
            Thread.sleep(delay * 1000);
            throw new RuntimeException("Service stop by the updater should have killed me");
        }
        catch(InterruptedException ex)
        {
            Logger.logException(ex);
        }
    }   
    
    
}
