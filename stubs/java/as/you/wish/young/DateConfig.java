package as.you.wish.young;

import java.net.URL;
import java.util.Date;

/**
 * Stand-in for the licence library's serial checker (also imported as RequestManager). The
 * maker's serial algorithm is not part of these sources, so this checker finds no serial valid:
 * every check answers "invalid". It also holds the date-server URL, one field that
 * ProductRegistry sets and ServerClock reads.
 */
public class DateConfig {

	/** Result code written for every serial: matches none of the codes the licence manager accepts. */
	public static final byte REFUSED = 0;

	/** URL of the server-date service; set by ProductRegistry.initialize. */
	public static URL dateUrl;

	private static final DateConfig instance = new DateConfig();

	public static DateConfig getInstance() {
		return instance;
	}

	/**
	 * The real value is derived by the maker's scheme from the product id; the stand-in gives 0.
	 */
	public static byte computeShifting(String productId) {
		return 0;
	}

	/**
	 * Refuses the serial: writes {@link #REFUSED} into result[0] and leaves the expiry date as
	 * the caller set it.
	 */
	public void checkSerial(String serial, String client, String productId, byte[] result, Date expiration) {
		result[0] = REFUSED;
	}

	/**
	 * @return the identifier the library reports for this machine; a fixed text here
	 */
	public String getIdentifier() {
		return "0000";
	}

	/**
	 * @return the same as {@link #getIdentifier()}
	 */
	public String getValue() {
		return getIdentifier();
	}
}
