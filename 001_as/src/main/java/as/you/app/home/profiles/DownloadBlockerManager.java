/*
 * Singleton store of download-blocking profiles; each profile holds one flag per entry in
 * MimeTypes.TYPES. Construction loads saved profiles under the "_block" key suffix through the
 * ProfileStore base class. save writes every profile back under that suffix as a gzip-compressed
 * plist. getCurrentProfile follows the base class's current profile name, and updateProfiles
 * replaces the whole map and drops the cached current profile.
 */
package as.you.app.home.profiles;

import as.you.app.home.profiles.model.BlockDownProfile;
import as.you.wish.words.FlagList;
import as.you.wish.words.MimeTypes;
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

public class DownloadBlockerManager extends ProfileStore<BlockDownProfile> {

	public static final String PROFILES_LOADED_EVENT = "DownloadBlockerManagerDidLoadProfiles";
	public static final String blockSuffix = "_block";
	private BlockDownProfile currentProfile;
	
	/* ***************** *
	 * L I F E   C Y C L E
	 * ***************** */

	private static volatile DownloadBlockerManager instance;

	/**
	 * Double-checked locking: the volatile read lets callers skip the lock once the instance
	 * exists, and the second check under the lock stops two threads from both constructing it.
	 */
	public static DownloadBlockerManager getInstance() {

		if (null != instance) {
			return instance;
		}

		synchronized (DownloadBlockerManager.class) {
			if (null == instance) {
				instance = new DownloadBlockerManager();
			}
		}
		return instance;
	}

	private DownloadBlockerManager() {
		loadProfiles(blockSuffix);
	}
	
	@Override
	public void shutdown() {
		Logger.debug("DownloadBlockerManager shutdown");
	}
	
	@Override
	protected BlockDownProfile fromMap(Map<String, Object> props) {
		return BlockDownProfile.fromMap(props);
	}

	@Override
	protected BlockDownProfile createProfile(String name) {
		// New profiles start with every type flag false.
		return newProfile(name, false);
	}
	
	/* ********************* *
	 * F I L T E R   D O W N L O A D
	 * ********************* */

	public static BlockDownProfile newProfile(final String name, boolean v) {
		// Builds one flag per MIME type, all set to v. Example: with 3 known types and v true, the
		// list holds three true bits and the profile receives the count 3.
		FlagList mimeTypesArray = new FlagList();
		for (int i = 0; i < MimeTypes.TYPES.size(); ++i) {
			mimeTypesArray.appendBit(v);
		}
		return new BlockDownProfile(name, v, mimeTypesArray, mimeTypesArray.size());
	}

	public BlockDownProfile getProfileByName(String name) {
		return getProfile(name);
	}
	
	public BlockDownProfile getCurrentProfile() {
		BlockDownProfile prof = getProfile(getCurrentProfileName());
		// The field always ends equal to the map lookup, so a changed current profile name or map
		// takes effect on the next call.
		if (prof != currentProfile) {
			currentProfile = prof;
		}
		return currentProfile;
	}
	
	/* ************ *
	 * S T O R A G E
	 * ************ */

	public void save() throws IOException {
		if (Cache.getInstance() != null) {
			Cache.getInstance().clear();
		}
		// Profiles from every manager share this node and are kept apart only by their key suffix.
		Preferences profileNode = Environment.getPreferences().node ("com/ralmelix/livemark/profiles");
		
		for (Iterator<Map.Entry<String, BlockDownProfile>> existingProfiles = profileIterator(); existingProfiles.hasNext(); ) {
			Map.Entry<String, BlockDownProfile> profileData = existingProfiles.next();
			String name = profileData.getKey();
			BlockDownProfile profile = profileData.getValue();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			try {
				PlistParser.writePlist(gos, profile.toMap ());
			} finally {
				// finish writes the gzip trailer before close, so baos holds a complete stream
				// when it is read below.
				gos.finish();
				gos.close();
			}

			// An IllegalArgumentException here, raised when the key or value exceeds Preferences
			// limits, is not caught and ends the loop before sync.
			profileNode.putByteArray(name + blockSuffix, baos.toByteArray ());
		}
		
		try {
			profileNode.sync();
		} catch (BackingStoreException e) {
			// Wrapping keeps IOException as the only checked exception of save, while initCause
			// preserves the original failure.
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
	}
	
	/* ************** *
	 * P A S S E R E L L E
	 * ************** */

	public TreeMap<String, BlockDownProfile> getProfiles() {
		return getProfilesMap();
	}
	
	public void updateProfiles(Map<String, BlockDownProfile> profiles) {
		setProfiles(new TreeMap<String, BlockDownProfile>(profiles));
		// Clears the cached profile, so getCurrentProfile reads from the new map.
		currentProfile = null;
	}
}
