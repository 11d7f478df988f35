/*
 * Holds a sorted map of profiles keyed by login name, plus a static map from login names to
 * display names shared by all stores. loadProfiles fills the user map from the system user list
 * and ensures a default profile exists. It then gives every other user a copy of the default and
 * overrides those copies with whatever is stored under the preferences node, decoding each entry
 * from gzip-compressed plist. Subclasses supply decoding, fresh creation and the key-to-user
 * mapping. getOrCreateProfile and createProfileCopy create missing profiles on demand from the
 * default.
 */
package app.killer;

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
	/**
	 * Keyed by login name; the TreeMap keeps iteration, and so save order, sorted.
	 */
	private TreeMap<String, T> profiles = new TreeMap<String, T>();

	public static final String DEFAULT_PROFILE = "general.default";
	public static final String LOGIN_WINDOW_PROFILE = "loginwindow";


	/**
	 * Static, so every store and every reload add to the same map; the code here never clears it,
	 * only overwrites entries or removes the login window entry.
	 */
	private static TreeMap<String, String> userNames = new TreeMap<String, String>();
	private static final long USER_NAME_POLL_MILLIS = 1000;

	private static void logDebug(String msg) {
		// Debug output is disabled.
	}

	public static TreeMap<String, String> loadUsers() {
		for(Map.Entry<String, String> userNameEntry: AdminUtil.getUserMap().entrySet()) {
			// A user without a display name is shown under the login name.
			userNames.put(userNameEntry.getKey(), (userNameEntry.getValue() == null) ? userNameEntry.getKey() : userNameEntry.getValue());
		}
		userNames.put(ProfileStore.DEFAULT_PROFILE, Strings.getLocalized("general.default"));
		String activeUserName = getCurrentUserName();
		// The current user is always listed, under its own name if the system list lacks it.
		if (!userNames.containsKey(activeUserName)) {
			if (Logger.isWarningEnabled()) {
				Logger.warning("Current user \"" + activeUserName + "\" not found in users list " + userNames);
			}
			userNames.put(activeUserName, activeUserName);
		}
		if (userNames.containsKey(LOGIN_WINDOW_PROFILE)) {
			// The login window pseudo-user is dropped from the list.
			userNames.remove(LOGIN_WINDOW_PROFILE);
		}
		if (Logger.isDebugEnabled()) {
			logDebug("users=" + userNames);
		}
		return userNames;
	}

	public static String getCurrentUserName() {
		String activeUserName = AdminUtil.getCurrentUser();
		// Poll for up to 15 seconds until the user name becomes available
		long remainingTimeMillis = 15000L;
		// The first lookup is outside the loop; each pass retries and then sleeps one second, so
		// at most 15 retries take about 15 seconds. A RuntimeException from a retry ends polling
		// at once.
		while (isBlank(activeUserName) && remainingTimeMillis > 0L) {
			try {
				activeUserName = AdminUtil.getCurrentUser();
			} catch (RuntimeException exc) {
				exc.printStackTrace();
				remainingTimeMillis = -1L;
				break;
			}

			try {
				Thread.sleep(1000L);
				remainingTimeMillis -= 1000L;
			} catch (InterruptedException interruptedExc) {
				Logger.logExceptionWithMessage(interruptedExc, "Interrupted while waiting for current user name");
				// Restores the interrupt flag so callers can still see the interruption.
				Thread.currentThread().interrupt();
				break;
			}
		}
		// The name is still blank after the timeout, an interrupt or an exception. Either way the
		// default profile name is used.
		if (isBlank(activeUserName)) {
			Logger.info("Could not get current user name. Using Default.");
			activeUserName = ProfileStore.DEFAULT_PROFILE;
		}
		return activeUserName;
	}

	private static boolean isBlank(String s) {
		return Environment.isNullOrEmpty(s);
	}

	/**
	 * Values come out in the map's sorted key order.
	 */
	public static <T> List<T> listValues(TreeMap<String, T> aMap) {
		List<T> values = new ArrayList<T>();
		for (Map.Entry<String, T> entry : aMap.entrySet()) {
			values.add(entry.getValue());
		}
		return values;
	}

	public String getCurrentUserOrDefault() {
		String activeUserName = getCurrentUserName();
		if (activeUserName == null || Environment.isNullOrEmpty(activeUserName)) {
			activeUserName = DEFAULT_PROFILE;
		}
		return activeUserName;
	}

	protected void loadProfiles(String currentUserName) {
		ProfileStore.loadUsers();
		Preferences prefsNode = Environment.getPreferences().node("com/ralmelix/livemark/profiles");

		// The default entry is loaded before anything else, so the copies made below start from
		// the stored default rather than a fresh one.
		loadEntry(currentUserName, prefsNode, DEFAULT_PROFILE + currentUserName);

		// No stored default exists, so one is built with its localized display name.
		if (profiles.get(DEFAULT_PROFILE) == null) {
			String defaultLoginName = (String) userNames.get(DEFAULT_PROFILE);
			putProfile(DEFAULT_PROFILE, defaultLoginName, createProfile(defaultLoginName));
		}

		for (Map.Entry<String, String> entry : ProfileStore.userNames.entrySet()) {
			String loginName = entry.getKey();
			if (!DEFAULT_PROFILE.equals(loginName)) {
				// Every other known user first gets a copy of the default named with its display
				// name; stored entries read below overwrite these.
				profiles.put(loginName, createProfileCopy(entry.getValue()));
			}
		}
		removeLoginWindow(profiles);

		try {
			String[] prefsKeys = prefsNode.keys();
			// Every key is offered to loadEntry, and the subclass stripSuffix decides which are
			// profiles. A backing store failure is only logged, leaving the defaults and copies in
			// place.
			for (String prefKey : prefsKeys) {
				loadEntry(currentUserName, prefsNode, prefKey);
			}
		} catch (BackingStoreException bse) {
			Logger.logException(bse);
		}
	}

	private void loadEntry(String currentUserName, Preferences prefsNode, String prefKey) {
		String userName = stripSuffix(prefKey, currentUserName);
		if (userName == null) {
			return;
		}
		// Registers the user so it is listed even if it was not in the system user list.
		String displayName = (String) ProfileStore.userNames.get(userName);
		if (displayName == null) {
			displayName = userName;
		}
		ProfileStore.userNames.put(userName, displayName);

		byte[] bytes = null;
		try {
			bytes = prefsNode.getByteArray(prefKey, null);
		} catch (NullPointerException absorbedNPE) {
			Logger.warning("Absorbed NPE when getting logging name");
		}
		// A key without readable bytes falls back to the stored default entry, so that user gets
		// the default's saved settings. With neither, nothing is put and any earlier copy stays.
		if (bytes == null) {
			bytes = prefsNode.getByteArray(ProfileStore.DEFAULT_PROFILE + currentUserName, null);
		}
		if (bytes != null) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> aData = (Map<String, Object>) PlistParser.read(new GZIPInputStream(new ByteArrayInputStream(bytes)));
				putProfile(userName, displayName, fromMap(aData));
			} catch (Exception anException) {
				throw new AppException("Error while unmarshalling profileInfo", anException);
			}
		}
	}

	protected T putProfile(String aUserName, String aDisplayName, T profileInfo) {
		if (profileInfo == null) {
			Logger.warning("Profile info not found, creating default");
			// A missing profile becomes a copy of the default, named with the display name. A
			// missing default is built fresh.
			profileInfo = DEFAULT_PROFILE.equals(aUserName) ? createProfile(aDisplayName) : createProfileCopy(aDisplayName);
		}
		profiles.put(aUserName, profileInfo);
		return profileInfo;
	}

	protected T getOrCreateProfile(String aUserName) {
		T prof = (T) profiles.get(aUserName);
		if (prof == null) {
			// A missing profile is created and stored under the name, which also serves as its
			// display name.
			prof = putProfile(aUserName, aUserName, null);
		}
		return prof;
	}

	protected abstract T fromMap(Map<String, Object> map);

	protected abstract T createProfile(String anInititialUserName);

	protected T createProfileCopy(String anInitialUserName) {
		// getDefaultProfile creates the default first if needed, so copying works even before
		// loadProfiles has run.
		T copy = (T) getDefaultProfile().copy();
		copy.setName(anInitialUserName);
		return copy;
	}


	protected T getDefaultProfile() {
		return getOrCreateProfile(DEFAULT_PROFILE);
	}

	protected String stripSuffix(String prefsKey, String userName) {
		String result = null;
		// Takes the part before the last occurrence of userName, e.g. key "aliceX" with "X" gives
		// "alice". A key that starts with userName (pos 0) or lacks it (-1) gives null; an empty
		// userName matches at the end and returns the whole key.
		int pos = prefsKey.lastIndexOf(userName);

		if (pos > 0) {
			result = prefsKey.substring(0, pos);
		}
		return result;
	}

	public abstract void shutdown();
	
	/**
	 * Iterates the live map in key order.
	 */
	protected Iterator<Map.Entry<String,T>> profileIterator(){return profiles.entrySet().iterator();}

	public TreeMap<String, T> getProfiles() {return profiles;}

	/**
	 * Stores the given map itself without copying, so later changes to ps are seen by the store.
	 */
	public void setProfiles(TreeMap<String, T> ps) { profiles = ps;}
	
	public void removeLoginWindow(TreeMap<String, T> profiles2) {
		if (profiles2.containsKey(LOGIN_WINDOW_PROFILE)) {
			profiles2.remove(LOGIN_WINDOW_PROFILE);
		}
	}
}
