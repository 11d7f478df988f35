/*
 * Keeps one BlockAppsProfile per user through ProfileStore, tracks the current user's profile and
 * owns the AppKiller worker. init2 must run before getInstance, which otherwise throws. The
 * constructor loads the stored profiles with the "_killer" suffix and then creates the worker;
 * init2 starts that worker only when HomeStartup.isCacheEnabled() is true. saveProfiles clears
 * Cache, then writes each profile as a gzip-compressed plist into a Preferences node and syncs it.
 * shutdown stops the worker only if it is running.
 */
package app.killer;

import as.you.app.home.HomeServer;
import app.home.HomeStartup;
import app.killer.profile.BlockAppsProfile;
import as.you.app.home.killer.AppKiller;
import as.you.wish.words.LineList;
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

public class AppKillerManager extends ProfileStore<BlockAppsProfile> {
    public static final String NOTIFICATION_PROFILES_LOADED = "ApplicationKillerManagerDidLoadProfiles";

    /**
     * Stays null until init2 assigns it; every call to init2 replaces it with a freshly built
     * manager.
     */
    private static AppKillerManager instance = null;
    public static final String KILLER_SUFFIX = "_killer";
    private BlockAppsProfile currentProfile;
    private final AppKiller killerThread;

    /**
     * Never creates the instance: it returns the one built by init2, or throws a RuntimeException
     * if init2 has not run yet.
     */
    public static AppKillerManager getInstance() {
        if (instance == null) {
            synchronized (AppKillerManager.class) {
                if (instance == null) {
                    throw new RuntimeException("Application killer manager not initialized. Use init().");
                }
            }
        }
        return instance;
    }

    public static void init2(HomeServer inet) {
        instance = new AppKillerManager(inet);
        instance.startThread();
    }

    private AppKillerManager(HomeServer security) {
        // Profiles are loaded before the worker exists, so the stored profiles are already in the
        // store when the worker is constructed.
        loadProfiles(KILLER_SUFFIX);
        this.killerThread = new AppKiller(security);
    }

    @Override
    protected BlockAppsProfile fromMap(Map<String, Object> map) {
        return BlockAppsProfile.fromMap(map);
    }

    @Override
    protected BlockAppsProfile createProfile(String name) {
        // A user with no stored profile gets one with blocking off and an empty key list.
        return newProfile(name, false);
    }

    @Override
    public void shutdown() {
        Logger.info("ApplicationKillerManager shutdown");
        if (this.killerThread.isRunning()) {
            this.killerThread.stop();
        }
    }

    public static BlockAppsProfile newProfile(String name, boolean useBlockApps) {
        LineList blockAppsKeys = new LineList();
        // The count is taken from the new, empty list, so it is 0. This keeps count and list
        // length in step, which writeTo and toMap rely on.
        return new BlockAppsProfile(name, useBlockApps, blockAppsKeys, blockAppsKeys.size());
    }

    public BlockAppsProfile getProfile(String username) {
        return getOrCreateProfile(username);
    }

    public BlockAppsProfile reloadCurrent() {
        // Looks up the current user, or the default when none is set, and creates a profile if it
        // is missing. It then caches the result in currentProfile, so a later reloadCurrent picks
        // up a profile that setProfiles replaced.
        BlockAppsProfile profile = getOrCreateProfile(getCurrentUserOrDefault());
        if (profile != this.currentProfile) {
            this.currentProfile = profile;
        }
        return this.currentProfile;
    }

    public void saveProfiles() throws IOException {
        // The cache is emptied before any profile is written.
        if (Cache.getInstance() != null) {
            Cache.getInstance().clear();
        }

        Preferences preferences = Environment.getPreferences().node("com/ralmelix/livemark/profiles");
        Iterator iterator = profileIterator();
        while (iterator.hasNext()) {
            Map.Entry profile = (Map.Entry) iterator.next();
            String key = (String) profile.getKey();
            BlockAppsProfile value = (BlockAppsProfile) profile.getValue();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Each profile gets its own buffer and gzip stream, so every preference value is a
            // complete compressed plist.
            GZIPOutputStream out = new GZIPOutputStream(buffer);
            try {
                PlistParser.write(out, value.toMap());
            } finally {
                // finish writes the gzip trailer before toByteArray reads the buffer. Without it
                // the stored bytes would be a truncated stream. The finally block runs it even
                // when the plist write throws.
                out.finish();
                out.close();
            }
            // The preference key is the profile key plus the suffix, for example "guest" is stored
            // as "guest_killer".
            preferences.putByteArray(key + KILLER_SUFFIX, buffer.toByteArray());
        }
        try {
            preferences.sync();
        } catch (BackingStoreException e) {
            // A BackingStoreException from sync is wrapped as the cause of an IOException, so
            // callers deal with one exception type.
            IOException io = new IOException();
            io.initCause(e);
            throw io;
        }
    }

    public TreeMap<String, BlockAppsProfile> getProfileMap() {
        return getProfiles();
    }

    public void setProfiles(Map<String, BlockAppsProfile> profiles) {
        // The copy into a TreeMap orders the profiles by key. currentProfile is cleared so it
        // cannot keep pointing at a profile from the old set.
        setProfiles(new TreeMap<>(profiles));
        this.currentProfile = null;
    }

    public void startThread() {
        // When the cache is disabled the worker is never started, and shutdown then finds it not
        // running and skips stop.
        if (HomeStartup.isCacheEnabled()) {
            this.killerThread.start();
            Logger.info("AppKiller Thread started");
        }
    }
}
