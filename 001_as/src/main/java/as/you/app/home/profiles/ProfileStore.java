/*
 * Holds named profiles of one type in a name-sorted map, filled from a shared user list and from
 * gzipped plists in a preferences node. loadProfiles must run first: it gathers users, loads or
 * builds the default profile, gives every other user a copy of it, then overlays each stored
 * entry. Lookups create missing profiles on demand, copying the default or, for the default
 * itself, asking the subclass through createProfile. Subclasses supply decoding, creation and
 * shutdown, and may override getParentName to map stored keys to profile names.
 */
package as.you.app.home.profiles;

import as.you.app.home.profiles.model.NamedItem;
import as.you.like.AdminUtil;
import as.you.wish.AppException;
import as.you.wish.localization.Strings;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.f.c.PlistParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;

public abstract class ProfileStore<T extends NamedItem> {

	public static final String DEFAULT_PROFILE = "general.default";
	public static final String LOGIN_WINDOW_PROFILE = "loginwindow";

	private static final long SLEEP_INTERVAL_MS = 1000;

	/**
	 * Profile name to display name; static and so shared by every store. loadUsers and loadProfile
	 * add to it and nothing here clears it.
	 */
	private static TreeMap<String,String> userNames = new TreeMap<String,String>();

	private TreeMap<String, T> profiles = new TreeMap<String, T> ();

	// verbose output is disabled
	private static void logVerbose(String text){
	}

	public static TreeMap<String,String> loadUsers(){
		Map<String,String> users = AdminUtil.getUserMap();
		for(Map.Entry<String,String> user : users.entrySet()){
			// A user with no display name is shown under its key.
			userNames.put(user.getKey(), (user.getValue() == null) ? user.getKey() : user.getValue());
		}
		//add default profile
		userNames.put(DEFAULT_PROFILE, Strings.getLocalized(DEFAULT_PROFILE));
		//check current user
		String userName = getCurrentUserName();
		if(!userNames.containsKey(userName)){
			if(Logger.isWarningEnabled()){
				Logger.warning("Current user \"" + userName + "\" not found in users list " + userNames);
			}
			// The current user is added even when the account list lacks it, so a profile gets
			// made for it.
			userNames.put(userName, userName);
		}
		//remove loginwindow
		if(userNames.containsKey(LOGIN_WINDOW_PROFILE)){
			userNames.remove(LOGIN_WINDOW_PROFILE);
		}
		if(Logger.isVerboseEnabled()){
			logVerbose("users=" + userNames);
		}
		return userNames;
	}

	/**
	 * Asks again once a second while the name comes back null or empty, for up to 15 tries. If the
	 * budget runs out, the wait is interrupted or the lookup throws, DEFAULT_PROFILE is returned.
	 */
	public static String getCurrentUserName() {
		String userName = AdminUtil.getCurrentUser();
		long remainingMillis = 15 * SLEEP_INTERVAL_MS;
		// The loop runs while the name is null or empty; a RuntimeException from the lookup ends
		// it at once.
		while(isValidUserName(userName) && remainingMillis > 0){
			try {
				userName = AdminUtil.getCurrentUser();
			} catch (RuntimeException e) {
				e.printStackTrace();
				remainingMillis = -1;
				break;
			}
			try {
				Thread.sleep(SLEEP_INTERVAL_MS);
				remainingMillis -= SLEEP_INTERVAL_MS;
			} catch (InterruptedException e) {
				Logger.logExceptionWithMessage(e, "Interrupted while waiting for current user name");
				Thread.currentThread().interrupt();
				break;
			}
		}
		if (isValidUserName(userName)) {
			Logger.debug("Could not get current user name. Using Default.");
			userName = DEFAULT_PROFILE;
		}
		return userName;
	}

	/**
	 * True when the name is null or empty, that is when another lookup is needed.
	 */
	private static boolean isValidUserName(String userName) {
		return Environment.isNullOrEmpty(userName);
	}

	/**
	 * Values come out in ascending key order, as the TreeMap iterates.
	 */
	public static <T> List<T> valuesAsList(TreeMap<String, T> profiles) {
		List<T> profilesList = new ArrayList<T>();
		for (Map.Entry<String, T> profileEntry : profiles.entrySet()) {
			profilesList.add(profileEntry.getValue());
		}
		return profilesList;
	}

	public String getCurrentProfileName() {
		String userName = getCurrentUserName();
		return (userName != null && !Environment.isNullOrEmpty(userName)) ? userName : DEFAULT_PROFILE;
	}

	protected abstract T fromMap(Map<String, Object> source);

	protected abstract T createProfile(String username);

	public abstract void shutdown();

	protected void loadProfiles(String keySuffix) {
		loadUsers();
		//load old profile	
		Preferences profilesPrefs = Environment.getPreferences().node(
				"com/ralmelix/livemark/profiles");
		// The default is loaded first so the copies made below start from the stored default
		// rather than a freshly built one.
		loadProfile(keySuffix, profilesPrefs, DEFAULT_PROFILE + keySuffix);
		//check default
		if (profiles.get(DEFAULT_PROFILE) == null) {
			String userName = userNames.get(DEFAULT_PROFILE);
			// Built by the subclass under the localized display name that loadUsers stored.
			putProfile(DEFAULT_PROFILE, userName, createProfile(userName));
		}
		//create profiles for the other users from the default one
		for (Map.Entry<String,String> user : userNames.entrySet()) {
			String userName = user.getKey();
			if (!DEFAULT_PROFILE.equals(userName)) {
				// Each copy is renamed to the user's display name but stored under the user key.
				T newProfile = newProfile(user.getValue());
				profiles.put(userName, newProfile);
			}
		}
		removeLoginWindow(profiles);
		try {
			// Stored entries then replace the copies one by one; if listing keys fails, it is
			// logged and the copies stay.
			final String[] keys = profilesPrefs.keys();
			for (String key : keys) {
				loadProfile(keySuffix, profilesPrefs, key);
			}
		} catch (BackingStoreException e) {
			Logger.logException(e);
		}
	}

	private void loadProfile(String keySuffix, Preferences profilesPrefs, String key) {
		// A null name means the key is skipped.
		String mapKey = getParentName(key, keySuffix);
		if(mapKey == null){
			return;
		}
		String userName = userNames.get(mapKey);
		if (userName == null){
			userName = mapKey;
		}
		// Registering the name lets stored profiles of unlisted users join the user list.
		userNames.put(mapKey, userName);
		byte[] profileInfo = null;
		try {
			//getByteArray may throw a NullPointerException
			profileInfo = profilesPrefs.getByteArray(key, null);
		} catch (NullPointerException e) {
			Logger.warning("Absorbed NPE when getting logging name");
		}
		// A key whose bytes can't be read falls back to the stored default's bytes.
		if (profileInfo == null) {
			//try default profile
			profileInfo = profilesPrefs.getByteArray(DEFAULT_PROFILE + keySuffix, null);
		}
		if (profileInfo != null) {
			try {
				// Bytes are gunzipped, then parsed as a plist map; any failure in decoding or in
				// fromMap is rethrown as AppException and stops the load.
				T loadedProfile = fromMap((Map) PlistParser.readPlist(new GZIPInputStream(new ByteArrayInputStream(profileInfo))));
				putProfile(mapKey, userName, loadedProfile);
			} catch (Exception e) {
				throw new AppException("Error while unmarshalling profileInfo", e);
			}
		}
	}

	/**
	 * A null profile is replaced by a copy of the default, renamed to userdefinedKey. A null
	 * default is built fresh.
	 */
	protected T putProfile(String key, String userdefinedKey, T profileInfo) {
		if (profileInfo == null) {
			Logger.warning("Profile info not found, creating default");
			profileInfo = DEFAULT_PROFILE.equals(key) ? createProfile(userdefinedKey) : newProfile(userdefinedKey);
		}
		profiles.put(key, profileInfo);
		return profileInfo;
	}

	/**
	 * A missing name gets a profile created and stored on first lookup.
	 */
	protected T getProfile(String profileName) {
		T result = profiles.get(profileName);
		if (result == null) {
			result = putProfile(profileName, profileName, null);
		}
		return result;
	}

	protected T newProfile(String username) {
		// getDefaultProfile builds the default through createProfile if absent, so this does not
		// loop back into newProfile.
		T profile = (T) getDefaultProfile().copy();
		profile.setName(username);
		return profile;
	}

	protected T getDefaultProfile() {
		return (T) getProfile(DEFAULT_PROFILE);
	}

	protected String getParentName(String key, String keySuffix) {
		// Strips the last occurrence of keySuffix: with suffix ".x", "alice.x" gives "alice"; a
		// suffix found at index 0 or not at all gives null.
		int suffixIndex = key.lastIndexOf(keySuffix);
		return (suffixIndex > 0) ? key.substring(0, suffixIndex) : null;
	}


	protected Iterator<Map.Entry<String, T>> profileIterator() {
		// Iterates the live map in key order.
		return profiles.entrySet().iterator();
	}

	public TreeMap<String, T> getProfiles() {
		// Returns the live map, not a copy.
		return profiles;
	}

	public void setProfiles(TreeMap<String, T> profiles) {
		this.profiles = profiles;
	}

	public void removeLoginWindow(TreeMap<String,T> profiles2){
		// Acts on the map passed in, which need not be this store's own.
		if(profiles2.containsKey(LOGIN_WINDOW_PROFILE)){
			profiles2.remove(LOGIN_WINDOW_PROFILE);
		}
	}

}
