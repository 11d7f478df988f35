package as.you.wish.core.util;

import as.you.wish.common.util.NativeLoader;
import as.you.wish.util.Logger;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Class for parsing and comparing version numbers.
 * <p/>
 * The version numbers are kept in an integer: the upper two bytes contain the
 * major number, the next byte contains the minor number (range 0 - 255)
 * and the lowest byte contains the patch number (range 0 - 255).
 * <p/>
 * This means that the current official version number can be incremented via
 * <pre>
 * {
 *  System.out.println(VersionUtils.format(VersionUtils.encode(VersionUtils.getMajor(), VersionUtils.getMinor(), VersionUtils.getPatch() + 1)));
 * }
 * </pre>
 */
public class VersionUtils {

    private static final int MAJOR = 1;
    private static final int MINOR = 3;
    private static final int PATCH = 6;


    public static int encode(final int major, final int minor, final int patch) {
        // Assertions only run with -ea; without them an oversized field spills into the
        // neighbouring one.
        assert patch <= 0xFF;
        assert minor <= 0xFF;
        assert major <= 0xFFFF;

        // Patch is in bits 0-7, minor in bits 8-15 and major from bit 16 up: encode(1, 3, 6) is
        // 0x00010306.
        return (patch) |
                ((minor) << 8) |
                ((major) << 16);
    }

    public static int decodeMajor(final int version) {
        return ((version & 0xFFFF0000) >> 16);
    }

    public static int decodeMinor(final int version) {
        return ((version & 0xFF00) >> 8);
    }

    public static int decodePatch(final int version) {
        return (version & 0xFF);
    }

    /**
     * Fields print in hex, so minor 10 shows as "a". A zero patch is left out: 0x00010300 gives
     * "1.3" and 0x00010306 gives "1.3.6".
     */
    public static String format(final int version) {
        final StringBuffer s = new StringBuffer();
        s.append(Integer.toHexString(decodeMajor(version)));
        s.append('.');
        s.append(Integer.toHexString(decodeMinor(version)));
        if (decodePatch(version) > 0) {
            s.append('.');
            s.append(Integer.toHexString(decodePatch(version)));
        }
        return s.toString();
    }

    public static int getMajor() { return MAJOR; }

    public static int getMinor() { return MINOR; }

    public static int getPatch() { return PATCH; }

    /**
     * Try to read the legacy version numbers.
     * <p/>
     * Version numbers may be stored in "major" and "minor" preference keys,
     * using integer values, instead of the single "version" key.
     * If both legacy keys can be read, their values are combined and
     * the obsolete keys are deleted.
     *
     * @param prefs the preferences node to read from
     * @param version the current value of the version that has to be stored
     * @return the given version, or the combined legacy values if they were read
     */
    public static int migrateLegacyVersion(final Preferences prefs, int version) {
        /*Legacy version support*/
        int major = prefs.getInt("major", -1);
        int minor = prefs.getInt("minor", -1);
        // Both legacy keys must be present and non-negative; -1 marks a missing key, and the keys
        // are removed only when both were read.
        if (major >= 0 && minor >= 0) {
            version = (major << 16) | (minor << 8);
            prefs.remove("major");
            prefs.remove("minor");
        }
        return version;
    }

    /**
     * Checks whether the livemark version stored in the system preferences is
     * older than your current version. If no version is stored, your current
     * version is stored.
     *
     * @param yourCurrentVersion the livemark version that runs on your local machine
     * @return <code>TRUE</code> if the stored version is older than your current version
     */
    public static boolean needsUpdate(final int yourCurrentVersion) {
        // Returns true only when a stored version exists and is lower. When nothing is stored, the
        // current version is stored and false is returned.
        boolean skip = false;
        final Preferences prefs = Preferences.systemRoot().node(NativeLoader.PREFS_NODE);
        int storedVersion = prefs.getInt("version", -1);

        if (storedVersion == -1) {
            storedVersion = migrateLegacyVersion(prefs, storedVersion);
        }

        if (storedVersion != -1) {
            if (storedVersion < yourCurrentVersion) {
                skip = true;
            }
        } else {
            storeVersion(yourCurrentVersion);
        }
        return skip;
    }

    /**
     * Sets the stored Livemark version to your current livemark version.
     *
     * @param yourCurrentVersion livemark version that runs on your local machine
     */
    public static void storeVersion(final int yourCurrentVersion) {
        final Preferences prefs = Preferences.systemRoot().node(NativeLoader.PREFS_NODE);
        prefs.putInt("version", yourCurrentVersion);
        try {
            // A sync failure is only logged, so the stored value may not reach the backing store.
            prefs.sync();
        } catch (BackingStoreException e) {
            Logger.logException(e);
        }
    }

    /**
     * Only the low byte of the major is kept, and the fourth byte is always 0: version 1.3.6 gives
     * {1, 3, 6, 0}.
     */
    public static byte[] toBytes(final int version) {
        final byte[] result = new byte[4];
        result[0] = (byte) decodeMajor(version);
        result[1] = (byte) decodeMinor(version);
        result[2] = (byte) decodePatch(version);
        result[3] = (byte) 0;
        return result;
    }

    public static int fromBytes(final byte[] buffer) {
        int tmp = -1;
        // At least three bytes are needed. Null yields -1, the same sentinel used for a missing
        // stored version.
        if (buffer != null) {
            tmp = encode(buffer[0] & 0xFF, buffer[1] & 0xFF, buffer[2] & 0xFF);
        }
        return tmp;
    }


}
