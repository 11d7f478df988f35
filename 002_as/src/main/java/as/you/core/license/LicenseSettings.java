/*
 * Implements LicenseProvider on top of the AppConfig singleton. The getters read the common.client
 * and common.license keys, and the license value is normalized by formatLicense. Each boolean
 * method writes one or both keys and returns whether AppConfig.save succeeded. Because of this,
 * License.activate saves a serial by calling checkLicense here.
 */
package as.you.core.license;

import as.you.core.config.AppConfig;
import as.you.wish.young.LicenseProvider;

import java.util.HashMap;

public class LicenseSettings extends LicenseProvider {

	private static final String CLIENT_KEY = "common.client";
	private static final String LICENSE_KEY = "common.license";

	@Override
	public String getClient() {
		return AppConfig.getInstance().getString(CLIENT_KEY);
	}

	@Override
	public String getLicenseKey() {
		AppConfig config = AppConfig.getInstance();
		String licence = config.getString(LICENSE_KEY);
		if (licence == null) {
			// A missing key throws rather than returning null; a stored but malformed value still
			// yields null from formatLicense.
			throw new RuntimeException("No value found for " + LICENSE_KEY + " in " + config);
		}
		return License.formatLicense(licence);
	}

	@Override
	public boolean isLicensed(String client) {
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put(CLIENT_KEY, client);
		AppConfig.getInstance().setAll(properties);
		return AppConfig.getInstance().save();
	}

	@Override
	public boolean isValid(String serial) {
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put(LICENSE_KEY, serial);
		AppConfig.getInstance().setAll(properties);
		return AppConfig.getInstance().save();
	}

	@Override
	public boolean checkLicense(String client, String license) {
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put(CLIENT_KEY, client);
		properties.put(LICENSE_KEY, license);
		AppConfig.getInstance().setAll(properties);
		return AppConfig.getInstance().save();
	}

}
