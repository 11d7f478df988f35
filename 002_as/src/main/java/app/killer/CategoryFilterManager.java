/*
 * Keeps one shared set of per-user category filter profiles, built from the loaded library's
 * categories and stored as gzip-compressed plists in a preferences node. init creates the instance
 * and subscribes it to the library-loaded notification. When that notification arrives and the
 * library has at least one category, the instance is rebuilt and PROFILES_LOADED_NOTIFICATION is
 * posted. The constructor loads profiles through the inherited store, then downgrades unavailable
 * filter modes and widens each profile to the current category count. getCurrentProfile and
 * saveProfiles clear the shared Cache so cached results do not outlive a profile change.
 */
package app.killer;

import as.you.core.dictionary.SharedLibraryManager;
import app.home.HomeStartup;
import as.you.app.home.profiles.model.CategoryFilter;
import as.you.like.FilterList;
import as.you.wish.words.Flags;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Cache;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.f.c.PlistParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

public class CategoryFilterManager extends ProfileStore<CategoryFilter> implements NotificationCenter.Listener {
	public static final String PROFILES_LOADED_NOTIFICATION = "ProfileManagerDidLoadProfiles";

	/**
	 * Replaced, not mutated, on each reload, so callers holding an old reference keep the old
	 * profiles.
	 */
	private static CategoryFilterManager instance;
	private List<String> categoryNames = new ArrayList<String>();
	/**
	 * Last profile returned by getCurrentProfile, compared by identity to detect a switch of user
	 * or a replaced map.
	 */
	private CategoryFilter currentProfile;

	public static void init() {
		Logger.info("Init ProfileManager");
		instance = new CategoryFilterManager();
		// Message code 1 is the selector that onNotification maps to reloadProfiles.
		NotificationCenter.getInstance().addObserver(instance, 1,
				"LibraryDidLoadNotification", null);
	}

	public static CategoryFilterManager getInstance() {
		if (instance == null)
			init();
		return instance;
	}

	public void onNotification(int messageCode, Notification n) {
		switch (messageCode) {
		case 1:
			reloadProfiles();
			break;
		default:
			Logger.warning("Unhandled " + n + " with sel=" + messageCode);
			break;
		}
	}

	private void reloadProfiles() {
		if (SharedLibraryManager.getLibrary().getCategoryCount() > 0) {
			// The old instance is unsubscribed first because init subscribes the new one; without
			// this both would react to the next library load. A library with no categories leaves
			// the current instance as it is.
			NotificationCenter.getInstance().removeObserver(instance);
			init();
			NotificationCenter.getInstance().postNotification(PROFILES_LOADED_NOTIFICATION, instance);
		}
	}

	public List<String> getCategoryNames() {
		return categoryNames;
	}

	private CategoryFilter createProfileInfo(String userName, int filterMode, int categoryCount) {
		Flags cats = new Flags();
		for (int i = 0; i < categoryCount; i++)
			cats.setFlag(i, true);
		return new CategoryFilter(userName, filterMode, cats, categoryCount);
	}

	private CategoryFilterManager() {
		// Prepare category names
		int categoryCount = SharedLibraryManager.getLibrary().getCategoryCount();
		for (int i = 0; i < categoryCount; i++)
			categoryNames.add(SharedLibraryManager.getLibrary().getCategoryName(i));
		// Load profiles
		loadProfiles("");
		// Adjust profiles
		for (CategoryFilter profile : getProfiles().values()) {
			applyFilterMode(profile);
			// Stored profiles saved against a different library size are brought to the current
			// count.
			if (profile.getCategoryCount() != categoryCount) {
				extendProfile(categoryCount, profile);
			}
		}
	}

	// Keys holding other per-user data are not profiles; the whole key is the user name
	@Override
	protected String stripSuffix(String prefsKey, String userName) {
		String result = prefsKey;
		// A null result makes loadEntry skip the key entirely; userName is not used here.
		if (result != null && (result.endsWith("_reportinfos")
				|| result.endsWith("_times") || result.endsWith("_killer")
				|| result.endsWith("_block") || result.endsWith("_ctdata")))
			result = null;
		return result;
	}

	@Override
	public void shutdown() {
		Logger.info("ProfileManager shutdown");
	}

	@Override
	protected CategoryFilter fromMap(Map<String, Object> map) {
		return CategoryFilter.fromMap(map);
	}

	@Override
	protected CategoryFilter createProfile(String aUserName) {
		// The stored security setting becomes the filter mode of a newly created profile.
		return createProfileInfo(aUserName, getSecurity(), SharedLibraryManager.getLibrary().getCategoryCount());
	}

	private void extendProfile(int categoryCount, CategoryFilter profile) {
		// Only indices from the old count upward are set, so existing choices stay; e.g. count 5
		// widened to 8 sets flags 5, 6 and 7. A larger stored count skips the loop and is simply
		// lowered.
		for (int i = profile.getCategoryCount(); i < categoryCount; i++)
			profile.categories.setFlag(i, true);
		profile.setCategoryCount(categoryCount);
	}

	private void applyFilterMode(CategoryFilter profile) {
		// Modes 3 and 4 depend on optional features and fall back to mode 1 when those are off;
		// unknown modes are only logged and kept.
		switch (profile.filterMode) {
		case 0:
		case 1:
			break;
		case 3:
			if (!HomeStartup.startupEnabled) {
				profile.filterMode = 1;
			}
			break;
		case 4:
			if (!FilterList.isLoaded()) {
				profile.filterMode = 1;
			}
			break;
		default:
			Logger.warning("Unsupported filter mode=" + profile.filterMode);
			break;
		}
	}

	public static int getSecurity() {
		// Defaults to 1 when no value is stored.
		return Environment.getPreferences().node("com/ralmelix/livemark").getInt("security", 1);
	}

	public TreeMap<String, CategoryFilter> getProfileMap() {
		return getProfiles();
	}

	public void replaceProfiles(Map<String, CategoryFilter> profiles2) {
		assert profiles2 != null : "profiles should not be null";
		// Copies into a new TreeMap so the store holds its own sorted map. Clearing currentProfile
		// makes the next getCurrentProfile call count as a switch and clear the cache.
		setProfiles(new TreeMap<String, CategoryFilter>(profiles2));
		currentProfile = null;
	}

	public CategoryFilter getProfile(String aName) {
		return getOrCreateProfile(aName);
	}

	public CategoryFilter getCurrentProfile() {
		CategoryFilter profile = getOrCreateProfile(getCurrentUserOrDefault());
		// Identity comparison: a newly created or replaced profile object triggers a cache clear
		// even for the same user name.
		if (profile != currentProfile) {
			currentProfile = profile;
			Cache configStore = Cache.getInstance();
			if (configStore != null) {
				configStore.clear();
			}
		}
		return currentProfile;
	}

	public void saveProfiles() throws IOException {
		// Refuses to write profiles before the library has loaded categories.
		if (SharedLibraryManager.getLibrary().getCategoryCount() == 0) {
			throw new IllegalStateException("Cannot write profiles with invalid categories count.");
		}
		Cache configStore = Cache.getInstance();
		if (configStore != null) {
			configStore.clear();
		}

		Preferences prefs = Environment.getPreferences().node("com/ralmelix/livemark/profiles");

		for (Iterator<Map.Entry<String, CategoryFilter>> iter = profileIterator(); iter.hasNext();) {
			Map.Entry<String, CategoryFilter> entry = iter.next();
			String userName = entry.getKey();
			CategoryFilter profileInfo = entry.getValue();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream dos = new GZIPOutputStream(baos);

			try {
				// Each profile is written as a plist of its map, gzip-compressed into memory, and
				// stored as a byte array under its user name, the format loadEntry reads back.
				PlistParser.write(dos, profileInfo.toMap());
			} finally {
				// finish writes the gzip trailer even if writing failed; close then releases the
				// stream.
				dos.finish();
				dos.close();
			}

			prefs.putByteArray(userName, baos.toByteArray());
		}

		try {
			// sync pushes the puts to the backing store; its checked failure is rethrown as an
			// IOException with the original as cause.
			prefs.sync();
		} catch (BackingStoreException bsExc) {
			IOException ioExc = new IOException();
			ioExc.initCause(bsExc);
			throw ioExc;
		}
	}
}
