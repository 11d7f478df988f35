package as.you.app.license;

import as.you.c.c.ProductRegistry;
import as.you.like.FileModes;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Logger;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.young.Config;
import as.you.wish.young.DateConfig;

public class LicenseManager {

	/**
	 * Stays at STATUS_ERROR until setStatus is first called.
	 */
	private static int currentStatus = -1;

	/** Error status */
	public static final int STATUS_ERROR = -1;

	/**
	 * Unknown status
	 */
	public static final int STATUS_UNKNOWN = -2;

	/** Status of no valid license */
	public static final int STATUS_INVALID = 0;

	/** Expired license status */
	public static final int STATUS_EXPIRED = 1;

	/** Valid license status */
	public static final int STATUS_VALID = 2;

	/** Blocked License */
	public static final int STATUS_LOCKED = 3;

	public static final String STATUS_CHANGED_EVENT = "LicenseStatusDidChange";

	public static int getStatus() {

		return currentStatus;
	}

	public static String getClient() {
		String client = Config.getInstance().getClient();
		return client != null ? client.trim() : client;
	}

	public static boolean setClient(String client) {
		return Config.getInstance().saveClient(client != null ? client.trim() : client);
	}

	public static String getLicense() {
		return Config.getInstance().getLicense();
	}

	/**
	 * STATUS_CHANGED_EVENT is posted only on an actual change; setting the same status again
	 * notifies no one.
	 */
	public static void setStatus(int newStatus) {
		if (Logger.isDebugEnabled())
			Logger.debug("setLicenseStatus " + newStatus);
		if (currentStatus != newStatus) {
			currentStatus = newStatus;
			NotificationCenter.getInstance().postNotification(STATUS_CHANGED_EVENT, currentStatus);
		}
	}

	/**
	 * Only computes a status and never changes currentStatus. A null client or serial gives
	 * STATUS_INVALID, and so does any exception thrown during the check.
	 */
	public static int checkLicense(SerialInfo licenseInfo) {
		if (Logger.isDebugEnabled())
			Logger.debug("Checking license " + licenseInfo);
		int status = STATUS_INVALID;
		if ((licenseInfo.client != null) && (licenseInfo.serial != null)) {
			if (FileModes.isLockedSerial(licenseInfo.serial)) {
				Logger.debug("Locked Serial");
				status = STATUS_LOCKED;
			} else {
				try {
					// filled in by the serial check; the first byte holds the result code
					byte[] dateValues = new byte[] { 13, 15, (byte) 48, (byte) 96, (byte) 75 };

					// Without a product id or a DateConfig instance, the array keeps its initial
					// bytes. Its first byte then matches no case below, so the result is
					// STATUS_INVALID.
					if (ProductRegistry.getProductId()!=null) {
						DateConfig serialManager = DateConfig.getInstance();
						if (Logger.isVerboseEnabled()) Logger.verbose("serialManager="+serialManager);
						if (serialManager!=null) {
							serialManager.checkSerial(licenseInfo.serial, licenseInfo.client, ProductRegistry.getProductId(), dateValues, licenseInfo.expiration);
						}
					}
					
					switch (dateValues[0]) {
					case 21:
						status = STATUS_EXPIRED;
						Logger.verbose("Expired Serial");
						break;
					case 25:
						Logger.verbose("Good Serial");
						status = STATUS_VALID;
						break;
					// Two result codes both map to STATUS_LOCKED.
					case 23:
					case 32:
						Logger.verbose("Locked Serial");
						status = STATUS_LOCKED;
						break;
					default:
						status = STATUS_INVALID;
						if (Logger.isVerboseEnabled())
							Logger.verbose("Invalid Serial (" + dateValues[0] + ")");
						break;
					}

				} catch (Exception e) {
					Logger.logExceptionWithMessage(e, "Invalid Serial");
					status = STATUS_INVALID;
				}
			}
		}
		if (Logger.isDebugEnabled())
			Logger.debug("checkLicense=" + status);
		return status;
	}

	/**
	 * Normalizes the serial in place; a null serial throws. Only a valid license is saved. If
	 * saving fails, STATUS_ERROR is returned and currentStatus is left unchanged.
	 */
	public static int activateLicense(SerialInfo licenseInfo) {
		licenseInfo.serial = normalizeLicense(licenseInfo.serial);

		int status = checkLicense(licenseInfo);
		if (status == STATUS_VALID) {
			Logger.info("Save new license");
			Config config = Config.getInstance();
			licenseInfo.client = (licenseInfo.client != null ? licenseInfo.client.trim() : licenseInfo.client);
			boolean noError = config.saveClientAndLicense(licenseInfo.client, licenseInfo.serial);
			if (!noError) {
				status = STATUS_ERROR;
			} else
				setStatus(status);
		}
		
		return status;
	}

	private static boolean isLicenseChar(char c) {
		return ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
		// for clarity, we filter out: i, I, l, L, o, O and 0
				&& (c != 'i' && c != 'I' && c != 'l' && c != 'L' && c != 'o' && c != 'O' && c != '0')
		;
	}

	/**
	 * Keeps only license characters. Exactly 20 of them become five groups of four, e.g.
	 * "ABCDEFGHJKMNPQRSTUVW" becomes "ABCD-EFGH-JKMN-PQRS-TUVW"; any other count returns null.
	 */
	public static String normalizeLicense(String license) {
		if (license == null)
			throw new IllegalArgumentException("Expected a non-null license");
		char[] cars = license.toCharArray();
		StringBuilder licenseBuffer = new StringBuilder();
		for (char c : cars)
			if (isLicenseChar(c))
				licenseBuffer.append(c);
		String r = null;
		if (licenseBuffer.length() == 20) {
			// Inserting from the highest offset down keeps the lower offsets valid; inserting at 4
			// first would shift every later position.
			licenseBuffer.insert(16, '-');
			licenseBuffer.insert(12, '-');
			licenseBuffer.insert(8, '-');
			licenseBuffer.insert(4, '-');
			r = licenseBuffer.toString();
		}
		return r;
	}

}
