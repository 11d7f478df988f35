package as.you.wish.f.c;

import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Logger;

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

/**
 * Holds three maps. Defaults come from setDefaults, fileValues come from the plist file or the
 * setters, and merged is defaults overlaid by fileValues. All reads go through merged, and only
 * fileValues is ever written back by save().
 */
public class Configuration {
    /**
     * The file where this map gets loaded from and saved to.
     */
    private File file;

    private HashMap<String, Object> fileValues;
    private HashMap<String, Object> defaults;

    public static final String KEYS = "Keys";

    public static final String CHANGED_NOTIFICATION = "UserDefaultsDidChange";

    private boolean posting;

    public final static int MERGED = 0; // file merged with default

    private Map<String, Object> merged = new HashMap<>();

    public Configuration(Map<String, Object> map) {
        fileValues = (null == map) ? new HashMap<>() : new HashMap<>(map);
        mergeDefaults();
    }

    /**
     * Creates a configuration from the given file.
     *
     * @param path the file path, may not be null
     * @warning Throws an IllegalArgumentException Exceptions if path is null.
     */
    public Configuration(File path) {
        if (null == path) {
            throw new IllegalArgumentException("Filepath (File) MUST not be null");
        }
        try {
            if (!path.exists()) {
                mergeDefaults();
            } else {
                InputStream input = new FileInputStream(path);
                load(input);
                input.close();
            }
            // A missing file still becomes the save target, so save() creates it. If opening or
            // reading throws, file stays null and save() returns false.
            file = path;
        } catch (IOException e) {
            Logger.logException(e);
            mergeDefaults();
        }
    }


    /**
     * Creates a configuration from the given path.
     *
     * @param filePath the file path, may not be null
     * @warning Throws an IllegalArgumentException Exceptions if path is null.
     */
    public Configuration(String filePath) {
        if (null == filePath) {
            throw new IllegalArgumentException("Filepath (String) MUST not be null");
        }
        try {
            File path = new File(filePath);
            if (!path.exists()) {
                mergeDefaults();
            } else {
                InputStream input = new FileInputStream(path);
                load(input);
                input.close();
            }
            file = path;
        } catch (IOException e) {
            Logger.logException(e);
            mergeDefaults();
        }
    }

    public Configuration(URL filePath) throws IOException, URISyntaxException {
        if (null == filePath) {
            throw new IllegalArgumentException("Filepath (URL) MUST not be null");
        }
        InputStream input = filePath.openStream();
        if (null != input) {
            load(input);
            input.close();
        } else {
            mergeDefaults();
        }
        // File(URI) accepts only file: URIs, so other URL schemes throw here after the values were
        // already loaded.
        file = new File(filePath.toURI());
    }

    /**
     * Merge the file values with the defaults. The defaults will fill in any
     * missing keys and will never replace values from the file.
     */
    private void mergeDefaults() {
        // load() can leave fileValues null when the plist is empty, so both maps are replaced with
        // empty ones before merging.
        if (null == fileValues)
            fileValues = new HashMap<>();
        if (null == defaults)
            defaults = new HashMap<>();

        // File values win because they are copied over the defaults. For example, defaults {a=1,
        // b=2} and file {b=3} merge to {a=1, b=3}.
        merged = new HashMap<>(defaults);
        merged.putAll(fileValues);
    }

    /**
     * Load the values of a configuration from a stream in Property List
     * format.
     *
     * @param in the stream from where the user values are read
     */
    protected void load(InputStream in) {
        try {
            Object objectFromStream = PlistParser.read(in);
            if (null == objectFromStream || objectFromStream instanceof Map) {
                // A null result is accepted here and turned into an empty map by mergeDefaults
                // below.
                fileValues = (HashMap<String, Object>) objectFromStream;
            } else {
                Logger.warning("Invalid Property list. Should be a dictionary.");
                fileValues = new HashMap<>();
            }
        } catch (IOException e) {
            // On a read error fileValues keeps whatever it held before, and the merge still runs.
            Logger.logException(e);
            Logger.warning("Invalid livemark.cfg. Use default settings!");
        }
        mergeDefaults();
    }

    /**
     * Set the options of the configuration to the file.
     *
     * @return true - if the save was a success
     */
    public boolean save() {
        // Only fileValues is written, so defaults never reach the file.
        if (null != file) {
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    PlistParser.write(out, fileValues);
                } catch (Exception e) {
                    Logger.logException(e);
                    return false;
                } finally {
                    // An exception from close() is caught by the outer handler, and save() then
                    // returns false.
                    out.close();
                }
                return true;
            } catch (Exception e) {
                Logger.logException(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Get a section of configuration.
     *
     * @param section the section of configuration to be retrieved.
     */
    public Map<String, Object> getSection(int section) {
        // Section 0 (or any unknown number) is merged, 1 is defaults, 2 is fileValues. The views
        // are read-only and track only the map held at call time, and mergeDefaults replaces
        // merged with a new map.
        switch (section) {
            case 1:
                return Collections.unmodifiableMap(defaults);
            case 2:
                return Collections.unmodifiableMap(fileValues);
            case 0:
            default:
                return Collections.unmodifiableMap(merged);
        }
    }

    /**
     * Returns the specified value, or null if it does not exist.
     *
     * @param key the key for the value.
     * @return the retrieved value or null if not set.
     */
    public Object get(String key) {
        return merged.get(key);
    }

    /**
     * Returns a String for the given key, or null if not set.
     *
     * @param key the key for the value.
     * @return the retrieved String or null if not set.
     */
    public String getString(String key) {
        Object v = get(key);
        return v instanceof String ? (String) v : null;
    }

    /**
     * Returns an int for the given key, or 0 if not set or not an int or
     * Integer value.
     *
     * @param key the key for the value.
     * @return the retrieved int or 0 if not set or not an int.
     */
    public int getInt(String key) {
        Object v = get(key);
        // A Long is narrowed, so 4294967297L gives 1. A Float or Double gives 0.
        return v instanceof Integer || v instanceof Long ?
                ((Number) v).intValue() : 0;
    }

    /**
     * Returns a long for the given key, or 0L if not set or not an long value.
     *
     * @param key the key for the value.
     * @return the retrieved long or 0L if not set or not an long.
     */
    public long getLong(String key) {
        Object v = get(key);
        return v instanceof Integer || v instanceof Long ?
                ((Number) v).longValue() : 0L;
    }

    /**
     * Returns a float for the given key, or 0.0f if not set or not a float.
     *
     * @param key the key for the value.
     * @return the retrieved float or 0.0f if not set or not a float.
     */
    public float getFloat(String key) {
        Object v = get(key);
        // Integer and Long values give 0.0f here, not a converted number.
        return v instanceof Float || v instanceof Double ?
                ((Number) v).floatValue() : 0.0f;
    }

    /**
     * Returns an boolean for the given key, or false if not set or not a
     * boolean.
     *
     * @param key the key for the value.
     * @return the retrieved boolean or false if not set or not a boolean.
     */
    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean && ((Boolean) v);
    }

    /**
     * Returns an Date for the given key, or null if not set or not an Date.
     *
     * @param key the key for the value.
     * @return the retrieved Date or null if not set or not an Date.
     */
    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    /**
     * Returns an list for the given key.
     *
     * @param key the key for the value.
     * @return the retrieved List or null if not set or not a list.
     */
    public List<?> getList(String key) {
        Object v = get(key);
        return v instanceof List ? (List<?>) v : null;
    }

    /**
     * Returns an map for the given key.
     *
     * @param key the key for the value.
     * @return the retrieved Map or null if not set or not a map.
     */
    public Map<String, ?> getMap(String key) {
        Object v = get(key);
        return v instanceof Map ? (Map<String, ?>) v : null;
    }

    private boolean equalValues(Object o1, Object o2) {
        // Null-safe comparison: two nulls count as equal, and null against a value counts as a
        // change.
        return (null != o1 && null != o2) ? o1.equals(o2) : o1 == o2;
    }

    public void setDefaults(Map<String, Object> values) {

        // Snapshot taken before merging so that each key's before and after values can be
        // compared. Only keys in values are checked, and a default shadowed by a file value posts
        // nothing.
        Map<String, Object> oldValues = new HashMap<>(merged);
        defaults.putAll(values);
        this.mergeDefaults();

        HashSet<String> changed = new HashSet<>();
        for (String k :
                values.keySet()) {
            if (!equalValues(oldValues.get(k), this.get(k))) {
                changed.add(k);
            }
        }
        if (changed.size() > 0) {
            this.postChange(changed);
        }
    }

    private void notifyKeyChanged(String k) {
        HashSet<String> keys = new HashSet<>(1);
        keys.add(k);
        this.postChange(keys);
    }

    /**
     * Synchronized locks are reentrant, so a listener that changes values on the same thread
     * reaches the else branch. That nested change is then logged and never posted.
     */
    private synchronized void postChange(HashSet<String> keys) {
        // prevent a stack overflow caused by recursive notifications
        if (!posting) {
            posting = true;
            // Listeners receive a map with the single key KEYS, which holds the set of changed key
            // names.
            NotificationCenter.getInstance().postNotification(
                    CHANGED_NOTIFICATION, this,
                    Collections.singletonMap(KEYS, keys));
            posting = false;
        } else {
            Logger.warning("Keys change in notification.");
        }
    }

    public void setValues(Map<String, Object> values) {
        Map<String, Object> oldValues = new HashMap<>(merged);
        HashSet<String> changed = new HashSet<>();
        // Entries with a null value are stripped from the caller's map itself, so the map passed
        // in must be mutable.
        for (Iterator<String> iterator = values.keySet().iterator();
             iterator.hasNext(); ) {
            String key = iterator.next();
            if (null == values.get(key)) {
                iterator.remove();
                fileValues.remove(key);
                if (null != defaults.get(key)) {
                    merged.put(key, defaults.get(key));
                } else {
                    merged.remove(key);
                }
                if (!equalValues(oldValues.get(key), merged.get(key))) {
                    changed.add(key);
                }
            }
        }
        fileValues.putAll(values);
        merged.putAll(values);
        for (String k :
                values.keySet()) {
            if (!equalValues(oldValues.get(k), this.get(k))) {
                changed.add(k);
            }
        }
        if (changed.size() > 0) {
            this.postChange(changed);
        }
    }

    public void setValue(Object value, String key) {
        Object oldValue = get(key);
        if (null == value) {
            // remove an override
            fileValues.remove(key);
            // is there a default?
            Object nv = defaults.get(key);
            if (null != nv) {
                // use the default instead
                merged.put(key, nv);
            } else {
                merged.remove(key);
            }
        } else {
            fileValues.put(key, value);
            merged.put(key, value);
        }
        // notify only when the merged value changed: removing an override
        // equal to its default posts nothing
        if (!equalValues(oldValue, get(key))) {
            notifyKeyChanged(key);
        }
    }

    /**
     * Set a string to the configuration
     *
     * @param value the String that should be set for the given key
     * @param key   the key for this new assignment
     */
    public void setString(String value, String key) {
        setValue(value, key);
    }

    /**
     * Set a int to the configuration
     *
     * @param value the int that should be set for the given key
     * @param key   the key for this new assignment
     */
    public void setInt(int value, String key) {
        setValue(value, key);
    }

    /**
     * Set a float to the configuration
     *
     * @param value the float that should be set for the given key
     * @param key   the key for this new assignment
     */
    public void setFloat(float value, String key) {
        // Stored boxed as a Float, so getInt on this key returns 0.
        setValue(value, key);
    }

    /**
     * Set a boolean to the configuration
     *
     * @param value the boolean that should be set for the given key
     * @param key   the key for this new assignment
     */
    public void setBoolean(boolean value, String key) {
        setValue(value, key);
    }

    /**
     * Set a date to the configuration
     *
     * @param value the Date that should be set for the given key
     * @param key   the key for this new assignment
     */
    public void setDate(Date value, String key) {
        setValue(value, key);
    }

    /**
     * Set a list to the configuration
     *
     * @param value the List that should be set for the given key
     * @param key   the key for this new assignment
     */
    public void setList(List<?> value, String key) {
        setValue(value, key);
    }

    /**
     * Set a map to the configuration
     *
     * @param value the Map that should be set for the given key
     * @param key   the key for this new assignment
     */
    public void setMap(Map<String, ?> value, String key) {
        setValue(value, key);
    }

    /**
     * Remove the assignment to the given `key` from the configuration
     *
     * @param key the key for this new assignment
     */
    public void remove(String key) {
        setValue(null, key);
    }

    @Override
    public String toString() {
        return "Configuration in " + (null == file ? "memory" : file.getAbsolutePath());
    }
}
