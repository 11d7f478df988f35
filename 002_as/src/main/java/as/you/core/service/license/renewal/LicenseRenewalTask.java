/*
 * Decides on a timer whether to ask a license server for renewal and, when due, sends the request.
 * run calls shouldRenew, which fills a SerialInfo through License.checkLicense and passes it to
 * isRenewalDue. A true result leads to sendRenewalRequest. That method DES-encrypts the record
 * from buildRequestData, hex-encodes it and posts it to the constructor's URL. A reply with a
 * serial and client is checked, and a product state of 2 is copied into License's status.
 */
package as.you.core.service.license.renewal;

import as.you.engine.config.ProductState;
import as.you.core.license.License;
import as.you.wish.util.DebugFlags;
import as.you.wish.util.Log;
import as.you.wish.common.util.HexCodec;
import as.you.wish.common.util.IOUtils;
import as.you.wish.f.f.HttpUtil;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.young.LicenseProvider;
import as.you.wish.young.RequestManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class LicenseRenewalTask extends TimerTask {
	/**
	 * Written as the second int of every request record. The reply parser skips its header ints
	 * without checking them.
	 */
	private static int MAGIC_NUMBER = 711231;
	/**
	 * Private and never assigned, so every request carries 0 as its version.
	 */
	private static int versionCode;

	private URL url;

	/**
	 * Also registers the same URL with ProductState as its server-time source, so constructing the
	 * task changes global state.
	 */
	public LicenseRenewalTask(URL url) {
		this.url = url;
		ProductState.setServerTimeUrl(url);
	}

	@Override
	public void run() {
		if (shouldRenew()) {
			Log.trace("Renewing license");
			sendRenewalRequest();
		}
	}

	/**
	 * Lays out the record in big-endian order: a random int, MAGIC_NUMBER, versionCode, the UTF-8
	 * license length and bytes, the client length and bytes, then a second random int. With
	 * validate false, a missing license or client yields null; with validate true, fixed defaults
	 * stand in. For example, a 24-byte license and a 10-byte client give 12+4+24+4+10+4 = 58
	 * bytes.
	 */
	private byte[] buildRequestData(RequestManager manager, boolean validate) {
		String serial = null;

		String license = License.getLicense();

		if (null != LicenseProvider.getInstance()) {
			serial = License.getClient();
		}

		if (DebugFlags.isNullOrEmpty(license)) {
			if (!validate)
				return null;

			license = "0000-0000-0000-0000-0000";
		}

		if (DebugFlags.isNullOrEmpty(serial)) {
			if (!validate)
				return null;

			serial = "place.holder@null.com";
		}

		Random random = new Random(System.currentTimeMillis());

		int rnum = random.nextInt();
		int checksum = random.nextInt();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeInt(rnum);
			dos.writeInt(MAGIC_NUMBER);
			dos.writeInt(versionCode);

			byte[] jb = license.getBytes("UTF-8");
			dos.writeInt(jb.length);
			dos.write(jb);

			byte[] cb = serial.getBytes("UTF-8");
			dos.writeInt(cb.length);
			dos.write(cb);

			dos.writeInt(checksum);
			dos.flush();
			dos.close();
			baos.flush();

		} catch (Exception e) {
			// A write failure is only logged, and whatever bytes were written before it are still
			// returned.
			Log.error(e, "Could not complete data constructing.");
		}

		return baos.toByteArray();
	}

	/**
	 * Returns false without any check when no RequestManager instance exists. The SerialInfo's
	 * expiration starts as now; if checkLicense leaves it unchanged, isRenewalDue sees zero days
	 * left and returns true.
	 */
	private boolean shouldRenew() {
		boolean renewalDue = false;

		if (RequestManager.getInstance() != null) {
			SerialInfo si = new SerialInfo();
			si.expiration = new Date();
			si.serial = License.getLicense();
			si.client = License.getClient();
			License.checkLicense(si);
			renewalDue = isRenewalDue(si);
		}

		return renewalDue;
	}

	private void sendRenewalRequest() {
		String client = null;
		String serial = null;

		try {
			HttpURLConnection conn = HttpUtil.openConnection(url);

			// The request uses DES with the provider's default mode and padding, while the reply
			// below is read with ECB and no padding, so the decoded reply must be a multiple of 8
			// bytes.
			Cipher cipher = Cipher.getInstance("DES");

			SecretKeySpec sks = new SecretKeySpec(
					HexCodec.hexDecode("YOUR_DES_KEY_HEX"), "DES");

			cipher.init(Cipher.ENCRYPT_MODE, sks);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			CipherOutputStream out = new CipherOutputStream(baos, cipher);

			out.write(buildRequestData(RequestManager.getInstance(), false));
			out.flush();
			out.close();

			// Body is form-encoded as key=<hex of the ciphertext>.
			String data = URLEncoder.encode("key", "UTF-8") + "="
					+ URLEncoder.encode(HexCodec.hexEncode(baos.toByteArray()),
							"UTF-8");

			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn
					.getOutputStream());
			wr.write(data);
			wr.flush();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}

			if (conn.getInputStream() == null)
				return;
			
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, sks);

			byte[] cypherBuffer = IOUtils.toByteArray(conn.getInputStream(),
					false);
			String s = new String(cypherBuffer);

			CipherInputStream cis = new CipherInputStream(
					new ByteArrayInputStream(HexCodec.hexDecode(s)), cipher);
			DataInputStream dis = new DataInputStream(cis);

			// skip the three header ints
			dis.readInt();
			dis.readInt();
			dis.readInt();

			int size = 0;
			// The client is read only after a positive serial length. A zero length leaves a field
			// null, and the validation below is then skipped.
			if ((size = dis.readInt()) > 0) {
				byte[] bytes = new byte[size];
				dis.readFully(bytes);
				serial = new String(bytes);

				if ((size = dis.readInt()) > 0) {
					bytes = new byte[size];
					dis.readFully(bytes);
					client = new String(bytes);
				}
			}

			dis.close();

			// validate server data

			if ((serial != null) & (client != null)) {
				LicenseProvider.getInstance().checkLicense(client, serial);

				SerialInfo si = new SerialInfo();
				si.client = client;
				si.serial = serial;
				si.expiration = new Date();

				int prodState = License.checkLicense(si);

				if (prodState == 2) {
					License.setStatus(2);
				}

			}

		} catch (IOException e) {
			Log.error(e);
		} catch (NoSuchAlgorithmException e) {
			Log.error(e);
		} catch (NoSuchPaddingException e) {
			Log.error(e);
		} catch (InvalidKeyException e) {
			Log.error(e);
		}
	}

	/**
	 * Days left are truncated by integer division, so 15.9 days counts as 15. More than 15 days
	 * never renews; 11–15 days renew with a 25% chance, 6–10 with 50%, and 2–5 with 75%. One day
	 * or less, or a past expiry, always renews. For example, 8.5 days becomes 8 and leads to
	 * rollRenewalChance(50).
	 */
	private boolean isRenewalDue(SerialInfo si) {
		GregorianCalendar currentDate = new GregorianCalendar();
		GregorianCalendar expiryDate = new GregorianCalendar();
		expiryDate.setTime(si.expiration);

		if (currentDate.after(expiryDate)) {
			return true;
		} else {
			long deltat = expiryDate.getTimeInMillis()
					- currentDate.getTimeInMillis();
			int remainingDays = (int) (deltat / 86400000);
			if (remainingDays > 15) {
				return false;
			} else if (remainingDays > 10) {
				return rollRenewalChance(25);
			} else if (remainingDays > 5) {
				return rollRenewalChance(50);
			} else {
				return remainingDays <= 1 ? true : rollRenewalChance(75);
			}
		}
	}

	/**
	 * nextFloat lies in [0,1), so 25 compares against 0.25 and is true about a quarter of the
	 * time.
	 */
	private static boolean rollRenewalChance(int percent) {
		return new Random().nextFloat() < ((float) percent / (float) 100.0);
	}
}
