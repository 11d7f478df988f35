package as.you.c.c;

import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.young.DateConfig;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class reserved for information needed by specific engine.
 */
public class ProductRegistry {
    /**
     * Posted by setConnected with the new status as a Boolean.
     */
    public static final String STATUS_CHANGED_NOTIFICATION =
            "CPXoolooStatusDidChange";//$NON-NLS-1$

    private static String serverDateUrl = "http://www.vendor.example/date/getServerDate.php";//$NON-NLS-1$
    
    private static boolean initialized = false;

    /** Connection status. */
    private static boolean connected = false;

    /** shifting  */
    private static byte shifting;
    /** The version as a number. */
    private static int version;

    /** Product identifier. */
    private static String productId;

    /** Spy URL. */
    private static URL spyUrl;

  
    /** Product URL. */
    private static URL productUrl;

    /** Extra URL. */
    private static URL extraUrl;

    private static boolean graphics;

    public static synchronized void initialize(final int version,
        final String productId,
        final URL productUrl,
        final URL spyUrl)
    {
        Logger.debug("Version = " + version + ", product=" + productId + ", product URL=" + productUrl + ", spy=" + spyUrl);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        
        // Runs once per process. A second call throws, so the timezone suffix below is appended
        // only once.
        if (ProductRegistry.initialized) {
            throw new IllegalStateException(
                "Parental Control data already initialized");//$NON-NLS-1$
        }
        ProductRegistry.initialized = true;

        ProductRegistry.version = version;
        ProductRegistry.serverDateUrl =
            ProductRegistry.serverDateUrl + "?timezone=+0200";//$NON-NLS-1$

        ProductRegistry.productId = productId;
        ProductRegistry.productUrl = productUrl;
        ProductRegistry.spyUrl = spyUrl;

        // Derived from the product id alone; Engine passes it to CipherProvider.
        ProductRegistry.shifting = DateConfig.computeShifting(productId);
        
        // A malformed URL only prints the stack trace. DateConfig.dateUrl keeps its previous
        // value, and initialization still counts as done.
        try {
            DateConfig.dateUrl = new URL(ProductRegistry.serverDateUrl);
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always throws; the getters call it only while initialized is false.
     */
    private static void checkInitialized(final String fieldName) {
        throw new IllegalStateException("You must call setConfigurator() " //$NON-NLS-1$
            + "before accessing field " + fieldName);//$NON-NLS-1$
    }

    public static boolean hasGraphics() {
        if (false == initialized) {
            ProductRegistry.checkInitialized("Graphics");//$NON-NLS-1$
        }
        return ProductRegistry.graphics;
    }

    public static int getVersion() {
        if (false == initialized) {
            ProductRegistry.checkInitialized("Version");//$NON-NLS-1$
        }
        return ProductRegistry.version;
    }

    public static int getMinorVersion() {
        if (false == initialized) {
            ProductRegistry.checkInitialized("Minor version");//$NON-NLS-1$
        }
        // Low 16 bits; e.g. version 0x00020005 gives minor 5.
        return ProductRegistry.version & 0xffff;
    }

    public static int getMajorVersion() {
        if (false == initialized) {
            ProductRegistry.checkInitialized("Major version");//$NON-NLS-1$
        }
        // High 16 bits; the same 0x00020005 gives major 2. The shift is signed, so a version with
        // bit 31 set gives a negative major.
        return (ProductRegistry.version & ~0xffff) >> 16;
    }

    public static byte getShifting() {
        if (false == initialized) {
            ProductRegistry.checkInitialized("Shifting");//$NON-NLS-1$
        }
        return ProductRegistry.shifting;
    }
    public static String getProductId() {
        if (false == initialized) {
            ProductRegistry.checkInitialized("Product identifier");
        }
        return ProductRegistry.productId;
    }

    public static URL getProductUrl() {
        if (false == initialized) {
            ProductRegistry.checkInitialized("Product URL");//$NON-NLS-1$
        }
        return ProductRegistry.productUrl;
    }

    public static URL getSpyUrl() {
        if (false == initialized) {
            ProductRegistry.checkInitialized("Product spyURL");//$NON-NLS-1$
        }
        return ProductRegistry.spyUrl;
    }

    public static boolean isConnected() {
        // Readable before initialize, unlike the getters above.
        return ProductRegistry.connected;
    }

    public static void setConnected(final boolean connected) {
        // Repeating the current value does nothing. Only a real change updates Environment and
        // posts the notification.
        if (connected != ProductRegistry.connected) {
            ProductRegistry.connected = connected;
            Environment.setEnabled(ProductRegistry.connected);
            NotificationCenter.getInstance().postNotification(
                ProductRegistry.STATUS_CHANGED_NOTIFICATION,
                Boolean.valueOf(ProductRegistry.connected));
        }
    }

    public static void setExtraUrl(final URL extraUrl) {
        ProductRegistry.extraUrl = extraUrl;
    }

    public static URL getExtraUrl() {
        return ProductRegistry.extraUrl;
    }

    public static String getServerTime() {
        if (false == initialized) {
            ProductRegistry.checkInitialized("Server Time");//$NON-NLS-1$
        }
        // Returns the date URL with the timezone suffix added by initialize.
        return ProductRegistry.serverDateUrl;
    }

}
