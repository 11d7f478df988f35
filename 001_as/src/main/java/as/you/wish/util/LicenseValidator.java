package as.you.wish.util;

import as.you.app.license.LicenseManager;

/**
 * Format check of a typed licence key before it is sent for activation. A key is well formed when
 * it holds exactly 20 licence characters, the rule of {@link LicenseManager#normalizeLicense(String)}
 * (other characters, such as dashes and spaces, are skipped). Whether the key is a valid licence
 * is for the licence check alone to say.
 */
public class LicenseValidator {

	/**
	 * @param key the key as typed
	 * @return true if the key is well formed
	 */
	public static boolean isValid(String key) {
		return key != null && LicenseManager.normalizeLicense(key) != null;
	}
}
