/*
 * Keeps one process-wide store of per-user link histories (LinkHistory), loaded and saved through
 * ProfileStore with the "_reportinfos" suffix. This store also saves itself: its static
 * initializer schedules a repeating save on the shared timer and registers a shutdown hook that
 * saves once more when the JVM exits. Each save gzip-compresses every report's plist map into
 * Preferences, skipping entries that Preferences rejects.
 */
package app.killer;

import app.killer.profile.LinkHistory;
import as.you.wish.util.Cache;
import as.you.wish.util.SharedTimer;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.f.c.PlistParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

public class ReportManager extends ProfileStore<LinkHistory>{


	public static final String REPORTINFOS_SUFFIX = "_reportinfos";
    private LinkHistory currentReport;
    
	static {
		// Reports are saved every 5 minutes (300000 ms) on Mac OS 10.4 and hourly (3600000 ms)
		// otherwise. The first save comes after one full delay.
		int delay=NativeLoader.isMacOs10_4()?300000:3600000;
		SharedTimer.scheduleRepeating(new TimerTask() {
            @Override
            public void run() {
            	saveAll();
            }

        }, delay, delay);
        // The hook stores changes made since the last timed save; shutdown hooks run on normal
        // exit or termination signals, not when the JVM is halted.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
            	saveAll();
            }
        });
    }

	/**
	 * Both the timer task and the shutdown hook call this. Locking ReportManager.class keeps two
	 * saves from overlapping, and getInstance may first construct the store and load it. An
	 * IOException is only logged, because the run methods calling this cannot throw checked
	 * exceptions.
	 */
	private static void saveAll() {
		synchronized(ReportManager.class) {
			try {
				ReportManager.getInstance().saveProfiles();
			} catch (IOException e1) {
				Logger.logExceptionWithMessage(e1,"Unable to write profiles");
			}
		}
	}

	private static volatile ReportManager instance;
	public static ReportManager getInstance() {
		if (instance==null) {
			synchronized(ReportManager.class) {
				if (instance==null)
					instance=new ReportManager();
			}
		}
		return instance;
	}
	
	private ReportManager() {
		loadProfiles(REPORTINFOS_SUFFIX);
	}

	@Override
	protected LinkHistory fromMap(final Map<String, Object> map) {
		return LinkHistory.fromMap(map);
	}

	@Override
	protected LinkHistory createProfile(String name) {
		return newReport(name);
	}

    @Override
    public void shutdown() {
        Logger.info("ReportManager shutdown");
    }

	public static LinkHistory newReport(String name) {
		return new LinkHistory(name);
	}

	public LinkHistory getReport(String name) {
		return getOrCreateProfile(name);
	}

    public LinkHistory getCurrentReport() {
        LinkHistory rep = getReport(getCurrentUserOrDefault());
        if (rep != currentReport)
        	currentReport = rep;
        return currentReport;
    }

	@SuppressWarnings("unchecked")
	public void saveProfiles() throws IOException {
        if (Cache.getInstance()!=null)
        	Cache.getInstance().clear();
		Preferences pref = Environment.getPreferences().node("com/ralmelix/livemark/profiles");
        Iterator iterator = profileIterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            final String key = (String) entry.getKey();
            final LinkHistory au = (LinkHistory) entry.getValue();
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            GZIPOutputStream gz=new GZIPOutputStream(baos);
            try {
            	PlistParser.write(gz,au.toMap());
            }
            finally {
            	gz.finish();
            	gz.close();
            }
        	// Preferences throws IllegalArgumentException when a key or encoded value exceeds its
        	// length limits. Such an entry is logged and skipped, so one oversized report does not
        	// stop the others from being stored and synced.
        	try {
        		pref.putByteArray(key+REPORTINFOS_SUFFIX, baos.toByteArray());
        	} catch (IllegalArgumentException e2) {
        		Logger.logExceptionWithMessage(e2,"Unable to write profile "+key);
        	}
        }
        try {
            pref.sync();
        } catch (BackingStoreException e1) {
            final IOException e = new IOException();
            e.initCause(e1);
            throw e;
        }
	
	}

    public TreeMap<String, LinkHistory> getAllReports() {
        return getProfiles();
    }

    /**
     * Copies into a TreeMap and drops the cached currentReport, so the next getCurrentReport
     * resolves it from the new set.
     */
    public void setReports(final Map<String, LinkHistory> reports) {
        setProfiles(new TreeMap<String, LinkHistory>(reports));
        currentReport=null;
    }

}
