package as.you.app.license;

import as.you.c.c.ConfigFile;
import as.you.wish.young.Config;

import java.util.HashMap;
import java.util.Map;

public class ConfigLicenseStore extends Config {
	
	private static final String CLIENT_KEY  = "common.client";
	private static final String LICENSE_KEY = "common.license";

	@Override
	public String getClient() {
		return ConfigFile.getInstance().getString(CLIENT_KEY);
	}

	/**
	 * A missing key throws. A value that does not normalize to exactly 20 license characters comes
	 * back as null.
	 */
	@Override
	public String getLicense() {
		ConfigFile config = ConfigFile.getInstance();
		String licence = config.getString(LICENSE_KEY);
		if (licence == null)
			throw new RuntimeException("No value found for common.license in "+config);
		return LicenseManager.normalizeLicense(licence);
	}

	/**
	 * Each save writes only its own keys into the shared ConfigFile, then persists the whole file
	 * and returns the result of save().
	 */
	@Override
	public boolean saveClient(String values) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(CLIENT_KEY, values);
		ConfigFile.getInstance().setValues(map);
		return ConfigFile.getInstance().save();
	}

	@Override
	public boolean saveLicense(String values) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(LICENSE_KEY, values);
		ConfigFile.getInstance().setValues(map);
		return ConfigFile.getInstance().save();
	}

	/**
	 * Both keys go into one setValues and a single save, so client and license are stored
	 * together.
	 */
	@Override
	public boolean saveClientAndLicense(String client, String license) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(CLIENT_KEY, client);
		map.put(LICENSE_KEY, license);
		ConfigFile.getInstance().setValues(map);
		return ConfigFile.getInstance().save();
	}

}
