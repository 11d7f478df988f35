package as.you.app.home;

import as.you.core.license.LicenseSettings;
import as.you.wish.util.Log;

/**
 * Overrides {@link LicenseSettings} for Home version.
 *
 */
public class HomeLicenseProvider extends LicenseSettings {

  /**
   * Creates a new instance.
   */
  public HomeLicenseProvider() {
    super();
    Log.info("HomeLicenseProvider init");
  }

  /**
   * Returns the stored license, replaced by the override license when one
   * applies and is available.
   */
  @Override
  public String getStoredLicense() {
    String l = super.getStoredLicense();

    if (isLicensed2(l)) {
      String o = getOverrideLicense();
      if (null != o) {
        return o;
      } else {
        return l;
      }
    } else {
      return l;
    }
  }

  /**
   * @see LicenseSettings#getLicenseKey()
   */
  @Override
  public String getLicenseKey() {

    String key;

    if (isLicensed2(super.getStoredLicense())) {
      key = getSavedLicense();
      if (null != key) {
        return key;
      }
    }

    return super.getLicenseKey();
  }

  /**
   * Returns the override license; none is available.
   */
  public static String getOverrideLicense() {
    String l = null;
    return l;
  }

  /**
   * Returns the saved license; none is available.
   */
  public static String getSavedLicense() {
    return null;
  }

  /**
   * Does nothing.
   */
  public static void setSavedLicense(String savedLicense) {
  }

  /**
   * Does nothing.
   */
  public static void setOverrideLicense(String override) {
  }

  /**
   * Always returns false.
   */
  public static boolean isLicensed2(String o) {
    return false;
  }
}
