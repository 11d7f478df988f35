/*
 * Counts how long the current user's profile is connected each day and persists that count. run
 * loops every 2000 ms until shutdown clears running. Each pass reloads the stored records and
 * resets the count when the record's date is not today. It adds one interval when the profile is
 * active, under quota and has a positive limit for today, and the process has admin rights on
 * macOS or Windows. The count lives in the static quotaMillis, which getQuotaMillis reads, and is
 * saved only when it changes.
 */
package as.you.core.service.quota;

import app.killer.ProfileManager;
import app.killer.ProfileStore;
import as.you.app.home.profiles.model.FilterTime;
import as.you.app.home.profiles.model.NamedItem;
import as.you.like.AdminUtil;
import as.you.wish.util.SharedTimer;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.f.c.PlistParser;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

public class TimeQuotaTask extends ProfileStore<TimeQuotaTask.TimeQuotaRecord> implements Runnable {
    /**
     * Serves as both the load suffix and the ending of each profile's Preferences key.
     */
    public static final String CT_DATA_SUFFIX = "_ctdata";
    private TimeQuotaRecord record;
    /**
     * Volatile so that other threads calling getQuotaMillis see the latest count. It stays null
     * until a pass finds a record.
     */
    private static volatile Long quotaMillis;
    private String lastDate;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    private static final NativeLoader.OSType platform = NativeLoader.getOSType();

    private volatile boolean running;

    private void log(String msg) {
        // no-op: tracing is disabled
    }

    @Override
    public void run() { // called by thread, stopped when ConnectionTimeQuota
                        // instance shuts down
        running = true;
        // The sleep length equals the increment, so each counted pass adds 2000 ms of connect
        // time.
        int loopInterval = 2000;
        // Starts at -1 so that the first pass that reads a record normally saves.
        long lastCount = -1;
        while (running) {
            try {
                if (Environment.isEnabled()) {
                    String username = getCurrentUserOrDefault();
                    FilterTime tr = ProfileManager.getInstance()
                            .getProfile(username);
                    // Reloads records from storage on every pass, so record reflects the saved
                    // data.
                    clearQuotaData();
                    record = getOrCreateProfile(username);
                    if (Logger.isDebugEnabled()) {
                        log("#User => " + username + " || #CTQInfo => " + record
                                + " || #FT => " + tr.describe());
                    }
                    if (record != null) {
                        lastDate = record.date;
                        quotaMillis = record.getElapsedMillis();

                        // Any stored date string that differs from today's, whether earlier or
                        // later, resets the count to 0.
                        if (!lastDate.equals(today())) { // different day
                            lastDate = today();
                            quotaMillis = 0L;
                        }

                        boolean overQuota = tr.isOverConnectTime();
                        boolean isActive = !tr.useFilterList
                                || tr.isAllowedNow();

                        if (isActive && !overQuota) { // don't continue counting
                                                      // if over the quota
                            int cpuIndex = SharedTimer.getIsoDayOfWeek();
                            if (tr.useConnectTimerList
                                    && tr.connectTimeList.get(cpuIndex) > 0) {
                                boolean browserRunning = isSupportedPlatform();
                                if (browserRunning) {
                                     quotaMillis+=loopInterval;
                                }
                            }
                        }
                        // Saves only when the count moved, which includes the reset to 0 on a new
                        // day.
                        if (quotaMillis != lastCount) {
                            saveRecords();
                            lastCount = quotaMillis;
                        }
                    } else {
                        if (Logger.isWarningEnabled()) {
                            Logger.warning("Could not find time quota info for "
                                    + username);
                        }
                    }
                }
            } catch (Throwable t) {
                // Errors are logged and the loop keeps going. Examples are a null profile from
                // ProfileManager or a NumberFormatException from bad elapsed text.
                Logger.logExceptionWithMessage(t, "Error during time quota thread");
            }
            try {
                // An interrupt does not end the loop. Only shutdown does, and it takes effect
                // after the current sleep, up to 2 s later.
                Thread.sleep(loopInterval);
            } catch (InterruptedException ie) {
                Logger.logExceptionWithMessage(ie,
                        "Interrupted while sleeping in time quota thread");
            }
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("End of run for " + this);
        }
    }

    private boolean isSupportedPlatform() {
        return (platform == NativeLoader.OSType.MacOS && AdminUtil
                .isMacAdmin())
                || (platform == NativeLoader.OSType.Win32 && AdminUtil
                        .isWindowsAdmin());
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void shutdown() {
        Logger.info("ConnectionTimeQuota shutdown");
        running = false;
        if (Logger.isDebugEnabled()) {
            Logger.debug("Stop for " + this);
        }
    }

    private void clearQuotaData() {
        loadProfiles(CT_DATA_SUFFIX);
    }

    /**
     * Puts the current count into the user's entry, then rewrites every loaded profile. Each one
     * is turned into a map, written as a plist, gzipped and stored as bytes. sync then flushes
     * Preferences, and a BackingStoreException is rethrown as the cause of an IOException.
     * Requires record to be non-null.
     */
    private void saveRecords() throws IOException {

        Preferences mPrefs = Environment.getPreferences()
                .node("com/ralmelix/livemark/profiles");
        String username = getCurrentUserOrDefault();

        TimeQuotaRecord lastRecord = new TimeQuotaRecord(record.getName(),
                lastDate, quotaMillis.toString());
        putProfile(username, record.getName(), lastRecord);

        for (Iterator it = profileIterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String profileName = (String) entry.getKey();
            TimeQuotaRecord rec = (TimeQuotaRecord) entry.getValue();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream zos = new GZIPOutputStream(baos);
            try {
                PlistParser.write(zos, rec.toMap());
            } finally {
                // finish writes the gzip trailer into baos before its bytes are taken.
                zos.finish();
                zos.close();
            }

            mPrefs.putByteArray(profileName + CT_DATA_SUFFIX,
                    baos.toByteArray());
        }

        try {
            mPrefs.sync();
        } catch (BackingStoreException e) {
            IOException ioe = new IOException();
            ioe.initCause(e);
            throw ioe;
        }
    }

    @Override
    protected TimeQuotaRecord fromMap(Map<String, Object> map) {
        return TimeQuotaRecord.fromMap(map);
    }

    @Override
    protected TimeQuotaRecord createProfile(String username) {
        // New users start with today's date and zero elapsed time.
        return new TimeQuotaRecord(username, today(), String.valueOf("0"));
    }

    protected String today() {
        return dateFormat.format(new Date());
    }

    public static synchronized Long getQuotaMillis() {
        return quotaMillis;
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
            saveRecords();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Persisted through toMap and fromMap, with the elapsed milliseconds kept as a decimal string.
     */
    public static class TimeQuotaRecord extends NamedItem {
        private static final String NAME_KEY = "displayName";
        private static final String DATE_KEY = "date";
        private static final String ELAPSED_KEY = "elapsedTime";

        public String date;
        public String elapsedTime;

        public TimeQuotaRecord() {
        }

        public TimeQuotaRecord(String name, String date, String elapsedTime) {
            super(name);
            this.date = date;
            this.elapsedTime = elapsedTime;
        }

        /**
         * Throws NumberFormatException for null or non-decimal text, for example when the stored
         * map lacked elapsedTime.
         */
        public long getElapsedMillis() {
            return Long.parseLong(elapsedTime, 10);
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(NAME_KEY, getName());
            map.put(DATE_KEY, date);
            map.put(ELAPSED_KEY, elapsedTime);
            return map;
        }

        /**
         * Missing keys leave the matching fields null, and a value that is not a String throws
         * ClassCastException.
         */
        public static TimeQuotaRecord fromMap(Map<String, Object> map) {
            TimeQuotaRecord tqr = new TimeQuotaRecord();

            tqr.setName((String) map.get(NAME_KEY));
            tqr.date = (String) map.get(DATE_KEY);
            tqr.elapsedTime = (String) map.get(ELAPSED_KEY);
            return tqr;
        }

        @Override
        public String toString() {
            Map map = toMap();
            return "Name: " + map.get(NAME_KEY) + ", Date: "
                    + map.get(DATE_KEY) + ", Time: " + map.get(ELAPSED_KEY);
        }

        public void readFrom(ObjectReader in) throws IOException {
            throw new RuntimeException(".readIVars is not yet implemented");
        }

        public void writeTo(ObjectWriter out) throws IOException {
            throw new RuntimeException(".writeIVars is not yet implemented");
        }
    }
}
