package app.killer;

import as.you.app.home.HomeStartup;
import app.killer.profile.TimeFilter;
import as.you.core.service.quota.TimeQuotaTask;
import as.you.wish.util.ConfigStore;
import as.you.wish.util.DebugFlags;
import as.you.wish.util.Log;
import as.you.wish.f.c.ObjectWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

public class ProfileManager extends ProfileStore<TimeFilter> {

	public static final String TIMES_SUFFIX = "_times";
    private TimeFilter currentProfile;

	private final TimeQuotaTask timeQuotaTask = new TimeQuotaTask();

	private static ProfileManager instance;
	/**
	 * Creation is guarded by the class lock. The constructor loads the stored profiles and may
	 * start the quota thread.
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
		startTimeQuotaThread();
	}

	@Override
	protected TimeFilter fromMap(final Map<String, Object> map) {
		return TimeFilter.fromMap(map);
	}

	@Override
	protected TimeFilter createProfile(String name) {
		return newProfile(name);
	}

    @Override
    public void shutdown() {
        Log.info("ProfileManager shutdown");
        timeQuotaTask.shutdown();
    }

	public static TimeFilter newProfile(String name) {
		return new TimeFilter(name, false);
	}

	public TimeFilter getProfile(String name) {
		return getOrCreateProfile(name);
	}

    public TimeFilter getCurrentProfile() {
        // Resolved on every call because the current user can change. The cached field just
        // follows the lookup.
        TimeFilter p = getOrCreateProfile(getCurrentUserOrDefault());
        if (p != currentProfile)
        	currentProfile = p;
        return currentProfile;
    }


    public void saveProfiles() throws IOException {
        // Config is saved first. Then every profile is gzip-compressed into the shared profiles
        // node under name + "_times", which keeps it apart from other managers' entries in that
        // node.
        if (ConfigStore.getInstance()!=null)
        	ConfigStore.getInstance().save();
		Preferences pref = DebugFlags.getPreferences().node("com/ralmelix/livemark/profiles");
        Iterator iterator = entryIterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            final String key = (String) entry.getKey();
            final TimeFilter tf = (TimeFilter) entry.getValue();
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            GZIPOutputStream gz=new GZIPOutputStream(baos);
            try {
            	ObjectWriter.write(gz,tf.copy());
            }
            finally {
            	// finish() writes the gzip trailer before baos is read. Without it the stored
            	// bytes would be cut short.
            	gz.finish();
            	gz.close();
            }
        	// Preferences caps a value at MAX_VALUE_LENGTH characters after Base64 encoding. A
        	// larger compressed profile is rejected with IllegalArgumentException.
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

	public TreeMap<String, TimeFilter> getAllProfiles() {
		return getProfiles();
	}

	public void setProfiles(final Map<String, TimeFilter> profiles) {
		setProfiles(new TreeMap<String, TimeFilter>(profiles));
		// Cleared so the next getCurrentProfile resolves against the new map.
		currentProfile=null;
	}

	public void startTimeQuotaThread() {
		// Starts the quota thread only when isOptionsFlagBEnabled holds and the task is not
		// already running.
		if (HomeStartup.isOptionsFlagBEnabled()) {
			if (!timeQuotaTask.isRunning()) {
				new Thread(timeQuotaTask, "TimeQuota").start();
				Log.info("ConnectTime Thread started");
			}
		}

	}
}
