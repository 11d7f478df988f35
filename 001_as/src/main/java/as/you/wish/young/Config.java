package as.you.wish.young;

/**
 * The licence store of the licence library: the client and licence getters and savers that the
 * installed provider implements. The service installs its store with {@link #setProvider(Config)}
 * before anything asks {@link #getInstance()}, which gives null until then.
 * <p>
 * The data-file keys ({@link #getSettings()}, {@link #getPassphrase()}, {@link #getKeyBytes()})
 * belong to the maker's own scheme, which is not part of these sources: they give nothing, so the
 * native URL lists and encrypted data containers stay unreadable.
 */
public abstract class Config {

	private static Config provider;

	public static Config getInstance() {
		return provider;
	}

	public static void setProvider(Config config) {
		provider = config;
	}

	public abstract String getClient();

	public abstract String getLicense();

	public abstract boolean saveClient(String client);

	public abstract boolean saveLicense(String license);

	/**
	 * Stores the client and the licence together.
	 *
	 * @return true if both were saved
	 */
	public abstract boolean saveClientAndLicense(String client, String license);

	/**
	 * @return null: the native list settings are the maker's
	 */
	public String getSettings() {
		return null;
	}

	/**
	 * @return null: the container passphrase is the maker's
	 */
	public String getPassphrase() {
		return null;
	}

	/**
	 * @return null: the container key is the maker's
	 */
	public byte[] getKeyBytes() {
		return null;
	}
}
