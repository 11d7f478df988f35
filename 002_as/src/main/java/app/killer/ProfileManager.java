/*
 * Holds one process-wide store of time-filter profiles (FilterTime), loaded through ProfileStore
 * with the "_times" suffix and saved with the same suffix as gzip-compressed plists. Construction
 * loads the profiles and then tries to start the background TimeQuotaTask thread; shutdown stops
 * that task. currentProfile caches the current or default user's profile until setProfiles
 * replaces the set.
 */
package app.killer;

import app.home.HomeStartup;
import as.you.app.home.profiles.model.FilterTime;
import as.you.core.service.quota.TimeQuotaTask;
import as.you.wish.util.Cache;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.f.c.PlistParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

public class ProfileManager extends ProfileStore<FilterTime> {

	public static final String TIMES_SUFFIX = "_times";
    private FilterTime currentProfile;

	private final TimeQuotaTask timeQuotaTask = new TimeQuotaTask();

	private static volatile ProfileManager instance;
	/**
	 * Double-checked locking on the volatile field, so the constructor, with its profile load and
	 * thread start, runs once per process.
	 */
	public static ProfileManager getInstance() {
		if (null==instance) {
			synchronized(ProfileManager.class) {
				if (null==instance)
					instance=new ProfileManager();
			}
		}
		return instance;
	}
	
	private ProfileManager() {
		loadProfiles(TIMES_SUFFIX);
		// If content filtering is off at construction, no thread starts here; a later call to the
		// public startTimeQuotaThread can still start it.
		startTimeQuotaThread();
	}

	@Override
	protected FilterTime fromMap(final Map<String, Object> map) {
		return FilterTime.fromMap(map);
	}

	@Override
	protected FilterTime createProfile(String name) {
		return newProfile(name);
	}

    @Override
    public void shutdown() {
        Logger.info("ProfileManager shutdown");
        // Only the quota task is stopped here; profiles are not saved on shutdown by this method.
        timeQuotaTask.shutdown();
    }

	public static FilterTime newProfile(String name) {
		return new FilterTime(name, false);
	}

	public FilterTime getProfile(String name) {
		return getOrCreateProfile(name);
	}

    public FilterTime getCurrentProfile() {
        FilterTime p = getOrCreateProfile(getCurrentUserOrDefault());
        if (p != currentProfile)
        	currentProfile = p;
        return currentProfile;
    }


    /**
     * Clears the shared Cache, gzips each profile's plist map and stores it under its name plus
     * "_times", for example "kid_times". It then syncs, turning a BackingStoreException into an
     * IOException carrying it as cause.
     */
    public void saveProfiles() throws IOException {
        if (Cache.getInstance()!=null)
        	Cache.getInstance().clear();
		Preferences pref = Environment.getPreferences().node("com/ralmelix/livemark/profiles");
        Iterator iterator = profileIterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            final String key = (String) entry.getKey();
            final FilterTime tf = (FilterTime) entry.getValue();
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            GZIPOutputStream gz=new GZIPOutputStream(baos);
            try {
            	PlistParser.write(gz,tf.toMap());
            }
            finally {
            	gz.finish();
            	gz.close();
            }
        	pref.putByteArray(key+TIMES_SUFFIX, baos.toByteArray());
        }
        try {
            pref.sync();
        } catch (BackingStoreException e1) {
            final IOException e = new IOException();
            e.initCause(e1);
            throw e;
        }

	}

	public TreeMap<String, FilterTime> getAllProfiles() {
		return getProfiles();
	}

	/**
	 * Copies into a TreeMap and drops the cached currentProfile, so the next getCurrentProfile
	 * looks the profile up in the new set.
	 */
	public void setProfiles(final Map<String, FilterTime> profiles) {
		setProfiles(new TreeMap<String, FilterTime>(profiles));
		currentProfile=null;
	}

	public void startTimeQuotaThread() {
		// Starts the quota thread only when isContentFilterEnabled holds and the task is not
		// already running.
		if (HomeStartup.isContentFilterEnabled()) {
			// The isRunning check keeps repeated calls from starting a second thread on the same
			// task object.
			if (!timeQuotaTask.isRunning()) {
				new Thread(timeQuotaTask, "TimeQuota").start();
				Logger.info("ConnectTime Thread started");
			}
		}

	}
}
