/*
 * Keeps one shared set of per-user category filters, one flag per library category, on top of
 * ProfileStore's load and lookup. The first instance reads the library's category names and count
 * and loads stored filters. It then downgrades filter modes whose requirement is missing and
 * widens or narrows each filter to the current category count. It listens for the library load
 * notification with selector 1; once categories exist, it replaces the instance and posts
 * PROFILES_LOADED. Saving writes each filter as a gzipped plist into preferences, and a switch of
 * current profile clears the shared cache.
 */
package as.you.app.home.profiles;

import app.home.HomeStartup;
import as.you.app.home.profiles.model.CategoryFilter;
import as.you.app.library.LibraryProxy;
import as.you.like.ApprovedList;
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

	public static final String PROFILES_LOADED = "ProfileManagerDidLoadProfiles";
	/**
	 * Created lazily by getInstance or replaced by init; each init registers the new instance as
	 * an observer.
	 */
	private static CategoryFilterManager instance;

	/**
	 * Last filter handed out by getCurrentProfile, compared by identity to detect a switch, and
	 * reset to null by replaceProfiles.
	 */
	private CategoryFilter currentProfile;

	/**
	 * Category names in library index order, filled once in the constructor.
	 */
	private List<String> categoryNames = new ArrayList<String>();
	
	public static void init(){
		Logger.debug("Init ProfileManager");
		instance = new CategoryFilterManager();
		// Selector 1 given here is the value onNotification dispatches on.
		NotificationCenter.getInstance().addObserver(instance, 1, "LibraryDidLoadNotification", null);
	}

	public static CategoryFilterManager getInstance() {
		if(instance == null){
			init();
		}
		return instance;
	}

	@Override
	public void onNotification(int sel, Notification n) {
		switch (sel) {
			case 1:
				reloadProfiles();
				break;
			default:
				Logger.warning("Unhandled " + n + " with sel=" + sel);
				break;
		}
	}

	private void reloadProfiles() {
		// Nothing happens while the library reports no categories, so the listener stays
		// registered until a later load brings some. The old instance is unregistered before init
		// so only the fresh one reacts.
		if (LibraryProxy.getInstance().getCategoryCount() > 0) {
			NotificationCenter.getInstance().removeObserver(instance);
			init();
			NotificationCenter.getInstance().postNotification(PROFILES_LOADED, instance);
		}
	}

	public List<String> getCategoryNames() {
		return categoryNames;
	}

	/**
	 * Every flag from 0 to categoryCount-1 is set, so a new filter allows all categories; with a
	 * count of 4, flags 0 to 3 are on.
	 */
	private CategoryFilter buildProfile(String name, int filterMode, int categoryCount) {
		Flags flags = new Flags();
		for (int i = 0; i < categoryCount; i++) {
			flags.setFlag(i, true);
		}
		return new CategoryFilter(name, filterMode, flags, categoryCount);
	}

	private CategoryFilterManager() {
		int categoryCount = LibraryProxy.getInstance().getCategoryCount();
		for (int i = 0; i < categoryCount; i++) {
			categoryNames.add(LibraryProxy.getInstance().getCategoryName(i));
		}

		// Loading goes through createProfile and so relies on the library's category count; the
		// adjustments below run on every loaded or copied filter.
		loadProfiles("");

		for (CategoryFilter filter : getProfiles().values()) {
			applyFilterMode(filter);
			if (filter.getCategoryCount() != categoryCount) {
				resizeFilter(categoryCount, filter);
			}

		}
	}
	
	/**
	 * Ignores keySuffix: a stored key is taken as the profile name unless it ends with one of the
	 * listed suffixes, and those entries are skipped during loading.
	 */
	protected String getParentName(String key, String keySuffix) {
		if(key == null 
				|| key.endsWith("_reportinfos")
				|| key.endsWith("_times")
				|| key.endsWith("_killer")
				|| key.endsWith("_block")
				|| key.endsWith("_ctdata")){
			return null;
		}
		return key;
	}

	@Override
	public void shutdown() {
		Logger.debug("ProfileManager shutdown");
	}

	@Override
	protected CategoryFilter fromMap(Map<String, Object> source) {
		return CategoryFilter.fromMap(source);
	}

	@Override
	protected CategoryFilter createProfile(String username) {
		return buildProfile(username, getSecurityLevel(), LibraryProxy.getInstance().getCategoryCount());
	}

	/**
	 * Flags from the old count up to the new one are turned on; e.g. a filter saved with 3
	 * categories against a library of 5 gets flags 3 and 4 on and a count of 5. A smaller library
	 * only lowers the count and leaves higher flags as they were.
	 */
	private void resizeFilter(int categoryCount, CategoryFilter filter) {
		for (int i = filter.getCategoryCount(); i < categoryCount; i++) {
			filter.categories.setFlag(i, true);
		}
		filter.setCategoryCount(categoryCount);
	}

	private void applyFilterMode(CategoryFilter filter) {
		// modes whose requirement is not available fall back to mode 1
		switch (filter.filterMode) {
			case 0:
			case 1:
				break;
			case 3:
				if (!HomeStartup.startupEnabled) {
					filter.filterMode = 1;
				}
				break;
			case 4:
				if (!ApprovedList.isLoaded()) {
					filter.filterMode = 1;
				}
				break;
			default:
				Logger.warning("Unsupported filter mode=" + filter.filterMode);
				break;
		}
	}

	public static int getSecurityLevel() {
		// Read from the preferences node with a default of 1; createProfile uses it as the filter
		// mode of new filters.
		return Environment.getPreferences().node("com/ralmelix/livemark").getInt("security", 1);
	}

	public TreeMap<String, CategoryFilter> getProfilesMap() {
		return getProfiles();
	}

	public void replaceProfiles(Map<String, CategoryFilter> profiles) {
		assert profiles != null : "profiles should not be null";
		// Copied into a fresh TreeMap so later edits to the caller's map don't change the stored
		// set; clearing currentProfile makes the next getCurrentProfile clear the cache.
		setProfiles(new TreeMap<String, CategoryFilter> (profiles));
		currentProfile = null;
	}

	public CategoryFilter getProfileByName(String key) {
		return getProfile(key);
	}

	public CategoryFilter getCurrentProfile() {
		// getProfile creates and stores a filter for a name not yet known.
		CategoryFilter newProfile = getProfile(getCurrentProfileName());
		if (newProfile != currentProfile) {
			currentProfile = newProfile;
			// the profile has changed, so clear the cache
			if (Cache.getInstance() != null) {
				Cache.getInstance().clear();
			}
		}
		return currentProfile;
	}

	public void saveProfiles() throws IOException {
		// Refuses to write while the library reports no categories.
		if (LibraryProxy.getInstance().getCategoryCount() == 0) {
			throw new IllegalStateException("Cannot write profiles with invalid categories count.");
		}
		if (Cache.getInstance() != null) {
			Cache.getInstance().clear();
		}
		Preferences profilesPrefs = Environment.getPreferences().node("com/ralmelix/livemark/profiles");
		for (Iterator<Map.Entry<String, CategoryFilter>> profileItr = profileIterator(); profileItr.hasNext();) {
			Map.Entry<String, CategoryFilter> e = profileItr.next();
			String key = e.getKey();
			CategoryFilter value = e.getValue();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Each filter becomes a plist, gzipped into memory and stored as a byte array under
			// its map key, the form loadProfile reads back; finish and close run even if writing
			// throws.
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
			try {
				PlistParser.writePlist(gzos, value.toMap());
			} finally {
				gzos.finish();
				gzos.close();
			}
			profilesPrefs.putByteArray(key, baos.toByteArray());
		}
		try {
			// BackingStoreException is wrapped as the cause of an IOException so callers handle
			// one checked type.
			profilesPrefs.sync();
		} catch (BackingStoreException e) {
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
	}
}
