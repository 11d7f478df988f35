/*
 * Singleton store of URL history reports, one per profile name, stored under the "_reportinfos"
 * suffix. A static initializer schedules a repeating save and registers a JVM shutdown hook, and
 * both go through saveAllSafely, which locks on the class. save writes each report as a
 * gzip-compressed plist to the shared preferences node. Unlike the other managers, it logs and
 * skips a report that Preferences rejects, so the remaining reports are still written and synced.
 */
package as.you.app.home.profiles;

import as.you.app.home.profiles.model.UrlHistoryProfile;
import as.you.wish.util.Cache;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.util.SharedTimer;
import as.you.wish.f.c.PlistParser;
import as.you.wish.core.util.NativeLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

public class ReportManager extends ProfileStore<UrlHistoryProfile> {

	private UrlHistoryProfile currentReport;
	public static final String reportInfosSuffix = "_reportinfos";
	
	/* ***************** *
	 * L I F E   C Y C L E
	 * ***************** */

	private static volatile ReportManager instance;

	// Periodically and at shutdown, persist the reports
	static {
		// The interval is 300000 ms (5 minutes) on legacy Mac systems and 3600000 ms (1 hour)
		// elsewhere; the first run also waits one full interval.
		int interval = NativeLoader.isLegacyMac () ? 300000 : 3600000;
		SharedTimer.scheduleRepeating (new TimerTask () {
			@Override
			public void run () {
				saveAllSafely ();
			}
		}, interval, interval);

		// The hook saves reports as the JVM exits, so history gathered since the last timer run is
		// kept on a normal exit.
		Runtime.getRuntime().addShutdownHook (new Thread () {
			@Override
			public void run () {
				saveAllSafely ();
			}
		});
	}
	
	private static void saveAllSafely () {
		// Locking on the class keeps timer and shutdown-hook saves from running at the same time.
		// It is the same lock getInstance uses, and that re-entry is allowed because Java monitors
		// are reentrant.
		synchronized (ReportManager.class) {
			try {
				// getInstance builds the manager here if nothing else has, so the first save also
				// loads the stored reports. Only IOException is caught; other exceptions leave
				// this method.
				getInstance ().save ();
			} catch (IOException e) {
				Logger.logExceptionWithMessage (e, "Unable to write profiles");
			}
		}
	}
	
	public static ReportManager getInstance () {
		if (null == instance) {
			synchronized (ReportManager.class) {
				if (null == instance) {
					instance = new ReportManager ();
				}
			}
		}
		return instance;
	}

	private ReportManager () {
		loadProfiles(reportInfosSuffix);
	}

	@Override
	protected UrlHistoryProfile fromMap(Map<String, Object> props) {
		return UrlHistoryProfile.fromMap(props);
	}

	@Override
	protected UrlHistoryProfile createProfile(String name) {
		return newReport(name);
	}
	
	@Override
	public void shutdown() {
		Logger.debug("ReportManager shutdown");
	}
	
	/* ********************** *
	 * F I L T E R   R E P O R T
	 * ********************** */

	public static UrlHistoryProfile newReport (String name) {
		return new UrlHistoryProfile (name);
	}

	public UrlHistoryProfile getReport (String name) {
		return getProfile(name);
	}

	public UrlHistoryProfile getCurrentReport () {
		UrlHistoryProfile prof = getReport (getCurrentProfileName ());
		// The field always ends equal to the lookup for the current profile name.
		if (prof != currentReport) {
			currentReport = prof;
		}
		return currentReport;
	}

	/* *************** *
	 * S T O R A G E
	 * *************** */

	public void save () throws IOException {
		if (Cache.getInstance() != null) {
			Cache.getInstance().clear();
		}
		Preferences profileNode = Environment.getPreferences().node ("com/ralmelix/livemark/profiles");

		for (Iterator<Map.Entry<String, UrlHistoryProfile>> existingReports = profileIterator();
				existingReports.hasNext (); ) {
			Map.Entry<String, UrlHistoryProfile> reportData = existingReports.next ();
			String name = reportData.getKey();
			UrlHistoryProfile report = reportData.getValue();

			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			GZIPOutputStream gos = new GZIPOutputStream (baos);

			try {
				PlistParser.writePlist (gos, report.toMap ());
			} finally {
				gos.finish ();
				gos.close ();
			}

			// putByteArray throws IllegalArgumentException when the key or encoded value exceeds
			// Preferences limits; catching it per report skips only that report.
			try {
				profileNode.putByteArray (name + reportInfosSuffix, baos.toByteArray());
			} catch (IllegalArgumentException e) {
				Logger.logExceptionWithMessage (e, "Unable to write profile " + name);
			}
		}

		try {
			profileNode.sync ();
		} catch (BackingStoreException e) {
			IOException ioe = new IOException ();
			ioe.initCause(e);
			throw ioe;
		}
	}

	/* ************** *
	 * P A S S E R E L L E
	 * ************** */

	public TreeMap<String, UrlHistoryProfile> getReports() {
		return getProfilesMap();
	}

	public void setReports(Map<String, UrlHistoryProfile> profiles) {
		// Copies into a new TreeMap, so later changes to the caller's map do not reach the store,
		// and names stay sorted.
		setProfiles(new TreeMap<String, UrlHistoryProfile>(profiles));
		currentReport = null;
	}
}
