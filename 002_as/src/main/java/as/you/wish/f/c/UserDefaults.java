/*
 * Keeps settings in three maps: stored values, defaults added through addDefaults, and a merged
 * view in which stored values override defaults. Every getter reads only the merged view.
 * Constructors fill the stored values from a map, a file, a path or a URL, and load and
 * mergeValues rebuild the merged map from the other two. Setters update the stored and merged maps
 * together, compare each key before and after, and post one notification on the shared
 * NotificationCenter with the changed key set under KEYS_KEY. save writes only the stored values,
 * not the defaults, to the file remembered at construction.
 */
package as.you.wish.f.c;

import as.you.wish.c.NotificationCenter;
import as.you.wish.f.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** User settings stored in a property list file, layered over default values */
public class UserDefaults {
	
	/**
	 * Can be null until mergeValues runs, which replaces null with an empty map; every constructor
	 * that returns reaches mergeValues, directly or through load.
	 */
	private HashMap<String, Object> values;
	private HashMap<String, Object> defaultValues;
	/**
	 * Must be rebuilt or patched after any change to values or defaultValues, because the getters
	 * never look at those two maps.
	 */
	private Map<String, Object> mergedValues = new HashMap<String, Object>();

	/**
	 * Stays null for the map constructor and when reading the file throws, so save then returns
	 * false.
	 */
	private File file;
	/**
	 * Set only while a notification is being delivered, to stop a nested post from inside a
	 * listener.
	 */
	private boolean notifying;

	public UserDefaults(Map<String, Object> values) {
		this.values = null == values ? new HashMap<String, Object>() : new HashMap<String, Object>(values);
		mergeValues();
	}

	public UserDefaults(File file) {
		if (file == null) {
			throw new IllegalArgumentException("Filepath (File) MUST not be null");
		}

		try {
			// A missing file gives empty values, but the file is still remembered so a later save
			// creates it.
			if (file.exists()) {
				InputStream is = new FileInputStream(file);
				load(is);
				is.close();
			} else {
				mergeValues();
			}
			this.file = file;
		} catch (IOException e) {
			Log.error(e);
			mergeValues();
		}
	}

	public UserDefaults(String filepath) {
		if (filepath == null) {
			throw new IllegalArgumentException("Filepath (String) MUST not be null");
		}

		try {
			File file = new File(filepath);
			if (file.exists()) {
				InputStream is = new FileInputStream(file);
				load(is);
				is.close();
			} else {
				mergeValues();
			}
			this.file = file;
		} catch (IOException e) {
			Log.error(e);
			mergeValues();
		}
	}

	public UserDefaults(URL file) throws IOException, URISyntaxException {
		if (file == null) {
			throw new IllegalArgumentException("Filepath (URL) MUST not be null");
		}

		InputStream is = file.openStream();
		if (is != null) {
			load(is);
			is.close();
		} else {
			mergeValues();
		}
		this.file = new File(file.toURI());
	}

	/** Merges default values and values into merged values */
	private void mergeValues() {
		if (null == values) {
			values = new HashMap<String, Object>();
		}
		if (null == defaultValues) {
			defaultValues = new HashMap<String, Object>();
		}
		mergedValues = new HashMap<String, Object>(defaultValues);
		mergedValues.putAll(values);
	}

	/** Loads configuration from input stream */
	protected void load(InputStream in) {
		// The stream must hold a map. A null result leaves values null until mergeValues swaps in
		// an empty map, and a read error keeps whatever values held before.
		try {
			Object prefs = ObjectWriter.read(in);
			if (null == prefs || prefs instanceof Map) {
				values = (HashMap<String, Object>) prefs;
			} else {
				Log.warn("Invalid Property list. Should be a dictionary.");
				values = new HashMap<String, Object>();
			}
		} catch (IOException e) {
			Log.error(e);
			Log.warn("Invalid livemark.cfg. Use default settings!");
		}

		mergeValues();
	}

	/** Writes values to file. */
	public boolean save() {
		// Returns true only when both the write and the close succeed; a failing close is caught
		// by the outer handler and gives false.
		if (file != null) {
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					ObjectWriter.write(out, values);
				} catch (Exception e) {
					Log.error(e);
					return false;
				} finally {
					out.close();
				}
				return true;
			} catch (Exception e) {
				Log.error(e);
				return false;
			}
		} else {
			return false;
		}
	}

	public static final int MODE_ALL = 0;
	public static final String KEYS_KEY = "Keys";

	/** Mode 1 returns the defaults, mode 2 the set values, any other mode the merged values */
	public Map<String, Object> getValues(int mode) {
		// Example: getValues(1) gives the defaults, and MODE_ALL (0) falls to the default case and
		// gives the merged view. The maps are read-only views, and a view of mergedValues taken
		// earlier stops following changes once mergeValues replaces that map.
		switch (mode) {
		case 1:
			return Collections.unmodifiableMap(defaultValues);
		case 2:
			return Collections.unmodifiableMap(values);
		default:
			return Collections.unmodifiableMap(mergedValues);
		}
	}

	public Object getObject(String key) {
		return mergedValues.get(key);
	}

	public String getString(String key) {
		Object value = getObject(key);
		return value instanceof String ? (String) value : null;
	}

	public int getInt(String key) {
		Object value = getObject(key);
		// Only Integer and Long count, so a stored Double 3.5 reads as 0, and a Long outside the
		// int range is cut down by intValue.
		return value instanceof Integer || value instanceof Long ? ((Number) value).intValue() : 0;
	}

	public long getLong(String key) {
		Object value = getObject(key);
		return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : 0L;
	}

	public float getFloat(String key) {
		Object value = getObject(key);
		// Only Float and Double count, so an Integer 3 stored under the key reads as 0.0f.
		return value instanceof Float || value instanceof Double ? ((Number) value).floatValue() : 0.0f;
	}

	public boolean getBoolean(String key) {
		Object value = getObject(key);
		// A missing key or any non-Boolean value reads as false.
		return value instanceof Boolean && ((Boolean) value).booleanValue();
	}

	public Date getDate(String key) {
		Object value = getObject(key);
		return value instanceof Date ? (Date) value : null;
	}

	public List<?> getList(String key) {
		Object value = getObject(key);
		return value instanceof List<?> ? ((List<?>) value) : null;
	}

	public Map<String, ?> getMap(String key) {
		Object value = getObject(key);
		return value instanceof Map<?, ?> ? ((Map<String, ?>) value) : null;
	}

	private boolean valuesEqual(Object o1, Object o2) {
		// Two nulls count as equal and a single null as different, so adding or removing a key
		// counts as a change.
		return o1 != null && o2 != null ? o1.equals(o2) : o1 == o2;
	}

	public void addDefaults(Map<String, Object> defaults) {
		// Only keys named in defaults are checked, and a default hidden by a stored value does not
		// change the merged value. Example: with values {a:2}, addDefaults({a:1, b:5}) keeps a at
		// 2, moves b from null to 5, and posts {b}.
		Map<String, Object> oldValues = new HashMap<String, Object>(mergedValues);
		defaultValues.putAll(defaults);
		mergeValues();
		HashSet<String> changedKeys = new HashSet<String>();
		Set<String> newKeys = defaults.keySet();
		for (String key : newKeys) {
			if (!valuesEqual(oldValues.get(key), getObject(key))) {
				changedKeys.add(key);
			}
		}
		if (changedKeys.size() > 0) {
			postNotification(changedKeys);
		}
	}

	private void notifyKeyChanged(String key) {
		HashSet<String> changedKeys = new HashSet<String>(1);
		changedKeys.add(key);
		postNotification(changedKeys);
	}

	/**
	 * The lock is reentrant, so a listener that calls set on the same thread during delivery finds
	 * notifying true, and its change is only logged, never posted.
	 */
	private synchronized void postNotification(HashSet<String> changedKeys) {
		if (!notifying) {
			notifying = true;
			NotificationCenter.getInstance().postNotification(USER_DEFAULTS_DID_CHANGE, this, Collections.singletonMap(KEYS_KEY, changedKeys));
			notifying = false;
		} else {
			Log.warn("Keys change in notification.");
		}
	}

	public static final String USER_DEFAULTS_DID_CHANGE = "UserDefaultsDidChange";

	public void setAll(Map<String, Object> values) {
		Map<String, Object> oldValues = new HashMap<String, Object>(mergedValues);

		// The keys are copied first because the loop removes null-valued entries from the passed
		// map itself, and the copy keeps those keys for the change check.
		Set<String> allKeys = new HashSet<String>(values.keySet());
		for (Iterator<String> it = values.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if (null == values.get(key)) {
				it.remove();
				// Removing the stored value lets the key fall back to its default in the merge.
				this.values.remove(key);
			}
		}
		this.values.putAll(values);
		mergeValues();

		HashSet<String> changeKeys = new HashSet<String>();
		Set<String> newKeys = allKeys;
		for (String key : newKeys) {
			if (!valuesEqual(oldValues.get(key), getObject(key))) {
				changeKeys.add(key);
			}
		}
		if (changeKeys.size() > 0) {
			postNotification(changeKeys);
		}
	}

	public void set(Object value, String key) {
		Object oldValue = getObject(key);
		// A null value removes the stored entry and patches the merged map in place. Example: with
		// defaults {a:1} and values {a:2}, set(null, "a") leaves merged a at 1, so the value
		// changed from 2 to 1 and {a} is posted.
		if (null == value) {
			values.remove(key);
			Object factoryDefault = defaultValues.get(key);
			if (null != factoryDefault) {
				mergedValues.put(key, factoryDefault);
			} else {
				mergedValues.remove(key);
			}
		} else {
			values.put(key, value);
			mergedValues.put(key, value);
		}
		if (!valuesEqual(oldValue, getObject(key))) {
			notifyKeyChanged(key);
		}
	}

	public void setString(String value, String key) {
		set(value, key);
	}

	public void setInt(int value, String key) {
		set(value, key);
	}

	/**
	 * The value is boxed to Float, so getFloat reads it back, but getInt on the same key gives 0.
	 */
	public void setFloat(float value, String key) {
		set(value, key);
	}

	public void setBoolean(boolean value, String key) {
		set(value, key);
	}

	public void setDate(Date value, String key) {
		set(value, key);
	}

	public void setList(List<?> value, String key) {
		set(value, key);
	}

	public void setMap(Map<String, ?> value, String key) {
		set(value, key);
	}

	public void remove(String aKey) {
		set(null, aKey);
	}

	@Override
	public String toString() {
		// Shows "null" when no file is attached.
		return "Configuration in " + (null != file ? file.getAbsolutePath() : null);
	}
}
