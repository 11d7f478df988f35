package as.you.wish.young;

import java.net.URL;

/**
 * What a check-in tells the licence server: the server address and the installation's licence,
 * version, client, install date and language. {@link CheckInTask} posts these fields.
 */
public abstract class ServerSettings {

	/**
	 * @param config the serial checker, whose identifier goes into the key
	 * @return the product key sent with the check-in
	 */
	public abstract String buildProductKey(DateConfig config);

	public abstract URL getServerUrl();

	public abstract String getLicense();

	public abstract int getVersion();

	public abstract String getClient();

	public abstract String getInstallDate();

	public abstract String getAdditionalInfo();

	public abstract String getTemp();

	public abstract int getLanguage();
}
