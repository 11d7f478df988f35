/*
 * Checks a remote property list for newer product versions and, when allowed, downloads a signed
 * archive, unpacks it and hands control to an external helper program. initialize2 must run first:
 * it builds plistUrl, which runOnce and startDaemon require, and stores the shutdown handler that
 * applyUpdate needs. run reads the mode and writes the check date and pending priority in a shared
 * Preferences node, then calls applyUpdate. applyUpdate chains downloadArchive, signature
 * checking, unzip and runHelper, and holds the class lock that runOnce and startDaemon also use.
 */
package app.update;

import app.home.HomeStartup;
import as.you.c.c.ProductRegistry;
import as.you.like.AdminUtil;
import as.you.like.FileModes;
import as.you.wish.AppException;
import as.you.wish.OperationException;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.core.util.HexUtils;
import as.you.wish.f.c.PlistParser;
import as.you.wish.f.d.DeleteException;
import as.you.wish.f.d.FileDeleter;
import as.you.wish.f.f.ServerClock;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.util.SharedTimer;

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

/** I download and install software updates. */
public class SoftwareUpdater extends TimerTask {

  /**
   * Helper program name for the current OS; it stays null on any OS other than MacOS and Win32.
   */
  private static String executableName;
  /**
   * Null until initialize2 runs; the entry points check it before doing any work.
   */
  private static URL plistUrl;
  private static String plistFileName = AdminUtil.getUpdateListName()+".plist";
  private static PublicKey publicKey;
  /**
   * 1000*60*60*24 = 86,400,000 ms, the interval between daemon runs.
   */
  private static final long oneDayMillis = 1000*60*60*24;

  public static final String UPDATE_MODE = "update";
  public static final String AUTO_MODE = "auto";

  public static final int PRIORITY_NONE = 0;
  public static final int PRIORITY_MINOR = 1;
  public static final int PRIORITY_CRITICAL = 2;

  /**
   * Stored under the AUTO_MODE key, a value of 0 turns checks off and 2 installs updates
   * automatically. Any other positive value only records the update priority.
   */
  public static final int AUTO_ALWAYS = 2;

  public static final String PRIORITY_KEY = "priority";
  private static final String lastCheckDateKey = "lastcheckdate";
  private static final String TEMP_PREFIX = "lmupdate";
  private static final String archiveUrlKey = "archiveURL";
  private static final String archiveSigKey = "archiveSig";
  private static final String formatKey = "format";

  private static HomeStartup exitHandler;

  static {
    // Chooses the helper name that runHelper launches and that the cleanup below removes.
    switch (NativeLoader.getOSType()) {
      case MacOS:
        executableName = "livemark-updater";
        break;
      case Win32:
        executableName = "Livemark-Updater.exe";
        break;
      default:
        Logger.warning("Unsupported OS type="+NativeLoader.getOSType());
    }

    try {
      String homePath = AdminUtil.getHomePath();
      if (null != homePath) {
        // Removes leftovers from earlier updates in the home directory. Because && binds tighter
        // than ||, the directory test applies only to the temp prefix, so the helper executable
        // and any "toDel" entry are deleted whether they are files or directories.
        File[] files = new File(homePath).listFiles(
          new FileFilter(){@Override public boolean accept(File file) {
            return file.exists() && ( file.isDirectory() && file.getName().startsWith(TEMP_PREFIX) || file.getName().equals(executableName) || file.getName().startsWith("toDel") );
          }});
        if (files != null) {
          for (File file : files) FileDeleter.delete(file);
        }
      }
    } catch(Throwable t) {
      // Failures here are only logged, so loading the class never fails because of cleanup.
      Logger.logException(t);
    }
  }


  /** Sets the URL to use to find updates information. Once this is done, the daemon can be started. */
  public static void initialize2(URL uri, HomeStartup exitHandler) {
    SoftwareUpdater.exitHandler = exitHandler;
    setPlistUrl(uri);
  }

  private static void setPlistUrl(URL uri) {
    String externalForm = uri.toExternalForm();
    // Adds a trailing slash so the list name becomes a child of the base path rather than
    // replacing its last segment. For example, a base ending in "/updates" becomes "/updates/"
    // followed by the list name and ".plist".
    if (!externalForm.endsWith("/")) externalForm += "/";
    externalForm += plistFileName;

    try {
      plistUrl = new URL(externalForm);
    }
    catch (MalformedURLException e) {
      throw new AppException("Could not setup a software update URL as "+externalForm, e);
    }
  }

  private SoftwareUpdater() {}

  /** Obtient la clef publique, ou lance une exception si elle ne peut être construite. */
  private static PublicKey getPublicKey() throws IOException {
    // The key is built once and cached in a static field. A failed build stores nothing, so the
    // next call tries again.
    if (publicKey == null) {
      try {
        byte[] encoded = PublicKeyData.getEncoded();
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encoded);
        KeyFactory clefDSAGenerator = KeyFactory.getInstance("DSA");
        publicKey = clefDSAGenerator.generatePublic(pubKeySpec);
      }
      catch (Exception e) {
        // AppException is unchecked (setPlistUrl throws it without declaring it), so this escapes
        // even though only IOException is declared.
        throw new AppException("Could not get public key", e);
      }
    }
    return publicKey;
  }

  public static Map<String, Object> downloadPlist() throws IOException {
    // This logs before the null check, so an uninitialized call still logs "null" before throwing.
    Logger.info("Getting update plist from "+plistUrl);
    if (plistUrl == null) throw new IllegalArgumentException("plistURI should be set. See initialize()");
    HttpURLConnection uc = ServerClock.createConnection(plistUrl);
    int responseCode = uc.getResponseCode();
    if (responseCode == 200) {
      Object result = PlistParser.read(uc.getInputStream());
      // The root of the list must be a dictionary; the keys read later, such as lastCritical,
      // lastMinor, archiveURL, archiveSig and format, all come from it.
      if (result == null || !(result instanceof Map)) throw new IOException("Update property list "+(null==result?"null.":"invalid."));
      return (Map<String, Object>) result;
    }
    else throw new IOException("Update property list unreachable (http  "+responseCode+") : "+plistUrl);
  }

  /**
   * Holds the mode, the pending priority and the last check date.
   */
  public static Preferences getPreferences() {
    return Environment.getPreferences()
      .node("com/ralmelix/livemark/update");
  }

  @Override public void run() {
    Logger.info("run");

    try {

      // If no mode was ever stored, the default is AUTO_ALWAYS, so updates install automatically.
      int modeValue = getPreferences().getInt(AUTO_MODE, AUTO_ALWAYS);
      if (modeValue > PRIORITY_NONE) {
        // Clears any earlier pending priority before the network call, so a failed download leaves
        // no stale notice.
        getPreferences().putInt(PRIORITY_KEY, PRIORITY_NONE);
        Map<String, Object> plist = downloadPlist();
        int me = ProductRegistry.getVersion();
        Logger.info("Current version: "+me);
        Number lastCriticalN = (Number) plist.get("lastCritical");
        if (lastCriticalN != null) {
          Logger.info("Update critical version: "+lastCriticalN.intValue());
        }
        // A critical release is checked before a minor one. For example, with version 120,
        // lastCritical 118 and lastMinor 125 under mode 1, the critical test fails and the minor
        // test records PRIORITY_MINOR.
        if (lastCriticalN != null && lastCriticalN.intValue() > me) {
          Logger.info("Critical update available");
          if (modeValue == AUTO_ALWAYS) {
            Logger.info("auto update");
            applyUpdate(plist);
            // The critical branches return here, so the preferences sync below is skipped for
            // them.
            return;
          }
          else {
            getPreferences().putLong(lastCheckDateKey, System.currentTimeMillis());
            getPreferences().putInt(PRIORITY_KEY, PRIORITY_CRITICAL);
            Logger.info("Critical update available");
            return;
          }
        }
        else {
          Number lastMinor = (Number) plist.get("lastMinor");
          if (null != lastMinor) Logger.info("Current minor version: "+lastMinor.intValue());
          if (lastMinor != null && lastMinor.intValue() > me) {
            // When a minor update is applied automatically there is no return, so control still
            // reaches the sync below.
            if (modeValue == AUTO_ALWAYS) {
              Logger.info("auto update");
              applyUpdate(plist);
            }
            else {
              getPreferences().putLong(lastCheckDateKey, System.currentTimeMillis());
              getPreferences().putInt(PRIORITY_KEY, PRIORITY_MINOR);
              Logger.info("Minor update available");
              return;
            }
          }
          else {
            getPreferences().putLong(lastCheckDateKey, System.currentTimeMillis());
            getPreferences().putInt(PRIORITY_KEY, PRIORITY_NONE);
            Logger.info("Software is up to date");
          }
        }
        try {
          getPreferences().sync();
        }
        catch (BackingStoreException ex) {
          Logger.logException(ex);
        }
      }
    }
    catch (IOException e) {
      // IOException and the AppException thrown by a failed download are both handled here, so
      // the scheduled task keeps running.
      Logger.debug(e.getMessage());
    }
    catch (AppException e) {
      // An AppException, such as a failed signature check from writeVerifiedFile, ends this run
      // here.
      Logger.logException(e);
    }
  }

  /** Checks synchronously for updates. */
  public static void runOnce() {
    if (plistUrl == null) {
      throw new IllegalArgumentException("updater not initialized");
    }
    // Uses the same class lock as the static synchronized applyUpdate, and the check runs on the
    // caller's thread.
    synchronized(SoftwareUpdater.class) {
      Logger.info("Checking for updates once.");
      new SoftwareUpdater().run();
    }
  }

  /** Starts the daemon. */
  public static void startDaemon() {
    if (plistUrl == null) {
      throw new IllegalArgumentException("updater not initialized");
    }
    synchronized(SoftwareUpdater.class) {
      // The first run comes 5 seconds from now and later runs follow every oneDayMillis.
      SharedTimer.scheduleRepeatingAtDate(new SoftwareUpdater(), new Date(System.currentTimeMillis() + 5000L), oneDayMillis);
      Logger.info("Update daemon launched");
    }
  }

  public static void checkForUpdates() {
    runOnce();
  }

  public static void updateNow() throws IOException {
    Logger.info("update now");
    // Skips the mode setting and the version comparison and installs whatever archive the list
    // names.
    applyUpdate(downloadPlist());
  }

  private synchronized static void applyUpdate(Map<String, Object> plist) throws IOException {
    Logger.info("update");
    String archiveFormat = (String)plist.get(formatKey);
    // With no format key, the archive is treated as "zip"; the format also becomes the temp file
    // suffix.
    if (archiveFormat == null) archiveFormat = "zip";

    String archiveUrl = (String)plist.get(archiveUrlKey);
    String sha = (String)plist.get(archiveSigKey);
    if (Environment.isNullOrEmpty(sha)) throw new IOException("Property list invalid, SHA1 absent or incorrect");
    if (Environment.isNullOrEmpty(archiveUrl)) throw new IOException("Property list invalid, archive URL absent");
    // The archiveSig value is hex text, decoded here into the raw signature bytes.
    File archive = downloadArchive(archiveUrl, archiveFormat, HexUtils.fromHex(sha));
    // Décompresse l'archive
    File uncompressedDir = new File(archive.getParentFile(), archive.getName().substring(0, archive.getName().lastIndexOf(".")));
    if (!uncompressedDir.mkdir() | !unzip(archive, uncompressedDir)) {
      FileDeleter.delete(archive);
      FileDeleter.delete(uncompressedDir);
      throw new IOException("Could not uncompress software update archive");
    }
    FileDeleter.delete(archive);

    // exitHandler must have been set by initialize2. The application is shut down before the
    // helper replaces its files.
    int exitCode = exitHandler.shutdown(null);
    if (0 != exitCode) Logger.warning("Shutdown with exit code "+exitCode);

    // Lance l'application externe de mise à jour
    runHelper(uncompressedDir, exitCode);
  }


  /** Downloads the archive to a temporary file and verifies its signature. */
  private static File downloadArchive(String archiveURI, String archiveFormat, byte[] sha) throws IOException {
    Logger.info("Downloading "+archiveURI);
    URL url = new URL(archiveURI);
    File archive;
    try {
      // The null directory means the system default temp directory.
      archive = File.createTempFile(TEMP_PREFIX, "."+archiveFormat, null);
    }
    catch (Throwable t) {
      Logger.logExceptionWithMessage(t, "Vista problem");
      // Falls back to the home directory when the default temp directory cannot be used.
      archive = File.createTempFile(TEMP_PREFIX, "."+archiveFormat, new File(AdminUtil.getHomePath()));
    }
    // Runs after the new archive exists, so the cleanup can leave that archive out.
    cleanupOldFiles(archive, archiveFormat);

    HttpURLConnection conn = ServerClock.createConnection(url);
    int responseCode = conn.getResponseCode();
    Logger.info(url.toString()+" response "+responseCode);
    if (responseCode == 200) {
      writeVerifiedFile(archive, conn, sha);
    }
    else {
      throw new IOException("Couldn't download archive ("+archiveURI+") because HTTP "+responseCode);
    }

    return archive;
  }

  /**
   * Writes to dest the HTTP stream in conn and verifies the SHA signature.
   * @throws AppException if the download fails or the signature doesn't match.
   */
  private static void writeVerifiedFile(File dest, HttpURLConnection conn, byte[] sha) throws IOException {
    try {
      InputStream in = conn.getInputStream();
      java.security.Signature sig;
      try {
        FileOutputStream out = new FileOutputStream(dest);
        try {

          byte[] buffer = new byte[1024];
          int length;
          sig = java.security.Signature.getInstance("SHA1withDSA");
          // The signature is computed over the same bytes written to disk, so the file is read
          // only once.
          sig.initVerify(getPublicKey());
          // read returns -1 at end of stream; a read of 0 bytes keeps the loop going.
          while (0 <= (length = in.read(buffer))) {
            sig.update(buffer, 0, length);
            out.write(buffer, 0, length);
          }
          out.flush();

        }
        finally {
          out.close();
        }
      }
      finally {
        in.close();
      }
      // The check runs only after both streams are closed. A mismatch deletes the partial archive.
      if (!sig.verify(sha)) {
        dest.delete();
        throw new IOException("Invalid archive downloaded");
      }
      if (dest.length() <= 0) {
        throw new IOException("Archive is empty");
      }
    }
    catch (Exception e) {
      // Every failure, IOException included, reaches callers as AppException.
      throw new AppException("Error during update download", e);
    }
  }

  private static void cleanupOldFiles(File archive, final String archiveFormat) {
    try {
      File[] files = archive.getParentFile().listFiles(
        new FileFilter(){
          @Override public boolean accept(File file) {
            // Matches prefixed directories and prefixed files ending in the format, other than the
            // new archive itself; the loop stops at the first deletion failure, which is only logged.
            return file.exists() && !file.equals(archive) && ( file.isDirectory() || file.getName().endsWith(archiveFormat) ) && file.getName().startsWith(TEMP_PREFIX);
          }
        });
      // The loop has no null check on files; if listFiles returns null, the resulting exception is
      // only logged by the outer catch.
      for (File file : files) {
        try {
          FileDeleter.delete(file);
        }
        catch (DeleteException e) {
          throw new OperationException("Could not delete old update file "+file, e);
        }
      }
    }
    catch (Throwable t) {
      Logger.logExceptionWithMessage(t, "Error while cleaning up existing update files");
    }
  }

  /**
   * Uncompress the given ZIP file to destDirectory.
   * The destination directory must already exist.
   */
  public static boolean unzip(File forUncompress, File destDirectory) {
    Logger.debug("Uncompressing "+forUncompress);
    try {
      ZipFile file = new ZipFile(forUncompress);
      try {
        for(Enumeration entries = file.entries(); entries.hasMoreElements();) {
          ZipEntry entry = (ZipEntry)entries.nextElement();
          if (entry.isDirectory()) {
            // Creating a directory fails if it already exists, and then the whole extraction
            // reports false.
            if (!entryFile(destDirectory, entry).mkdir()) return false;
          }
          else {
            // extractEntry creates no parent folders, so a file entry works only if its folder
            // exists already, for example from an earlier directory entry.
            extractEntry(file, entry, destDirectory);
          }
        }
      }
      finally {
        file.close();
      }
      return true;
    }
    catch (IOException e) {
      Logger.logExceptionWithMessage(e, "Error while uncompressing "+forUncompress+" to "+destDirectory);
      // Errors are reported as false, not thrown, including entries that entryFile rejects.
      return false;
    }
  }

  /**
   * Uncompress only entry from the given ZipFile.
   * The destination directory must exist.
   */
  private static void extractEntry(ZipFile file, ZipEntry entry, File destDirectory) throws IOException {
    File target = entryFile(destDirectory, entry);
    InputStream is = file.getInputStream(entry);
    try {
      // The stream is buffered over the 1024-byte chunks; the finally blocks close it before the
      // entry stream.
      BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(target));
      try {
        byte[] b = new byte[1024];
        int len;
        while((len = is.read(b)) >= 0) {
          bo.write(b, 0, len);
        }
      }
      finally {
        bo.close();
      }
    }
    finally {
      is.close();
    }
  }

  /** Returns the file for entry inside destDirectory, or throws if the entry name leads outside it. */
  private static File entryFile(File destDirectory, ZipEntry entry) throws IOException {
    File target = new File(destDirectory, entry.getName());
    String base = destDirectory.getCanonicalPath();
    // The trailing separator stops a sibling such as "dest2" from passing the prefix test for
    // "dest".
    if (!base.endsWith(File.separator)) base += File.separator;
    // Canonical paths resolve ".." and links, so an entry name like "../x" is rejected.
    if (!target.getCanonicalPath().startsWith(base)) {
      throw new IOException("Zip entry outside of destination directory: "+entry.getName());
    }
    return target;
  }

  /**
   * Launches the external update helper found in appDir.
   * @param appDir the directory where the new version is located.
   */
  private static void runHelper(File appDir, int oldPID) throws IOException {
    Logger.info("Running update helper "+appDir.getAbsolutePath());
    String cmd = (new File(appDir, executableName)).getAbsolutePath();
    Logger.debug("updater="+cmd);
    // Octal 0755 is read, write and execute for the owner and read and execute for others, which
    // the helper needs after unzipping.
    FileModes.chmod(cmd, 0755);
    String homePath = AdminUtil.getHomePath();
    if (null == homePath) homePath = ".";
    File workingDir = new File(homePath);
    Logger.debug("workingDir="+workingDir.getCanonicalPath());
    // The helper receives the home path as its only argument, with "." used when no home path is
    // known.
    String[] cmdarray = { cmd, homePath };
    String[] envp = null;
    Logger.debug("Running "+Arrays.toString(cmdarray)+" with envp="+Arrays.toString(envp)+", from "+appDir);
    // A null envp means the helper inherits this process's environment. Its working directory is
    // the unpacked folder, not workingDir, which is only logged.
    Runtime.getRuntime().exec(cmdarray, envp, appDir);
    try {
      // Waits for the updater to stop this process.
      int sleepTimeSeconds = 30;
      Logger.info("Waiting "+sleepTimeSeconds+" s to complete...");
      // The helper is expected to end this process during this 30-second wait.
      Thread.sleep(sleepTimeSeconds*1000);
      throw new RuntimeException("Service stop by the updater should have killed me");
    }
    catch(InterruptedException e) {
      Logger.logException(e);
    }
  }

}
