package as.you.app.license;

import app.home.HomeLicenseProvider;
import as.you.b.ProductInfo;
import as.you.c.c.ConfigFile;
import as.you.c.c.ProductRegistry;
import as.you.wish.util.Environment;
import as.you.wish.young.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Test set-up for the licence tests: the service's licence store (HomeLicenseProvider) over a
 * configuration file in a temporary folder, and a product registry. {@link #restart()} makes the
 * configuration be read again from its file, as at the next start; {@link #restore()} puts back
 * what was there before.
 */
public class LicenseFixture {

	private final File folder;
	private final Object previousConfig;
	private final Object previousDirectory;
	private final String previousBase;
	private final Config previousProvider;
	private final int previousStatus;

	/**
	 * @param client the stored client, "" for none
	 * @param license the stored licence, "" for none
	 */
	public LicenseFixture(String client, String license) throws Exception {
		try {
			ProductRegistry.initialize(ProductInfo.computeKey(), "Hoe1", new URL(ProductInfo.DEFAULT_SERVER_URL),
					new URL(ProductInfo.SPY_URL));
		} catch (IllegalStateException alreadyInitialized) {
		}
		previousConfig = field("instance").get(null);
		previousDirectory = field("configDirectory").get(null);
		previousBase = Environment.getBaseDirectory();
		previousProvider = Config.getInstance();
		previousStatus = LicenseManager.getStatus();

		folder = Files.createTempDirectory("lic-config").toFile();
		ConfigFile.setConfigDirectory(folder.getPath());
		restart();
		HashMap<String, Object> values = new HashMap<>();
		values.put("common.client", client);
		values.put("common.license", license);
		ConfigFile.getInstance().setValues(values);
		if (!ConfigFile.getInstance().save())
			throw new IllegalStateException("configuration not written in " + folder);
		restart();
	}

	/** Drops the loaded configuration and licence store, so both are read again from the file. */
	public void restart() throws Exception {
		field("instance").set(null, null);
		Config.setProvider(new HomeLicenseProvider());
	}

	public void restore() throws Exception {
		field("instance").set(null, previousConfig);
		field("configDirectory").set(null, previousDirectory);
		Environment.setBaseDirectory(previousBase);
		Config.setProvider(previousProvider);
		LicenseManager.setStatus(previousStatus);
		for (File file : folder.listFiles())
			file.delete();
		folder.delete();
	}

	private static Field field(String name) throws Exception {
		Field field = ConfigFile.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
