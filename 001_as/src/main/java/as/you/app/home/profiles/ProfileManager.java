/*
 * Singleton store of connection-time profiles, keyed by name and stored under the "_times" suffix.
 * Construction loads the saved profiles through the ProfileStore base class and then starts the
 * connection-time quota thread. save writes each profile as a gzip-compressed plist to the shared
 * preferences node and syncs it. shutdown stops the quota task; profile lookups and map
 * replacement work as in the other profile managers.
 */
package as.you.app.home.profiles;

import app.home.HomeStartup;
import as.you.app.home.profiles.model.FilterTime;
import as.you.app.control.quota.ConnectionTimeQuota;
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

	public static final String timesSuffix = "_times";

	/**
	 * One quota task per manager; startQuotaThread runs it on its own thread and shutdown stops
	 * it.
	 */
	private final ConnectionTimeQuota connectTimeQuota = new ConnectionTimeQuota();

	private FilterTime currentProfile;
	
	/* ***************** *
	 * L I F E   C Y C L E
	 * ***************** */

	private static volatile ProfileManager instance;

	/**
	 * Double-checked locking on the volatile field; the constructor, including the quota thread
	 * start, runs at most once.
	 */
	public static ProfileManager getInstance () {
		if (null == instance) {
			synchronized (ProfileManager.class) {
				if (null == instance) {
					instance = new ProfileManager ();
				}
			}
		}
		return instance;
	}

	private ProfileManager () {
		// Profiles are loaded before the quota thread starts.
		loadProfiles(timesSuffix);
		startQuotaThread();
	}

	@Override
	protected FilterTime fromMap(Map<String, Object> props) {
		return FilterTime.fromMap(props);
	}

	@Override
	protected FilterTime createProfile(String name) {
		return newFreshProfile (name);
	}

	@Override
	public void shutdown() {
		Logger.debug("ProfileManager shutdown");
		connectTimeQuota.shutdown();
	}
	
	/* ********************** *
	 * F I L T E R   P R O F I L E
	 * ********************** */

	public static FilterTime newFreshProfile(String name) {
		// The boolean passed with the name is false for every fresh profile.
		return new FilterTime(name, false);
	}

	public FilterTime getProfileByName(String name) {
		return getProfile(name);
	}

	public FilterTime getCurrentProfile() {
		FilterTime prof = getProfile(getCurrentProfileName());
		// The field always ends equal to the lookup result, and updateProfiles sets it to null.
		if (prof != currentProfile) {
			currentProfile = prof;
		}
		return currentProfile;
	}

	/* *************** *
	 * S T O R A G E
	 * *************** */

	public void save() throws IOException {
		if (Cache.getInstance() != null) {
			Cache.getInstance().clear();
		}
		Preferences profileNode = Environment.getPreferences().node ("com/ralmelix/livemark/profiles");

		for (Iterator<Map.Entry<String, FilterTime>> existingProfiles = profileIterator (); existingProfiles.hasNext (); ) {
			Map.Entry<String, FilterTime> profileData = existingProfiles.next ();
			String name = profileData.getKey();
			FilterTime profile = profileData.getValue();
	
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        GZIPOutputStream gos = new GZIPOutputStream(baos);
	
			try {
				PlistParser.writePlist(gos, profile.toMap());
			} finally {
				// finish flushes the gzip trailer before close so the bytes read from baos form a
				// complete archive.
				gos.finish();
				gos.close();
			}
	
			profileNode.putByteArray(name + timesSuffix, baos.toByteArray ());
		}
	
		try {
			// sync pushes all entries written above to the backing store in one step; its
			// BackingStoreException is rethrown as the cause of an IOException.
			profileNode.sync();
		} catch (BackingStoreException e) {
			IOException ioe = new IOException ();
			ioe.initCause(e);
			throw ioe;
		}
	}

	/* ************** *
	 * P A S S E R E L L E
	 * ************** */

	public TreeMap<String, FilterTime> getProfiles() {
		return getProfilesMap();
	}

	public void updateProfiles(Map<String, FilterTime> profiles) {
		setProfiles(new TreeMap<String, FilterTime>(profiles));
		currentProfile = null;
	}

	public void startQuotaThread() {
		// Starts the task only when the content filter is enabled and the task reports it is not
		// running. Being public, the method can be called again later without starting a second
		// thread while the first still runs.
		if (HomeStartup.isContentFilterEnabled() && !connectTimeQuota.isRunning()) {
			new Thread(connectTimeQuota, "TimeQuota").start();
			Logger.debug("ConnectTime Thread started");
		}
	}
}
