/*
 * Holds FilterTime profiles through ProfileStore and provides two static reset routines.
 * writeListFiles turns list filtering on in the config file, writes a fixed blacklist and an empty
 * whitelist as text files next to the lists directory resource, and then reloads the lists.
 * resetDefaults replaces every user's time profile in ProfileManager with a fixed weekly allow
 * grid and saves it.
 */
package as.you.app.home.profiles.model;

import as.you.c.c.ConfigFile;
import as.you.c.c.Settings;
import as.you.app.home.profiles.ProfileManager;
import as.you.app.home.profiles.ProfileStore;
import as.you.app.lists.ListLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListManager extends ProfileStore<FilterTime> {
	// Enables the lists and writes the default blacklist and whitelist files into the lists directory.
	public static void writeListFiles() throws FileNotFoundException,
			URISyntaxException {
		ListSettings object = new ListSettings();
		object.enabled = true;
		object.blacklist = new ArrayList();
		object.whitelist = new ArrayList();
                {
                    // Built-in blacklist entries, written one per line to blacklist.txt.
                    String[] socialNetworks = {"tunispace.com/", "faceommek.com/", "facemook.com/", "drdcha.com/" ,"123people.fr/",  
                "badoo.com/" ,"bebo.com" ,"dailymotion.com/","copainsdavant.linternaute.com/",  
                "facebook.com/" ,"friendster.com/" ,"wave.google.com",  
                "hi5.com/" , "identi.ca", "jaiku.com", "linkedin.com/","maktoob.com/",  
                "meetic.com/" ,"mixi.co.jp/","mobiluck.com","myspace.com/" ,"netlog.com/",  
                "netvibes.com/" ,"orkut.com/","skyrock.com/blog/" ,"soup.io/", "trombi.com/",
                "tumblr.com/" ,"twitter.com/", "viadeo.com/","virb.com/","xing.com/",  
                "youtube.com/","ziki.com/" 
}; object.blacklist.addAll(Arrays.asList(socialNetworks));}
               
		// The enable flag is saved to the config file before any list file is written, so a
		// failure while writing still leaves filtering switched on.
		ConfigFile.getInstance().setBoolean(object.enabled,
				"livemark.lists.enable");
		ConfigFile.getInstance().save();
		String basePath = Settings.getListsDirectory();
		PrintStream out;
		File file;
		if (object.blacklist != null) {
			// The directory is looked up as a resource on the system class loader; if no such
			// resource exists, getSystemResource returns null and toURI throws.
			URI dir = ClassLoader.getSystemResource(basePath).toURI();
			file = new File(new File(dir), "blacklist.txt");
			// PrintStream on a File creates or truncates it, so the empty whitelist below leaves
			// whitelist.txt empty rather than untouched.
			out = new PrintStream(file);
			for (String line : (List<String>) object.blacklist) {
				out.print(line);
				out.print('\n');
			}
			out.close();
		}
		if (object.whitelist != null) {
			URI dir = ClassLoader.getSystemResource(basePath).toURI();
			file = new File(new File(dir), "whitelist.txt");
			out = new PrintStream(file);
			for (String line : (List<String>) object.whitelist) {
				out.print(line);
				out.print('\n');
			}
			out.close();
		}
		// Reload runs last, after both files are closed, so it reads the new contents.
		ListLoader.loadLists();
	}

	// Gives every user a profile that allows all time slots except the first and the last two of each day.
	public static void resetDefaults() throws IOException {
		// Keys of this map become profile keys, and the values become the profile names passed to
		// FilterTime.
		Map currentProfiles = loadUsers();
		Map<String, FilterTime> defaultProfiles = new HashMap();
		for (String profileName : (Set<String>) currentProfiles.keySet()) {
			FilterTime profile = new FilterTime((String) currentProfiles
					.get(profileName), true);
			for (int day = 0; day < 7; day++) {
				List<Boolean> timeList = new ArrayList();
				// Each day has 17 slots: 0, 15 and 16 are false and 1 to 14 are true, which gives
				// 14 allowed slots out of 17.
				for (int time = 0; time < 17; time++) {
					timeList.add((time == 0) || (time == 15) || (time == 16) ? Boolean.FALSE
							: Boolean.TRUE);
				}
				// set needs dayList to already hold an entry for each of the seven days, which
				// here comes from the FilterTime constructor.
				profile.dayList.set(day, timeList);
			}
			profile.useConnectTimerList = false;
			profile.connectTimeList = new ArrayList();
			for (int day = 0; day < 7; day++) {
				profile.connectTimeList.add(Integer.valueOf(0));
			}
			defaultProfiles.put(profileName, profile);
		}
		// Replaces the whole profile set, so users missing from loadUsers lose their profiles, and
		// the save makes the change persistent.
		ProfileManager.getInstance().setProfiles(defaultProfiles);
		ProfileManager.getInstance().save();
	}

	@Override
	public void shutdown() {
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
