/*
 * Runs as a polling loop that, on each two-second pass while the environment is enabled, reloads
 * the stored per-profile connection-time records and takes the current profile's record. It resets
 * that profile's total to zero when the stored date is not today, and adds one tick when counting
 * is allowed, today's connect-time entry is positive and the process has admin rights on macOS or
 * Windows. The record store comes from ProfileStore: loadProfiles, getProfile, putProfile and
 * profileIterator manage the QuotaEntry map. saveQuota writes each entry back to Preferences as a
 * GZIP-compressed plist. The total sits in a static volatile field so getTotalElapsed can read it
 * from other threads, and shutdown clears the running flag so the loop ends.
 */
package as.you.app.control.quota;

import as.you.app.home.profiles.ProfileManager;
import as.you.app.home.profiles.ProfileStore;
import as.you.app.home.profiles.model.FilterTime;
import as.you.app.home.profiles.model.NamedItem;
import as.you.like.AdminUtil;
import as.you.wish.h.b.ObjectReader;
import as.you.wish.h.b.ObjectWriter;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.util.SharedTimer;
import as.you.wish.core.util.NativeLoader;
import as.you.wish.f.c.PlistParser;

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

/**
 * Thread for tracking connection time quotas.
 */
public class ConnectionTimeQuota extends ProfileStore<ConnectionTimeQuota.QuotaEntry> implements Runnable {
    
    /**
     * Appended to a profile key to form the Preferences key of that profile's record, both when
     * loading in resetStoredData and when writing in saveQuota.
     */
    public static final String DATA_KEY_SUFFIX = "_ctdata";
    
    /**
     * The current profile's record as fetched on each pass; saveQuota takes its name, so it must
     * be set before saving.
     */
    private QuotaEntry              entry;
    /**
     * Counts milliseconds, since it grows by the 2000 ms tick per counted pass; it stays null
     * until a pass first finds a record.
     */
    private static volatile Long    totalElapsed;
    /**
     * Held in the yyyy/MM/dd form that todayString produces, so a plain equals detects a change of
     * day.
     */
    private String                  currentDate;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    private static final NativeLoader.OsType operatingSystem = NativeLoader.getOsType();
    
    private volatile boolean running;
    
    private void log(String message) {
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Set on entry to run, so isRunning reports true only once the loop has started.
        running = true;
        
        // Serves both as the sleep between passes and as the amount added per counted pass, so the
        // total tracks connected milliseconds at two-second resolution.
        int tick = 2000; // 2 seconds
        // Starts at -1 so the first pass that finds a record sees a difference and saves, unless
        // the stored total is itself -1.
        long previousElapsed = -1;
        
        while (running) {
            try {
                // When disabled, a pass only sleeps and the stored totals stay unchanged.
                if (Environment.isEnabled()) {
                    
                    // Check the current user's quota
                    String currentTimerUser = getCurrentProfileName();
                    // The profile's filter settings decide whether time counts; the stored quota
                    // record for the same name is fetched separately below.
                    FilterTime filterTime = ProfileManager.getInstance().getProfileByName(currentTimerUser);
                    
                    // Reload the stored connection data
                    resetStoredData();
                    
                    // After reloading the profiles,
                    // get the current user's quota info
                    this.entry = this.getProfile(currentTimerUser);
                    
                    if (Logger.isVerboseEnabled()) {
                        log("#User => " + currentTimerUser + " || #CTQInfo => " + this.entry + " || #FT => " + filterTime.describe());
                    }
                    
                    // Without a record nothing is counted or saved for this profile on this pass.
                    if (entry != null) {
                        
                        // We have a quota for this user, set the "elapsed" time
                        // so subsequent checks get calculated correctly
                        currentDate = entry.date;
                        // Reloaded from storage on every pass, so counting always continues from
                        // the last saved value.
                        totalElapsed = entry.getElapsedTime();
                        
                        // If the time is from a past day, reset the quota
                        if (!currentDate.equals(todayString())) {
                            
                            // A record carrying yesterday's date fails the equals above, so the
                            // day restarts at zero under today's date and the save check below
                            // persists both.
                            currentDate = todayString();
                            totalElapsed = 0l;
                        }
                        
                        // Once the profile is over its connect time no tick is added, but the save
                        // check still runs, so a day reset is still stored.
                        boolean quotaExceeded = filterTime.isOverConnectTime();
                        
                        boolean applicableDay = true;
                        // Verify the day of the week
                        if (filterTime.useFilterList && !filterTime.isAllowedNow()) {
                            // With the filter list in use and isAllowedNow false, this pass adds
                            // nothing.
                            applicableDay = false;
                        }
                        
                        if (applicableDay && !quotaExceeded) {
                            // We have a quota, all this is about keeping total connection
                            // time for the user up-to-date for the quota.
                            // Check if there is a quota on that day
                            int dayOfWeek = SharedTimer.getIsoDayOfWeek();
                            // All three must hold: the connect-timer list is on, today's entry
                            // looked up by SharedTimer's ISO weekday is positive, and
                            // isQuotaSupported is true.
                            if (filterTime.useConnectTimerList && filterTime.connectTimeList.get(dayOfWeek).intValue() > 0 && isQuotaSupported()) {
                                
                                // Increment the elapsed counter
                                totalElapsed = totalElapsed + tick;
                            }
                        }
                        
                        // Does the new total differ from the previous total?
                        if (totalElapsed.longValue() != previousElapsed) {
                            // Store it again.
                            saveQuota();
                            
                            // Update the previous total
                            previousElapsed = totalElapsed;
                        }
                        
                    } else {
                        // No quota info for this user
                        if (Logger.isWarningEnabled()) {
                            // Only logged; the loop keeps polling and looks for the record again
                            // on the next pass.
                            Logger.warning("Could not find time quota info for " + currentTimerUser);
                        }
                    }
                }
                
            } catch (Throwable e) {
                // Any failure, unchecked ones included, is logged and the loop goes on to the
                // sleep, so one bad pass does not end monitoring.
                Logger.logExceptionWithMessage(e, "Error during time quota thread");
            }
            
            // We're all done, wait for the next monitor pass...
            try {
                // Sleeps after an error too, so passes stay at least one tick apart.
                Thread.sleep(tick);
            } catch (InterruptedException e) {
                // An interrupt does not stop the loop; only shutdown clearing running does.
                Logger.logExceptionWithMessage(e, "Interrupted while sleeping in time quota thread");
            }
        }
        
        if (Logger.isVerboseEnabled()) {
            Logger.verbose("End of run for " + this);
        }
    }
    
    /**
     * True only for macOS with AdminUtil.isMacAdmin or Win32 with AdminUtil.isWindowsAdmin; any
     * other system, or no admin rights, means no time is counted.
     */
    private boolean isQuotaSupported() {
        
        // Platform specific check
        
        return operatingSystem == NativeLoader.OsType.MacOS && AdminUtil.isMacAdmin() || operatingSystem == NativeLoader.OsType.Win32 && AdminUtil.isWindowsAdmin();
    }
    
    public boolean isRunning() {
        
        // Reads the volatile flag, so a value written by shutdown on another thread is seen.
        return running;
    }
    
    /**
     * Tell the thread to stop monitoring and shutdown
     */
    @Override
    public void shutdown() {
        
        Logger.debug("ConnectionTimeQuota shutdown");
        // The loop sees this volatile write at its next while check, so it exits after the current
        // pass and sleep.
        this.running = false;
        
        if (Logger.isVerboseEnabled()) {
            Logger.verbose("Stop for " + this);
        }
        
    }
    
    private void resetStoredData() {
        
        // Replaces the in-memory records with those stored under keys ending in DATA_KEY_SUFFIX,
        // so each pass works from stored values.
        loadProfiles(DATA_KEY_SUFFIX);
        
    }
    
    private void saveQuota() throws IOException {
        
        // Every record lives in this one Preferences node, one key per profile.
        final Preferences profileprefs = Environment.getPreferences().node("com/ralmelix/livemark/profiles");
        
        String keyname = getCurrentProfileName();
        
        // Save the current entry
        QuotaEntry ctq = new QuotaEntry(entry.getName(), // displayName
                currentDate, // date
                totalElapsed.toString());
        
        // Stores the fresh record under the current profile first, so the loop below writes the
        // new total along with every other loaded record.
        putProfile(keyname, this.entry.getName(), ctq);
        
        // Rewrite all entries
        for (Iterator<Map.Entry<String, QuotaEntry>> iter = profileIterator(); iter.hasNext();) {
            
            Map.Entry<String, QuotaEntry> pdata = iter.next();
            keyname = pdata.getKey();
            ctq = pdata.getValue();
            
            // Each record is written separately: a plist of toMap's three string values,
            // GZIP-compressed into this buffer.
            ByteArrayOutputStream bertha = new ByteArrayOutputStream();
            GZIPOutputStream zipbertha = new GZIPOutputStream(bertha);
            
            try {
                
                PlistParser.writePlist(zipbertha, ctq.toMap());
               
            } finally {
                
                // finish completes the GZIP trailer before the buffer is read below; without it
                // the stored bytes would be an incomplete stream.
                zipbertha.finish();
                zipbertha.close();
            }
            
            // Profile key plus DATA_KEY_SUFFIX, the same form loadProfiles reads in
            // resetStoredData.
            profileprefs.putByteArray(keyname + DATA_KEY_SUFFIX, bertha.toByteArray());
        }
        
        try {
            
            // Pushes the node to its backing store; a BackingStoreException is rethrown as the
            // cause of an IOException, so callers handle one checked type.
            profileprefs.sync();
            
        } catch (BackingStoreException beethoven) {
            
            IOException iohoven = new IOException();
            iohoven.initCause(beethoven);
            throw iohoven;
        }
    }
    
    /**
     * A poor man's POJO for storing quota connection time entries
     */
    public static class QuotaEntry extends NamedItem {

        /**
         * Keys shared by toMap and fromMap, so a record written by one reads back through the
         * other.
         */
        private static final String DISPLAY_NAME_KEY = "displayName";
        private static final String DATE_KEY = "date";
        private static final String ELAPSED_KEY = "elapsedTime";
        /**
         * Stored as strings: date in yyyy/MM/dd form, elapsedTime as a base-10 millisecond count.
         */
        public String date;
        public String elapsedTime;

        public QuotaEntry() {

        }

        public QuotaEntry(String displayName, String date, String elapsedTime) {

            super(displayName);
            this.date = date;
            this.elapsedTime = elapsedTime;
        }

        public long getElapsedTime() {
            // Long.parseLong throws NumberFormatException on null or non-decimal text; in run that
            // is caught as a Throwable and logged.
            return Long.parseLong(elapsedTime, 10);
        }

        public Map<String, Object> toMap() {

            Map<String, Object> map = new HashMap<String, Object>();

            map.put(DISPLAY_NAME_KEY, this.getName());
            map.put(DATE_KEY, date);
            map.put(ELAPSED_KEY, elapsedTime);

            return map;
        }

        public static QuotaEntry fromMap(Map<String, Object> map) {

            QuotaEntry qe = new QuotaEntry();

            // Casts expect string values; a missing key leaves the field null here rather than
            // failing.
            qe.setName((String) map.get(DISPLAY_NAME_KEY));
            qe.date = (String) map.get(DATE_KEY);
            qe.elapsedTime = (String) map.get(ELAPSED_KEY);

            return qe;
        }

        @Override
        public String toString() {

            Map<String, Object> map = toMap();

            return "Name: " + map.get(DISPLAY_NAME_KEY) + ", " + "Date: " + map.get(DATE_KEY) + ", " + "Time: " + map.get(ELAPSED_KEY);
        }

        @Override
        public void readFrom(ObjectReader objectIReader) throws IOException {
            
            throw new RuntimeException(".readIVars is not yet implemented");
        }

        @Override
        public void writeTo(ObjectWriter objectWriter) throws IOException {
            
            throw new RuntimeException(".writeIVars is not yet implemented");
        }

    }
    
    /**
     * Overridden to factory an empty version of a profile entry.
     */
    @Override
    protected QuotaEntry createProfile(String keySuffix) {
        
        // A new record is named by the given key suffix, dated today, with zero elapsed.
        return new QuotaEntry(keySuffix, todayString(), "0");
    }
    
    /**
     * Factory a QuotaEntry object from the map data specified
     */
    @Override
    protected QuotaEntry fromMap(Map<String, Object> plainXML) {
        
        return QuotaEntry.fromMap(plainXML);
    }
    
    protected String todayString() {
        
        // Formats in the default time zone, so the daily reset in run happens at local midnight.
        return dateFormat.format(new Date());
    }
    
    /**
     * Return the amount of time that has been logged
     * as total elapsed for the current user.
     * 
     * @see #saveQuota()
     * @see #run()
     */
    public static synchronized Long getTotalElapsed() {
        
        // Returns null until run has found a record at least once.
        return totalElapsed;
    }
    
    /**
     * Ensure current quota is persisted before finalization
     */
    @Override
    public void finalize() {
        // Saves the last total when the object is collected; any error is printed rather than
        // thrown.
        try {
            super.finalize();
            saveQuota();
        } catch (Throwable throwable) {
            
            throwable.printStackTrace();
        }
    }
    
}
