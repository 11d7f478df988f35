package as.you.like;

import as.you.wish.AppException;
import as.you.wish.OperationException;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.base.stream.OffsetOutputStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Utilities dedicated to Firefox.
 */
public class FirefoxProxy {

    public static final String LOCK_PREF_FUNCTION = "lockPref";
    public static final String PREF_PROXY_TYPE = "network.proxy.type";
    public static final String PREF_HTTP_HOST = "network.proxy.http";
    public static final String PREF_HTTP_PORT = "network.proxy.http_port";
    public static final String PREF_FTP_HOST = "network.proxy.ftp";
    public static final String PREF_FTP_PORT = "network.proxy.ftp_port";
    public static final String PREF_NO_PROXIES_ON = "network.proxy.no_proxies_on";
    public static final String PREF_SHARE_PROXY_SETTINGS = "network.proxy.share_proxy_settings";

    private static final String LOCKED_PREFS_FILE_NAME = "locked.prefs";

    public static final AppException UNSUPPORTED_VERSION_ERROR =
            new AppException("Firefox 4.0 and above is not supported");

    public int httpPort;
    public String httpHost;
    public int ftpPort;
    public String ftpHost;
    private boolean shareProxySettings;
    private boolean proxyEnabled;
    private boolean ftpEnabled;
    public String noProxiesOn;

    private LinkedHashSet<FirefoxInstall> installations; // local preferences install directories

    /**
     * Returns null on any OS other than Win32 or MacOS, or when the constructor throws
     * OperationException. Callers must handle null.
     */
    public static FirefoxProxy create(final String localIp, final int localPort) {
        FirefoxProxy result = null;
        switch ( NativeLoader.getOSType()) {
            case Win32:
                try {
                    result = new FirefoxProxy(localIp, localPort);
                } catch (final OperationException e) {
                    Logger.warning(e.getMessage());
                }
                break;

            case MacOS:
                try {
                    result = new FirefoxProxy(localIp, localPort);
                } catch (final OperationException e) {
                    Logger.warning(e.getMessage());
                }
                break;

            default:
                Logger.warning("FirefoxUtils instance cannot be instantiated for OS type=" + NativeLoader.getOSType());
                break;
        }
        return result;
    }

    private FirefoxProxy(final String localIp, final int localPort) {
    	
       httpPort = 4343;
       httpHost = "127.0.0.1";
       ftpPort = 4343;
       ftpHost = "127.0.0.1";
       proxyEnabled = true;
       ftpEnabled = false;
       noProxiesOn = "";
       
       installations = new LinkedHashSet<FirefoxInstall>();
    	
        // Each directory becomes one FirefoxInstall. The set keeps discovery order and drops
        // duplicates through FirefoxInstall.equals/hashCode.
        final LinkedHashSet<File> preferencesDirs = AdminUtil.findFirefoxPreferencesDirs();

        if (preferencesDirs.isEmpty()) {
            // An empty result aborts construction, so an instance always holds at least one
            // installation.
            throw new OperationException("Could not find any Firefox installation");
        }
        
        // Create appropriate Data Objects representing Firefox installed suites.
        for (File prefsDir : preferencesDirs) {
        	// An install without defaults/pref throws AppException here, which aborts the whole
        	// constructor instead of skipping that install.
        	FirefoxInstall instance = new FirefoxInstall(prefsDir);
            if (Logger.isDebugEnabled())
                Logger.debug("Found " + instance);
            installations.add(instance);
        }
        
        // These overwrite the defaults assigned above, so the HTTP host and port always come from
        // the arguments.
        httpHost = localIp;
        httpPort = localPort;
    }

    
    private static class FirefoxInstall {
        private File directory;
        public File customPrefsFile;

        public FirefoxInstall(final File prefsDir) {
            directory = prefsDir;
            // Resolves to <prefsDir>/defaults/pref. custom.js is placed there and must already
            // exist as a directory.
            final File defaultPrefDir = new File(directory, "defaults" + File.separator + "pref");
            if ( AdminUtil.exists(defaultPrefDir)) {
                customPrefsFile = new File(defaultPrefDir, "custom.js");
            } else {
                throw new AppException("Did not found Firefox preferences directory " + defaultPrefDir.getAbsolutePath());
            }
        }

        @Override
        public String toString() {
            return "Firefox in " + directory;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FirefoxInstall that = (FirefoxInstall) o;

            // Equality and hashCode both use directory and customPrefsFile, so two installs
            // pointing at the same folders collapse in the LinkedHashSet.
            if (!customPrefsFile.equals(that.customPrefsFile))
                return false;
            if (!directory.equals(that.directory)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return 31 * directory.hashCode() + customPrefsFile.hashCode();
        }
    }

    protected void writeIntPref(final Writer writer, final String paramName, final int paramValue) throws IOException {
        writeStringPref(writer, paramName, String.valueOf(paramValue));
    }

    /**
     * Booleans are written unquoted, as true or false literals.
     */
    protected void writeBooleanPref(final Writer writer, final String paramName, final boolean paramValue) throws IOException {
        writeStringPref(writer, paramName, paramValue ? "true" : "false");
    }

    protected void writePrefValue(final Writer writer, final String paramName, final String paramValue, final boolean quoted) throws IOException {
        writePrefCall(writer, paramName, paramValue, quoted, LOCK_PREF_FUNCTION);
    }

    protected void writePrefCall(final Writer writer, final String paramName, final String paramValue, final boolean quoted,
                                 final String function) throws IOException {
        assert paramName != null : "Should not write a null parameter name";
        assert paramValue != null : "Should not write a null parameter value";
        final String quote = quoted ? "\"" : "";
        writer.write(function + "(\"" + paramName + "\", " + quote + paramValue + quote + ");\n");
    }

    protected void writeLockedStringPref(final Writer writer, final String paramName, final String paramValue) throws IOException {
        writePrefValue(writer, paramName, paramValue, true);
    }

    protected void writeDefaultPref(final Writer writer, final String paramName, final String paramValue) throws IOException {
        writePrefCall(writer, paramName, paramValue, true, "pref");
    }

    /**
     * Writes the value unquoted, so it suits numbers and booleans rather than text.
     */
    protected void writeStringPref(final Writer writer, final String paramName, final String paramValue) throws IOException {
        writePrefValue(writer, paramName, paramValue, false);
    }

    /**
     * Writes through OffsetOutputStream to the given handle. The caller owns the handle and closes
     * it.
     */
    public void writeLockedPrefs(final AdminUtil.OutputHandle file) throws IOException {
        final OffsetOutputStream out = new OffsetOutputStream(file, (byte) 13);
        final OutputStreamWriter writer = new OutputStreamWriter(out);
        writer.write("/* Locked Firefox parameters */\n");
        // The proxy type is 1 when proxyEnabled is true and 0 otherwise, written as a bare number.
        writeStringPref(writer, PREF_PROXY_TYPE, proxyEnabled ? "1" : "0");
        writeLockedStringPref(writer, PREF_HTTP_HOST, httpHost);
        writeIntPref(writer, PREF_HTTP_PORT, httpPort);
        if (ftpEnabled) {
            writeLockedStringPref(writer, PREF_FTP_HOST, ftpHost);
            writeIntPref(writer, PREF_FTP_PORT, ftpPort);
        }
        writeLockedStringPref(writer, PREF_NO_PROXIES_ON, noProxiesOn);
        writeBooleanPref(writer, PREF_SHARE_PROXY_SETTINGS, shareProxySettings);
        // Flushing is needed because OutputStreamWriter buffers encoded characters. The writer is
        // not closed here, so without this flush the last bytes could be lost when the caller
        // closes the handle.
        writer.flush();
    }

    /**
     * Activate or deactivate Firefox preferences protection in all detected Firefox installations.
     *
     * @param activate if <code>true</code>, lock the parameters, otherwise, unlock.
     * @return a list of exceptions encountered while applying preferences (empty if everything was OK).
     */
    public List<Exception> setProtection(final boolean activate) {
        final List<Exception> exceptions = new ArrayList<Exception>();
        // A failure in one installation is wrapped with its directory and collected. The remaining
        // installations are still processed.
        for (final FirefoxInstall existingPrefsPath : installations) {
            try {
                applyToInstall(existingPrefsPath, activate);
            } catch (final Exception e) {
                exceptions.add(new FirefoxProxyException(existingPrefsPath.directory, e));
            }
        }
        return exceptions;
    }

    private void applyToInstall(final FirefoxInstall installation, final boolean activate) throws IOException {

        final File lockedPrefsFile = new File(installation.directory, LOCKED_PREFS_FILE_NAME);
        if (activate) {
            // The old file is deleted before rewriting. If it exists and cannot be deleted,
            // nothing is written and no error is raised, but custom.js below is still written.
            if ( !AdminUtil.exists(lockedPrefsFile) || AdminUtil.delete(lockedPrefsFile)) {
                final AdminUtil.OutputHandle stream = new AdminUtil.OutputHandle(lockedPrefsFile);
                try {
                    writeLockedPrefs(stream);
                    stream.flush();
                    Logger.verbose("Written " + lockedPrefsFile.getAbsolutePath());
                } finally {
                    stream.close();
                }
            }
        } else {
            // Deactivate protection
            if ( AdminUtil.exists(lockedPrefsFile)) {
                if ( !AdminUtil.delete(lockedPrefsFile)) {
                    Logger.warning("Could not delete Firefox locked preferences file " + lockedPrefsFile.getCanonicalPath());
                }
            } else {
                Logger.warning("No existing Firefox locked preferences file at " + lockedPrefsFile.getCanonicalPath());
            }
        }

        // The locked file is handled before custom.js. On activation, custom.js is written only
        // after locked.prefs has been attempted.
        final File customPrefsFile = installation.customPrefsFile;
        if (activate) {
            // On activation, an existing custom.js that cannot be deleted is an error, unlike
            // locked.prefs above.
            if ( AdminUtil.exists(customPrefsFile) && !AdminUtil.delete(customPrefsFile)) {
                throw new OperationException("Could not create lock Firefox preferences file " + customPrefsFile.getCanonicalPath());
            }
            final AdminUtil.OutputHandle stream = new AdminUtil.OutputHandle(customPrefsFile);
            try {
                final OutputStreamWriter writer = new OutputStreamWriter(stream);
                // Only the file name is written, not the full path, so locked.prefs has to stay in
                // installation.directory.
                writeDefaultPref(writer, "general.config.filename", lockedPrefsFile.getName());
                writer.flush();
                stream.flush();
                Logger.verbose("Written " + customPrefsFile.getAbsolutePath());
            } finally {
                stream.close();
            }
        } else {
            if ( AdminUtil.exists(customPrefsFile)) {
                if ( AdminUtil.delete(customPrefsFile)) {
                    // The profile scrub covers every profile found, not only this installation.
                    // With several installations, it runs once per successful deletion.
                    removeProxyPrefsFromProfiles();
                } else {
                    throw new OperationException("Could not delete Firefox preferences file " + customPrefsFile.getCanonicalPath());
                }
            } else {
                Logger.warning("No existing Firefox locked preferences file at " + customPrefsFile.getCanonicalPath());
            }
        }
    }

    /**
     * Removes every line containing "network.proxy" from each profile's prefs.js. The rest of the
     * file is kept line by line.
     */
    public static void removeProxyPrefsFromProfiles() throws IOException {
        final List<File> installPaths = AdminUtil.findProfilesFiles();
        final List<File> usersProfiles = new ArrayList<File>();

        // Read all users' profiles
        for (final File installPath : installPaths) {
            // readProfiles throws if a listed profiles file does not exist, which aborts the whole
            // scrub.
            usersProfiles.addAll(readProfiles(installPath));
        }

        if (!usersProfiles.isEmpty()) {
            // Detect old proxy settings and delete them
            for (final File profileDir : usersProfiles) {
                final File prefsFile = new File(profileDir, "prefs.js");
                final List<String> file = new ArrayList<String>();
                // Profiles whose prefs.js is missing, unreadable or read-only are skipped with a
                // warning.
                if (AdminUtil.exists(prefsFile) && prefsFile.canRead() && prefsFile.canWrite()) {
                    // The whole file is read and the handle closed before FileWriter below
                    // truncates it. Reversing the order would empty the file before it is read.
                    final AdminUtil.RandomAccessHandle handle = new AdminUtil.RandomAccessHandle(prefsFile, "r");
                    try {
                        String line;
                        while ( (line = handle.readLine()) != null) {
                            if ( !line.contains("network.proxy")) {
                                file.add(line);
                            }
                        }
                    } finally {
                        handle.close();
                    }
                    final BufferedWriter writer = new BufferedWriter(new FileWriter(prefsFile));
                    try {
                        for (String line : file) {
                            writer.write(line);
                            writer.newLine();
                        }
                        writer.flush();
                    } finally {
                        writer.close();
                    }
                } else {
                    Logger.warning("Could not access to " + prefsFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Reads the existing profile directories listed in the given Firefox profiles file.
     */
    public static List<File> readProfiles(final File profilesFile) throws IOException {
        // Parses an INI-style profiles file. A profile is recorded once both Path= and IsRelative=
        // have been seen, in either order, after a [Profile header.
        if (profilesFile == null || !AdminUtil.exists(profilesFile)) {
            throw new RuntimeException("Profiles file " + profilesFile + " does not exist");
        }

        final List<File> profilePaths = new ArrayList<File>();
        final AdminUtil.RandomAccessHandle handle = new AdminUtil.RandomAccessHandle(profilesFile, "r");
        try {
            String line;
            boolean isRelative = false;
            boolean foundIsRelative = false;
            boolean foundPath = false;
            String pathFromLine = "";
            while ( (line = handle.readLine()) != null) {
                // A new section resets the partial state, so keys are never combined across two
                // profiles.
                if (line.startsWith("[Profile")) {
                    foundIsRelative = false;
                    foundPath = false;
                    pathFromLine = "";
                } else if (line.startsWith("IsRelative=")) {
                    foundIsRelative = true;
                    // A non-integer value after '=' throws NumberFormatException. Only the value 1
                    // counts as relative.
                    isRelative = Integer.parseInt(line.substring(line.indexOf("=") + 1)) == 1;
                } else if (line.startsWith("Path=")) {
                    foundPath = true;
                    pathFromLine = line.substring(line.indexOf("=") + 1);
                }
                if (foundPath && foundIsRelative) {
                    // Compute the path based on IsRelative value
                    final File configuredPath;
                    // Relative paths resolve against the profiles file's folder. For example,
                    // /home/u/.mozilla/firefox/profiles.ini with Path=abc.default gives
                    // /home/u/.mozilla/firefox/abc.default.
                    if (isRelative) {
                        configuredPath = new File(profilesFile.getParentFile(), pathFromLine);
                    } else {
                        configuredPath = new File(pathFromLine);
                    }
                    // Listed profile directories that do not exist are silently left out.
                    if ( AdminUtil.exists(configuredPath)) {
                        profilePaths.add(configuredPath);
                    }
                    
                    // Resetting here means a second Path= in the same section needs a new
                    // IsRelative= before it is recorded.
                    foundPath = false;
                    foundIsRelative = false;
                }
            }
        } finally {
            handle.close();
        }
        return profilePaths;
    }

    public static class FirefoxProxyException extends AppException {
        public FirefoxProxyException(final File prefs, final Exception cause) {
            super("An error occurred while protecting Firefox in " + prefs, cause);
        }
    }
}
