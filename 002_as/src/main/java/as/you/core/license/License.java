/*
 * Static front end for license state. checkLicense maps a SerialInfo to a status code. activate
 * normalizes the serial with formatLicense and checks it; when the result is GOOD, it saves client
 * and serial through the LicenseProvider singleton and then records the status. setStatus keeps
 * one static status and posts STATUS_CHANGED_EVENT only when the value changes.
 */
package as.you.core.license;

import as.you.engine.config.ProductState;
import as.you.like.SystemServices;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Log;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.young.LicenseProvider;
import as.you.wish.young.RequestManager;

public class License {

	public final static int INVALID = 0; // missing or invalid serial
	public final static int EXPIRED = 1; // Expired
	public final static int GOOD = 2; // good serial
	public final static int LOCKED = 3; // Locked Serial
	public final static int NOT_CHECKED = -2; // serial must be checked.
	public static final int SAVE_FAILED = -1;

	public static final String STATUS_CHANGED_EVENT = "LicenseStatusDidChange";

	/**
	 * Starts at -1, which equals SAVE_FAILED, so setStatus(-1) before any other value posts
	 * nothing.
	 */
	private static int status = -1; // -1: no status set yet

	public static int getStatus() {
		return status;
	}

	public static String getClient() {
		String str = LicenseProvider.getInstance().getClient();
		return str != null ? str.trim() : null;
	}

	/**
	 * Trims the client before handing it to the provider; null is passed through unchanged.
	 */
	public static boolean isLicensed(String newClient) {
		if (newClient != null) {
			newClient = newClient.trim();
		}
		return LicenseProvider.getInstance().isLicensed(newClient);
	}

	public static String getLicense() {
		return LicenseProvider.getInstance().getLicenseKey();
	}

	public static void setStatus(int newStatus) {
		if (Log.isDebugEnabled()) {
			Log.debug("setLicenseStatus " + newStatus);
		}

		if (status != newStatus) {
			status = newStatus;
			NotificationCenter.getInstance().postNotification(STATUS_CHANGED_EVENT, status);
		}
	}

	public static int checkLicense(SerialInfo serial) {

		// Raw codes match the constants: 0 INVALID, 1 EXPIRED, 2 GOOD, 3 LOCKED.
		int result = 0;
		if (Log.isDebugEnabled()) {
			Log.debug("Checking license " + serial);
		}

		// A missing client or serial is INVALID without contacting the request manager.
		if (serial.client == null || serial.serial == null) {
			result = 0;
		} else if (SystemServices.isAllowedPath(serial.serial)) {
			Log.debug("Locked Serial");
			result = 3;
		} else {
			try {

				// The array is handed to register and its first byte then selects the result; with
				// no product id or manager it keeps these initial contents.
				byte[] response = new byte[] { 13, 15, 48, 96, 75 };

				if (ProductState.getProductId() != null) {
					RequestManager serialManager = RequestManager.getInstance();

					if (Log.isVerbose()) {
						Log.verbose("serialManager=" + serialManager);
					}

					if (serialManager != null) {
						serialManager.register(serial.serial, serial.client, ProductState.getProductId(), response, serial.expirationDate);
					}
				}

				switch (response[0]) {

				case 21: // expired serial
					result = 1;
					Log.verbose("Expired Serial");
					break;

				case 23: // locked serial
					result = 3;
					Log.verbose("Locked Serial");
					break;

				case 32: // locked serial
					result = 3;
					Log.verbose("Locked Serial");
					break;

				case 25: // good serial
					result = 2;
					Log.verbose("Good Serial");
					break;

				default: // default, invalid!
					result = 0;
					if (Log.isVerbose()) {
						Log.verbose("Invalid Serial (" + response[0] + ")");
					}
				}

			} catch (Exception e) {
				// Any exception during registration counts as INVALID instead of propagating.
				Log.error(e, "Invalid Serial");
				result = 0;
			}
		}

		if (Log.isDebugEnabled()) {
			Log.debug("checkLicense=" + result);
		}

		return result;
	}

	public static int activate(SerialInfo serial) {

		// A null serial makes formatLicense throw; a malformed one becomes null, so checkLicense
		// returns INVALID and nothing is saved.
		serial.serial = formatLicense(serial.serial);
		int result = checkLicense(serial);
		if (result == License.GOOD) {
			Log.info("Save new license");
			LicenseProvider license = LicenseProvider.getInstance();

			// trim values
			if (serial.client != null) {
				serial.client = serial.client.trim();
			}

			// Status is recorded only after a successful save; SAVE_FAILED and non-GOOD results
			// leave it unchanged.
			if (!license.checkLicense(serial.client, serial.serial)) {
				result = SAVE_FAILED;
			} else {
				setStatus(result);
			}
		}
		return result;
	}

	/**
	 * Accepts ASCII letters and digits except i, I, l, L, o, O and 0, e.g. 'O' and '0' are dropped
	 * while '1' is kept.
	 */
	private static boolean isValidChar(char c) {
		boolean result = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
		return result ? (c != 'i' && c != 'I' && c != 'l' && c != 'L' && c != 'o' && c != 'O' && c != '0') : result;
	}

	public static String formatLicense(String str) {
		if (str == null) {
			throw new IllegalArgumentException("Expected a non-null license");
		}

		final char[] chars = str.toCharArray();
		final StringBuilder sb = new StringBuilder();
		for (char aChar : chars) {
			if (isValidChar(aChar)) {
				sb.append(aChar);
			}
		}

		String result;
		// Exactly 20 accepted characters are required, e.g. ABCD1234EFGH5678JKMN becomes
		// ABCD-1234-EFGH-5678-JKMN.
		if (sb.length() == 20) { // valid string
			// Dashes go in from the highest index down, so earlier inserts don't shift the
			// positions still to come.
			sb.insert(16, '-');
			sb.insert(12, '-');
			sb.insert(8, '-');
			sb.insert(4, '-');
			result = sb.toString();
		} else {
			result = null;
		}

		return result;
	}

}
