/*
 * Supplies the client key and license from the configuration store, with hooks that let a stored
 * license replace them once isLicenseValid accepts the configured client key. isLicenseValid
 * returns false and both read hooks return null, so getClient and getLicense return the superclass
 * values.
 */
package app.home;

import as.you.app.license.ConfigLicenseStore;
import as.you.wish.util.Logger;

/**
 * License store whose stored-license hooks are stubs, so it always falls back
 * to the configured key and secret.
 */
public class HomeLicenseProvider extends ConfigLicenseStore {
	public HomeLicenseProvider() {
		Logger.debug("HomeLicenseProvider init");
	}

	@Override
	public String getClient() {
		String key = super.getClient();
		// Validity is judged on the configured key, and a null stored value keeps that key.
		if (isLicenseValid(key)) {
			String stored = readStoredLicense();
			if (null != stored)
				key = stored;
		}
		return key;
	}

	@Override
	public String getLicense() {
		if (isLicenseValid(super.getClient())) {
			String stored = readDefaultLicense();
			if (null != stored)
				return stored;
		}
		return super.getLicense();
	}
	
	public static String readStoredLicense() {
		return null;
	}

	public static String readDefaultLicense() {
		return null;
	}

	public static void saveLicenseKey(String key) {
	}

	public static void storeLicenseSecret(String secret) {
	}

	public static boolean isLicenseValid(String s) {
		return false;
	}
}
