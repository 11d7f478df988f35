/*
 * Pins the browser's HTTP proxy to a given host and port by writing configuration files, and
 * undoes this by stripping proxy lines from profile preferences. create builds an instance only on
 * Win32 and MacOS, and the constructor records one Installation per folder from
 * HomeUtils.findInstallationFolders. applyLock walks every installation. With lock true it writes
 * locked.prefs through writeLockedPrefs, then a custom.js line that names that file. With lock
 * false it checks those files and may call removeProxyPrefs, which finds each prefs.js through
 * findProfiles. Every text line is formatted by writePref.
 */
package as.you.like;

import as.you.wish.ConfigException;
import as.you.wish.UpdateRuntimeException;
import as.you.wish.util.Log;
import as.you.wish.util.io.ByteFilterOutputStream;
import as.you.wish.common.util.NativeLoader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Firefox {
    public static final String LOCK_PREF_FUNCTION = "lockPref";
    public static final String PROXY_TYPE_PREF = "network.proxy.type";
    public static final String HTTP_PROXY_PREF = "network.proxy.http";
    public static final String HTTP_PORT_PREF = "network.proxy.http_port";
    public static final String FTP_PROXY_PREF = "network.proxy.ftp";
    public static final String FTP_PORT_PREF = "network.proxy.ftp_port";
    public static final String NO_PROXIES_ON_PREF = "network.proxy.no_proxies_on";
    public static final String SHARE_PROXY_SETTINGS_PREF = "network.proxy.share_proxy_settings";
    private static final String LOCKED_PREFS_FILE_NAME = "locked.prefs";

    public static final UpdateRuntimeException UNSUPPORTED_VERSION_ERROR = new UpdateRuntimeException("Firefox 4.0 and above is not supported");

    /**
     * The constructor overwrites both HTTP fields with the create arguments. The FTP pair keeps
     * these defaults and is written only when ftpEnabled is true.
     */
    public int httpPort = 4343;
    public String httpHost = "127.0.0.1";
    public int ftpPort = 4343;
    public String ftpHost = "127.0.0.1";
    private boolean shareProxySettings;
    /**
     * Selects network.proxy.type: true writes 1 and false writes 0.
     */
    private boolean proxyEnabled = true;
    private boolean ftpEnabled;
    public String noProxiesOn = "";
    /**
     * Keeps installations in discovery order. Installation.equals compares both of its paths, so a
     * folder reported twice is stored once.
     */
    private LinkedHashSet<Installation> installations = new LinkedHashSet<Installation>();

    /**
     * Logs a warning and returns null on any OS other than Win32 or MacOS, and when the
     * constructor throws ConfigException because no folder was found. Callers must handle null.
     * Only ConfigException is caught here; other runtime exceptions from building an Installation
     * propagate.
     */
    public static Firefox create(String host, int port) {
        Firefox result = null;

        switch (NativeLoader.getOSType()) {
            case Win32:
                try {
                    result = new Firefox(host, port);
                } catch (ConfigException e) {
                    Log.warning(e.getMessage());
                }
                break;
            case MacOS:
                try {
                    result = new Firefox(host, port);
                } catch (ConfigException e) {
                    Log.warning(e.getMessage());
                }
                break;
            default:
                Log.warning("FirefoxUtils instance cannot be instantiated for OS type=" + NativeLoader.getOSType());
                break;
        }

        return result;
    }

    /**
     * Each Installation constructor throws UpdateRuntimeException when the folder lacks
     * defaults/pref, which aborts construction. The host and port are set only after every
     * installation is added.
     */
    private Firefox(String host, int port) {
        LinkedHashSet<File> installationFolders = HomeUtils.findInstallationFolders();
        if (!installationFolders.isEmpty()) {
            for (File directory : installationFolders) {
                Installation installation = new Installation(directory);
                if (Log.isDebugEnabled()) {
                    Log.debug("Found " + installation);
                }
                installations.add(installation);
            }
            httpHost = host;
            httpPort = port;
        } else {
            throw new ConfigException("Could not find any Firefox installation");
        }
    }

    /**
     * Ints are written unquoted; for example, port 4343 becomes
     * lockPref("network.proxy.http_port", 4343);
     */
    protected void writeIntLockPref(Writer writer, String paramName, int paramValue)
            throws IOException {
        writeRawLockPref(writer, paramName, String.valueOf(paramValue));
    }

    protected void writeBooleanLockPref(Writer writer, String paramName, boolean paramValue)
            throws IOException {
        writeRawLockPref(writer, paramName, paramValue ? "true" : "false");
    }

    protected void writeLockPref(Writer writer, String paramName, String paramValue, boolean quote)
            throws IOException {
        writePref(writer, paramName, paramValue, quote, LOCK_PREF_FUNCTION);
    }

    protected void writePref(Writer writer, String paramName, String paramValue, boolean quote, String function)
            throws IOException {
        assert paramName != null : "Should not write a null parameter name";
        assert paramValue != null : "Should not write a null parameter value";
        String quoteString = quote ? "\"" : "";
        writer.write(function + "(\"" + paramName + "\", "
                + quoteString + paramValue + quoteString + ");" + "\n");
    }

    protected void writeStringLockPref(Writer writer, String paramName, String paramValue)
            throws IOException {
        writeLockPref(writer, paramName, paramValue, true);
    }

    /**
     * Uses the plain pref function rather than lockPref; applyToInstallation uses it only for the
     * custom.js line.
     */
    protected void writeStringUserPref(Writer writer, String paramName, String paramValue)
            throws IOException {
        writePref(writer, paramName, paramValue, true, "pref");
    }

    protected void writeRawLockPref(Writer writer, String paramName, String paramValue)
            throws IOException {
        writeLockPref(writer, paramName, paramValue, false);
    }

    /**
     * Writes a comment header, then the proxy type, the HTTP host and port, the FTP pair when
     * ftpEnabled, the no-proxy list (an empty quoted string by default) and the share flag. The
     * writer uses the platform default charset and is flushed but not closed, because the caller
     * owns and closes output.
     */
    public void writeLockedPrefs(HomeUtils.FileOutputWrapper output) throws IOException {
        ByteFilterOutputStream filteredOutput = new ByteFilterOutputStream(output, (byte) 13);
        OutputStreamWriter writer = new OutputStreamWriter(filteredOutput);
        writer.write("/* Locked Firefox parameters */" + "\n");
        writeRawLockPref(writer, PROXY_TYPE_PREF, proxyEnabled ? "1" : "0");
        writeStringLockPref(writer, HTTP_PROXY_PREF, httpHost);
        writeIntLockPref(writer, HTTP_PORT_PREF, httpPort);
        if (ftpEnabled) {
            writeStringLockPref(writer, FTP_PROXY_PREF, ftpHost);
            writeIntLockPref(writer, FTP_PORT_PREF, ftpPort);
        }
        writeStringLockPref(writer, NO_PROXIES_ON_PREF, noProxiesOn);
        writeBooleanLockPref(writer, SHARE_PROXY_SETTINGS_PREF, shareProxySettings);
        writer.flush();
    }

    /**
     * Tries every installation even after one fails. Each exception, checked or runtime, is
     * wrapped in a ProtectionException that carries that installation's directory. An empty list
     * means no installation failed.
     */
    public List<Exception> applyLock(boolean lock) {
        ArrayList<Exception> errors = new ArrayList<Exception>();

        for (Installation installation : installations) {
            try {
                applyToInstallation(installation, lock);
            } catch (Exception e) {
                errors.add(new ProtectionException(installation.directory, e));
            }
        }

        return errors;
    }

    /**
     * Handles locked.prefs in the installation folder first, then custom.js, so the file that
     * custom.js names through getName exists before the pointer to it. IOException and
     * ConfigException are left for applyLock to collect.
     */
    private void applyToInstallation(Installation installation, boolean lock) throws IOException {
        File lockedPrefsFile = new File(installation.directory, LOCKED_PREFS_FILE_NAME);
        if (lock) {
            // Writes when canAccessFile is false or isFileReadable is true. In the remaining case
            // this step is skipped without error, unlike the custom.js step, which throws.
            if (!HomeUtils.canAccessFile(lockedPrefsFile) || HomeUtils.isFileReadable(lockedPrefsFile)) {
                HomeUtils.FileOutputWrapper output = new HomeUtils.FileOutputWrapper(lockedPrefsFile);
                try {
                    writeLockedPrefs(output);
                    output.flush();
                    Log.info("Written " + lockedPrefsFile.getAbsolutePath());
                } finally {
                    // Closing in finally releases the file even when writing fails, and the
                    // exception still reaches applyLock.
                    output.close();
                }
            }
        } else {
            // With lock false, this step only logs and does not change locked.prefs.
            if (HomeUtils.canAccessFile(lockedPrefsFile)) {
                if (!HomeUtils.isFileReadable(lockedPrefsFile)) {
                    Log.warning("Could not delete Firefox locked preferences file " + lockedPrefsFile.getCanonicalPath());
                }
            } else {
                Log.warning("No existing Firefox locked preferences file at " + lockedPrefsFile.getCanonicalPath());
            }
        }

        File userPrefsFile = installation.customPrefsFile;
        if (lock) {
            if (!HomeUtils.canAccessFile(userPrefsFile) || HomeUtils.isFileReadable(userPrefsFile)) {
                HomeUtils.FileOutputWrapper output = new HomeUtils.FileOutputWrapper(userPrefsFile);
                try {
                    OutputStreamWriter writer = new OutputStreamWriter(output);
                    // Writes pref("general.config.filename", "locked.prefs"); as the file's only
                    // line.
                    writeStringUserPref(writer, "general.config.filename", lockedPrefsFile.getName());
                    writer.flush();
                    output.flush();
                    Log.info("Written " + userPrefsFile.getAbsolutePath());
                } finally {
                    output.close();
                }
            } else {
                throw new ConfigException("Could not create lock Firefox preferences file " + userPrefsFile.getCanonicalPath());
            }
        } else {
            // Throws ConfigException when canAccessFile holds but isFileReadable does not. When
            // both hold, proxy lines are stripped from the profiles.
            if (HomeUtils.canAccessFile(userPrefsFile)) {
                if (!HomeUtils.isFileReadable(userPrefsFile)) {
                    throw new ConfigException("Could not delete Firefox preferences file " + userPrefsFile.getCanonicalPath());
                }
                // removeProxyPrefs is static and acts on profiles from HomeUtils.getRecentFiles,
                // not on this installation, so it runs again for each installation that passes the
                // checks.
                removeProxyPrefs();
            } else {
                Log.warning("No existing Firefox locked preferences file at " + userPrefsFile.getCanonicalPath());
            }
        }
    }

    /**
     * Collects profile folders from every file that HomeUtils.getRecentFiles lists. It then
     * rewrites each profile's prefs.js without any line containing network.proxy; for example, a
     * line setting network.proxy.type is dropped and the remaining lines keep their order. A
     * prefs.js that fails the access, read or write check is logged and skipped. findProfiles
     * throws for a null or inaccessible entry, which stops the method before any file is
     * rewritten.
     */
    public static void removeProxyPrefs() throws IOException {
        List<File> recentFiles = HomeUtils.getRecentFiles();
        List<File> profiles = new ArrayList<File>();
        for (File recentFile : recentFiles) {
            profiles.addAll(Firefox.findProfiles(recentFile));
        }
        if (!profiles.isEmpty()) {
            for (File profile : profiles) {
                File profilePrefs = new File(profile, "prefs.js");
                List<String> lines = new ArrayList<String>();
                if (HomeUtils.canAccessFile(profilePrefs) && profilePrefs.canRead() && profilePrefs.canWrite()) {
                    HomeUtils.FileAccess accessor = new HomeUtils.FileAccess(profilePrefs, "r");
                    try {
                        String line;
                        while ((line = accessor.readLine()) != null) {
                            if (!line.contains("network.proxy")) {
                                lines.add(line);
                            }
                        }
                    } finally {
                        accessor.sync();
                    }
                    // All lines are read into memory first because FileWriter truncates the file
                    // when it opens. newLine writes the platform line separator.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(profilePrefs));
                    try {
                        for (String line : lines) {
                            writer.write(line);
                            writer.newLine();
                        }
                        writer.flush();
                    } finally {
                        writer.close();
                    }
                } else {
                    Log.warning("Could not access to " + profilePrefs.getAbsolutePath());
                }
            }

        }
    }

    /**
     * Returns each profile folder listed in an INI-style file that passes canAccessFile; a null or
     * inaccessible file raises RuntimeException. IsRelative and Path may appear in either order,
     * and once both are seen the flags reset, so each section yields at most one folder. Example:
     * IsRelative=1 with Path=x5tugniz.default resolves that name against the file's parent folder,
     * while any other number takes Path as given. A non-numeric IsRelative throws
     * NumberFormatException.
     */
    public static List<File> findProfiles(File profilesFile) throws IOException {
        if (profilesFile != null && HomeUtils.canAccessFile(profilesFile)) {
            List<File> result = new ArrayList<File>();
            HomeUtils.FileAccess accessor = new HomeUtils.FileAccess(profilesFile, "r");
            try {
                String line;
                // looks like this:
                // [Profile0]
                // Name=default
                // IsRelative=1
                // Path=x5tugniz.default

                boolean isRelativeSet = false;
                boolean relative = false;
                String path = "";
                boolean pathSet = false;
                while ((line = accessor.readLine()) != null) {
                    // Clearing the flags at each header keeps keys from the previous section from
                    // pairing with this one.
                    if (line.startsWith("[Profile")) {
                        isRelativeSet = false;
                        pathSet = false;
                        path = "";
                    } else if (line.startsWith("IsRelative=")) {
                        isRelativeSet = true;
                        relative = Integer.parseInt(line.substring(line.indexOf("=") + 1)) == 1;
                    } else if (line.startsWith("Path=")) {
                        pathSet = true;
                        path = line.substring(line.indexOf("=") + 1);
                    }

                    if (pathSet && isRelativeSet) {
                        File profile;
                        if (relative) {
                            profile = new File(profilesFile.getParentFile(), path);
                        } else {
                            profile = new File(path);
                        }
                        if (HomeUtils.canAccessFile(profile)) {
                            result.add(profile);
                        }
                        isRelativeSet = false;
                        pathSet = false;
                    }
                }
            } finally {
                accessor.sync();
            }

            return result;
        } else {
            throw new RuntimeException("Profiles file " + profilesFile + " does not exist");
        }
    }

    /**
     * Pairs an installation folder with the custom.js path inside its defaults/pref folder.
     * Construction fails when that folder is not accessible, so every stored Installation has a
     * custom.js location.
     */
    private static class Installation {
        private File directory;
        public File customPrefsFile;

        public Installation(File directory) {
            this.directory = directory;
            File prefDir = new File(directory, "defaults" + File.separator + "pref");
            if (!HomeUtils.canAccessFile(prefDir)) {
                throw new UpdateRuntimeException("Did not found Firefox preferences directory " + prefDir.getAbsolutePath());
            } else {
                customPrefsFile = new File(prefDir, "custom.js");
            }
        }

        @Override
        public String toString() {
            return "Firefox in " + directory;
        }

        /**
         * Uses the same two fields as hashCode, which keeps LinkedHashSet consistent. Because
         * customPrefsFile is derived from directory, two Installations match exactly when their
         * directories match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Installation that = (Installation) o;

            if (!customPrefsFile.equals(that.customPrefsFile)) {
                return false;
            }
            if (!directory.equals(that.directory)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = directory.hashCode();
            result = 31 * result + customPrefsFile.hashCode();
            return result;
        }
    }

    /**
     * Names the directory in its message and keeps the cause, so callers of applyLock can tell
     * which installation failed.
     */
    public static class ProtectionException extends UpdateRuntimeException {
        public ProtectionException(File directory, Exception e) {
            super("An error occurred while protecting Firefox in " + directory, e);
        }
    }
}
