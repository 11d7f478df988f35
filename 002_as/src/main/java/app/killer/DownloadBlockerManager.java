/*
 * Keeps one process-wide store of download-blocking profiles, each with one flag per group in
 * MimeTypes.EXTENSION_GROUPS. The constructor loads stored profiles through the inherited
 * ProfileStore logic with the "_block" suffix. Lookups create a missing profile through
 * createProfile. saveProfiles writes each profile back under its name plus that suffix.
 * currentProfile caches the current or default user's profile until setProfiles replaces the set.
 */
package app.killer;

import app.killer.profile.BlockDownProfile;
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

/**
 * Manages the DownloadBlocker profiles
 * 
 */
public class DownloadBlockerManager extends ProfileStore<BlockDownProfile> {

	public static final String DID_LOAD_PROFILES_EVENT = "DownloadBlockerManagerDidLoadProfiles"; //$NON-NLS-1$
	private static volatile DownloadBlockerManager instance;
	public static final String BLOCK_SUFFIX="_block";
    private BlockDownProfile currentProfile;


    /**
     * Returns instance DownloadBlockerManager.
     * @return DownloadBlockerManager
     */
	public static DownloadBlockerManager getInstance() {
		// Double-checked locking: the unlocked read returns a built instance quickly, and the
		// volatile field makes a non-null read see a fully constructed object. The second null
		// check inside the lock stops two threads from both constructing and loading profiles.
		if (null!=instance)
			return instance;
		synchronized(DownloadBlockerManager.class) {
			if (null==instance) 
				instance=new DownloadBlockerManager();
		}
		return instance;
	}
	
	private DownloadBlockerManager() {
		loadProfiles(BLOCK_SUFFIX);
	}

    @Override
    public void shutdown() {
        Logger.info("DownloadBlockerManager shutdown");
    }

    @Override
    protected BlockDownProfile fromMap(final Map<String, Object> map) {
        return BlockDownProfile.fromMap(map);
    }

    @Override
    protected BlockDownProfile createProfile(String name) {
        return newProfile(name, false);
    }


	/**
	 * Every bit starts equal to state, and the list size is passed as the count. With four
	 * extension groups and state true, the list holds four true bits and the count is 4.
	 * createProfile passes false, so new profiles start with every bit clear.
	 */
	public static BlockDownProfile newProfile(String name, final boolean state) {
		FlagList list=new FlagList();
		for(int i=0;i<MimeTypes.EXTENSION_GROUPS.size();i++) list.appendBit(state);
		return new BlockDownProfile(name, state, list, list.size());
	}

	public BlockDownProfile getProfile(String name) {
		return getOrCreateProfile(name);
	}

	public BlockDownProfile getCurrentProfile() {
        BlockDownProfile bdp = getOrCreateProfile(getCurrentUserOrDefault());
        if (bdp!=currentProfile)
        	currentProfile=bdp;
        return currentProfile;
	}

	/**
	 * Each profile's toMap is written as a plist through gzip into memory. finish and close run in
	 * finally so the gzip trailer is in the buffer before toByteArray. Profile "kid" is stored
	 * under key "kid_block". A BackingStoreException from sync is rethrown as an IOException with
	 * it as cause.
	 */
	public void saveProfiles() throws IOException {
        if (Cache.getInstance()!=null)
        	Cache.getInstance().clear();
		Preferences pref = Environment.getPreferences().node("com/ralmelix/livemark/profiles");
        Iterator iterator = profileIterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            final String key = (String) entry.getKey();
            final BlockDownProfile bp = (BlockDownProfile) entry.getValue();
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            GZIPOutputStream gz=new GZIPOutputStream(baos);
            try {
            	PlistParser.write(gz,bp.toMap());
            }
            finally {
            	gz.finish();
            	gz.close();
            }
        	pref.putByteArray(key+BLOCK_SUFFIX, baos.toByteArray());
        }
        try {
            pref.sync();
        } catch (BackingStoreException e1) {
            final IOException e = new IOException();
            e.initCause(e1);
            throw e;
        }
	}
	
	public TreeMap<String, BlockDownProfile> getAllProfiles() {
		return getProfiles();
	}

	/**
	 * Clearing currentProfile makes the next getCurrentProfile resolve the profile from the new
	 * set instead of returning an object from the old one.
	 */
	public void setProfiles(final Map<String, BlockDownProfile> profiles) {
		setProfiles(new TreeMap<String, BlockDownProfile>(profiles));
		currentProfile = null;
		
	}
}
