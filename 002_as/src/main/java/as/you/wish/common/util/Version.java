/*
 * Packs a major.minor.patch version into one int, with major in the upper 16 bits and minor and
 * patch one byte each, and converts it to text and bytes. isOutdated compares the version stored
 * in system preferences against a given one. It first migrates an older two-key layout if present,
 * and stores the given version when none exists.
 */
package as.you.wish.common.util;

import as.you.wish.common.Log;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Version {
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 3;
    private static final int PATCH_VERSION = 6;

    /**
     * For example, pack(1, 3, 6) gives 0x10306. The asserts only run when assertions are enabled.
     */
    public static int pack(int major, int minor, int patch) {
        assert patch <= 0xff;
        assert minor <= 0xff;
        assert major <= 0xffff;
        return major << 16 | minor << 8 | patch;
    }

    public static int getMajor(int version) {
        return (version & 0xffff0000) >> 16;
    }

    public static int getMinor(int version) {
        return (version & 0x0000ff00) >> 8;
    }

    public static int getPatch(int version) {
        return version & 0x000000ff;
    }

    /**
     * Each part is printed in hex and the patch is dropped when zero, so 0x10306 gives "1.3.6" and
     * 0x10a00 gives "1.a".
     */
    public static String formatVersion(int version) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Integer.toHexString(getMajor(version)));
        buffer.append('.');
        buffer.append(Integer.toHexString(getMinor(version)));
        if (getPatch(version) > 0) {
            buffer.append('.');
            buffer.append(Integer.toHexString(getPatch(version)));
        }
        return buffer.toString();
    }

    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static int getMinorVersion() {
        return MINOR_VERSION;
    }

    public static int getPatchVersion() {
        return PATCH_VERSION;
    }

    public static int readLegacyVersion(Preferences node, int defaultVersion) {
        int major = node.getInt("major", -1);
        int minor = node.getInt("minor", -1);
        if (major >= 0 && minor >= 0) {
            // The legacy major and minor keys become a packed version with patch 0 and are removed
            // from the node once read.
            defaultVersion = major << 16 | minor << 8;
            node.remove("major");
            node.remove("minor");
        }

        return defaultVersion;
    }

    public static boolean isOutdated(int lastestVersion) {
        Preferences node = Preferences.systemRoot().node("com/ralmelix/livemark");
        int currentVersion = node.getInt("version", -1);
        if (currentVersion == -1) {
            // look for old version:
            currentVersion = readLegacyVersion(node, currentVersion);
        }

        boolean outdated = false;
        // A missing version counts as current and records the given version, so the first run
        // never reports outdated.
        if (currentVersion != -1) {
            if (currentVersion < lastestVersion) {
                outdated = true;
            }
        } else {
            storeVersion(lastestVersion);
        }

        return outdated;
    }

    public static void storeVersion(int version) {
        Preferences node = Preferences.systemRoot().node("com/ralmelix/livemark");
        node.putInt("version", version);
        try {
            node.sync();
        } catch (BackingStoreException ex) {
            Log.error(ex);
        }
    }

    public static byte[] toBytes(int version) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)getMajor(version);
        bytes[1] = (byte)getMinor(version);
        bytes[2] = (byte)getPatch(version);
        bytes[3] = 0;
        return bytes;
    }

    public static int fromBytes(byte[] bytes) {
        // Inverse of toBytes over the first three bytes, so major is limited to one byte here. A
        // null array gives -1 and the fourth byte is ignored.
        return bytes == null ? -1 : pack(bytes[0] & 0xff, bytes[1] & 0xff, bytes[2] & 0xff);
    }
}
