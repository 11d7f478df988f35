/*
 * Declares static native registry accessors whose bodies live in a native library. Each call names
 * a hive with one of the HIVE_ constants, a node path and a value name. Setters and deletes report
 * the outcome as a boolean. The native library must be loaded before the first call, or the JVM
 * throws UnsatisfiedLinkError.
 */
package as.you.like.win32;

/**
 * Contains all native registry methods.
 */
public class WindowsRegistry {
    /**
     * The HK_CLASSES_ROOT hive.
     */
    public static final int HIVE_CLASSES_ROOT = 1;
    /**
     * The HK_CURRENT_USER hive.
     */
    public static final int HIVE_CURRENT_USER = 2;
    /**
     * The HK_LOCAL_MACHINE hive.
     */
    public static final int HIVE_LOCAL_MACHINE = 3;
    /**
     * The HK_USERS hive.
     */
    public static final int HIVE_USERS = 4;
    /**
     * The HK_CURRENT_CONFIG hive.
     */
    public static final int HIVE_CURRENT_CONFIG = 5;

    public static native byte[] getValue(int hive, String node, String key);

    public static native boolean setValue(int hive, String node, String key, byte[] value);

    public static native String getStringValue(int hive, String node, String key);

    public static native boolean setStringValue(int hive, String node, String key, String value);

    public static native int getIntegerValue(int hive, String node, String key);

    public static native boolean setIntegerValue(int hive, String node, String key, int value);

    public static native boolean deleteValue(int hive, String node, String key);

    public static native boolean deleteNode(int hive, String node);

}
