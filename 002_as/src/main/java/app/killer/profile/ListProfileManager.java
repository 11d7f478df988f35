/*
 * Provides two static setup routines plus the ProfileStore hooks for FilterTime profiles.
 * writeListFiles builds a ListProfile with a fixed list of site prefixes as the blacklist and an
 * empty whitelist. It records the enabled flag in ConfigFile under "livemark.lists.enable" and
 * writes blacklist.txt and whitelist.txt into the lists directory. Then it calls
 * ListManager.loadLists so the new files are read in. initDefaultProfiles builds schedule profiles
 * for every user and hands them to ProfileManager, not to this store.
 */
package app.killer.profile;

import as.you.app.analysis.ListManager;
import as.you.app.home.profiles.model.FilterTime;
import as.you.c.c.ConfigFile;
import as.you.c.c.Settings;
import app.killer.ProfileManager;
import app.killer.ProfileStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores FilterTime profiles. New ones are created with the flag set to true.
 */
public class ListProfileManager extends ProfileStore<FilterTime> {
    /**
     * The lists directory must be a file-system resource on the system class path. If
     * getSystemResource returns null, the toURI call throws a NullPointerException.
     */
    public static void writeListFiles() throws FileNotFoundException, URISyntaxException {
        ListProfile listObject = new ListProfile();
        listObject.enabled = true;
        listObject.blacklist = new ArrayList();
        listObject.whitelist = new ArrayList();
        String[] terms = new String[]{"tunispace.com/", "faceommek.com/", "facemook.com/", "drdcha.com/", "123people.fr/", "badoo.com/", "bebo.com", "dailymotion.com/", "copainsdavant.linternaute.com/", "facebook.com/", "friendster.com/", "wave.google.com", "hi5.com/", "identi.ca", "jaiku.com", "linkedin.com/", "maktoob.com/", "meetic.com/", "mixi.co.jp/", "mobiluck.com", "myspace.com/", "netlog.com/", "netvibes.com/", "orkut.com/", "skyrock.com/blog/", "soup.io/", "trombi.com/", "tumblr.com/", "twitter.com/", "viadeo.com/", "virb.com/", "xing.com/", "youtube.com/", "ziki.com/"};
        // Despite the variable name, these terms become the blacklist. The whitelist stays empty,
        // so whitelist.txt is written empty.
        List whitelist = Arrays.asList(terms);
        listObject.blacklist.addAll(whitelist);
        // The config is saved before any file is written. If a file write fails afterwards, the
        // config already says the lists are enabled.
        ConfigFile.getInstance().setBoolean(listObject.enabled, "livemark.lists.enable");
        ConfigFile.getInstance().save();
        String name = Settings.getListsDirectory();
        PrintStream out;
        // Both lists were just created, so both branches always run.
        if (listObject.blacklist != null) {
            // PrintStream(File) creates the file or truncates an existing one, and throws
            // FileNotFoundException if it cannot be opened.
            out = new PrintStream(new File(new File(ClassLoader.getSystemResource(name).toURI()), "blacklist.txt"));
            for (String string : listObject.blacklist) {
                out.print(string);
                // Entries are separated by '\n' whatever the platform's line separator.
                out.print('\n');
            }

            out.close();
        }

        if (listObject.whitelist != null) {
            out = new PrintStream(new File(new File(ClassLoader.getSystemResource(name).toURI()), "whitelist.txt"));
            for (String string : listObject.whitelist) {
                out.print(string);
                out.print('\n');
            }

            out.close();
        }

        // The lists are reloaded only after both files are closed, so the reader sees their full
        // contents.
        ListManager.loadLists();
    }

    @Override
    public void shutdown() {
    }

    /**
     * Builds one FilterTime per user, replaces all profiles in ProfileManager with them, then
     * saves.
     */
    public static void initDefaultProfiles() throws IOException {
        Map users = loadUsers();
        HashMap<String, FilterTime> profileObjectMap = new HashMap<String, FilterTime>();
        for (String profileID : (Set<String>) users.keySet()) {
            // Each user ID maps to a name, which becomes the FilterTime name with the flag set to
            // true.
            FilterTime profile = new FilterTime((String) users.get(profileID), true);
            for (int day = 0; day < 7; day++) {
                List<Boolean> hours = new ArrayList<Boolean>();
                for (int hour = 0; hour < 17; hour++) {
                    // Each day gets 17 flags: slots 0, 15 and 16 are false and the other 14 are
                    // true, giving [F, T×14, F, F].
                    if (hour == 0 || hour == 15 || hour == 16) {
                        hours.add(Boolean.FALSE);
                    } else {
                        hours.add(Boolean.TRUE);
                    }
                }
                // List.set replaces an existing slot, so dayList must already hold at least 7
                // entries or set throws IndexOutOfBoundsException.
                profile.dayList.set(day, hours);
            }
            // The connect timer is turned off, and its list gets one 0 for each of the 7 days.
            profile.useConnectTimerList = false;
            profile.connectTimeList = new ArrayList<Integer>();
            for (int day = 0; day < 7; day++) {
                profile.connectTimeList.add(0);
            }
            profileObjectMap.put(profileID, profile);
        }
        // Replaces every profile in ProfileManager with the new map, then writes them out. Users
        // missing from loadUsers lose their profile.
        ProfileManager.getInstance().setProfiles(profileObjectMap);
        ProfileManager.getInstance().saveProfiles();
    }

    @Override
    protected FilterTime fromMap(Map<String, Object> map) {
        return FilterTime.fromMap(map);
    }

    @Override
    protected FilterTime createProfile(String name) {
        return new FilterTime(name, true);
    }
}
