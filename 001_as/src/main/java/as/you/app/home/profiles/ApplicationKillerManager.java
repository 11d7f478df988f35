/*
 * Keeps the app-blocking profiles and the background AppKiller thread that acts on them, as one
 * process-wide instance. init builds it: the constructor loads stored profiles whose keys carry
 * the "_killer" suffix and only then creates the thread, and init starts it only when the startup
 * cache flag is on. Profile lookup and replacement go through the inherited ProfileStore map.
 * saveProfiles writes each profile back as a gzipped plist into a preferences node under the same
 * suffixed key, so a save followed by the next init round-trips the map.
 */
package as.you.app.home.profiles;

import app.home.HomeServer;
import app.home.HomeStartup;
import as.you.app.home.killer.AppKiller;
import as.you.app.home.profiles.model.BlockAppsProfile;
import as.you.wish.util.Cache;
import as.you.wish.util.Environment;
import as.you.wish.core.Log;
import as.you.wish.f.c.PlistParser;
import as.you.wish.words.LineList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

public class ApplicationKillerManager extends ProfileStore<BlockAppsProfile> {

	public static final String PROFILES_LOADED_EVENT = "ApplicationKillerManagerDidLoadProfiles";
	private static ApplicationKillerManager instance;
	public static final String KILLER_SUFFIX = "_killer";
	private BlockAppsProfile currentProfile;
	private final AppKiller killerThread;

	/**
	 * Never creates the instance; until init has run, this throws a RuntimeException instead of
	 * returning null.
	 */
	public static ApplicationKillerManager getInstance() {
		if (instance == null) {
			synchronized (ApplicationKillerManager.class) {
				if (instance == null) {
					throw new RuntimeException(
							"Application killer manager not initialized. Use init().");
				}
			}
		}
		return instance;
	}

	/**
	 * Each call replaces the previous instance without halting its thread, and starts the new
	 * thread when enabled.
	 */
	public static void init(HomeServer Forder) {
		instance = new ApplicationKillerManager(Forder);
		instance.startIfEnabled();
	}

	private ApplicationKillerManager(HomeServer Forder) {
		// Profiles are loaded before the thread object exists, so nothing in the thread can
		// observe an empty profile map from this constructor.
		this.loadProfiles(KILLER_SUFFIX);
		this.killerThread = new AppKiller(Forder);
	}

	@Override
	protected BlockAppsProfile fromMap(Map<String, Object> map) {
		return BlockAppsProfile.fromMap(map);
	}

	@Override
	protected BlockAppsProfile createProfile(String name) {
		return newProfile(name, false);
	}

	@Override
	public void shutdown() {
		Log.debug("ApplicationKillerManager shutdown");
		// halt is only called on a running thread, so shutdown before launch, or a second
		// shutdown, is a no-op.
		if (this.killerThread.isRunning())
			this.killerThread.halt();
	}

	/**
	 * The count comes from the freshly built list, so it is always 0 here and stays in step with
	 * the empty key list.
	 */
	public static BlockAppsProfile newProfile(String name, boolean blockApps) {
		LineList lines = new LineList();
		return new BlockAppsProfile(name, blockApps, lines, lines.size());
	}

	public BlockAppsProfile findProfile(String name) {
		return getProfile(name);
	}

	public BlockAppsProfile getCurrentProfile() {
		// Re-reads the profile by the store's current name on every call, so a rename or
		// setProfiles is picked up here; the cached field only mirrors that lookup.
		BlockAppsProfile profile2 = getProfile(getCurrentProfileName());
		if (profile2 != this.currentProfile) {
			this.currentProfile = profile2;
		}
		return this.currentProfile;
	}

	// Each profile is stored as a gzipped plist under its name plus the killer suffix.
	public void saveProfiles() throws IOException {
		// The cache is cleared before writing, so nothing cached from the old profiles survives a
		// save.
		if (Cache.getInstance() != null)
			Cache.getInstance().clear();
		Preferences prefs = Environment.getPreferences().node(
				"com/ralmelix/livemark/profiles");
		Iterator<Map.Entry<String, BlockAppsProfile>> iter = profileIterator();
		while (iter.hasNext()) {
			Map.Entry<String, BlockAppsProfile> entry = iter.next();
			String name = (String) entry.getKey();
			BlockAppsProfile profile = (BlockAppsProfile) entry.getValue();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream fout = new GZIPOutputStream(out);
			try {
				PlistParser.write(fout, profile.toMap());
			} finally {
				// finish must run before toByteArray below, or the gzip trailer would be missing
				// from the stored bytes; finally makes sure the stream is closed even when the
				// plist write fails.
				fout.finish();
				fout.close();
			}
			prefs.putByteArray(name + KILLER_SUFFIX, out.toByteArray());
		}
		try {
			// Flushes all puts to the backing store at once; a BackingStoreException is rethrown
			// as an IOException with the original as its cause, so callers handle a single
			// exception type.
			prefs.sync();
		} catch (BackingStoreException e) {
			IOException io = new IOException();
			io.initCause(e);
			throw io;
		}
	}

	public TreeMap<String, BlockAppsProfile> getProfiles() {
		return profileMap();
	}

	public void setProfiles(Map<String, BlockAppsProfile> profiles) {
		// The copy into a TreeMap keeps profiles ordered by name, and clearing currentProfile
		// forces the next getCurrentProfile to look the profile up again.
		replaceProfiles(new TreeMap<String, BlockAppsProfile>(profiles));
		this.currentProfile = null;
	}

	public void startIfEnabled() {
		// With the startup cache flag off, the thread is never launched and shutdown later has
		// nothing to halt.
		if (!HomeStartup.isCacheEnabled())
			return;
		this.killerThread.launch();
		Log.debug("AppKiller Thread started");
	}
}
