package as.you.app.control.service.license;

import as.you.app.license.LicenseManager;
import as.you.c.c.ProductRegistry;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.core.util.HexUtils;
import as.you.wish.core.util.IOUtils;
import as.you.wish.f.f.ServerClock;
import as.you.wish.young.Config;
import as.you.wish.young.DateConfig;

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

/**
 * Sends a licensing update request to the licensing server. The request
 * consists of the product id, the client version, the license and the client
 * name. The server responds with the current serial and client name, which
 * are stored when both are present.
 */
public class LicenseRenewTask extends TimerTask {
    
    private static int    productId     = 711231;
    private static int    clientVersion = 0x0;
    private              URL serverUrl;
    
    public LicenseRenewTask(URL serverUrl) {
        this.serverUrl = serverUrl;
        ProductRegistry.setExtraUrl(this.serverUrl);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
        if (needsRenewal()) {
            Logger.info("Renewing license");
            sendRenewal();
        }
    }
    
    /**
     * Using a license and client name provided, build a stream of all other
     * data used in the request. Allow for placeholder or null values.
     * 
     * @param cfg The current configuration (not used).
     * @param allowPlaceHolder Set to true to use placeholder values when the
     *            license and relevant data is not found.
     * @return The request data, or null if a placeholder wasn't
     *         requested and data wasn't found.
     */
    private byte[] buildRequestData(DateConfig cfg, boolean allowPlaceHolder) {
        
        String client = null;
        String license = LicenseManager.getLicense();
        if (null != Config.getInstance()) {
            client = LicenseManager.getClient();
        }

        if (Environment.isNullOrEmpty(license)) {
            if (!allowPlaceHolder) {
                return null;
            }
            license = "0000-0000-0000-0000-0000";
        }
        
        if (Environment.isNullOrEmpty(client)) {
            if (!allowPlaceHolder) {
                return null;
            }
            
            client = "place.holder@null.com";
        }

        Random rng = new Random(System.currentTimeMillis());
        int salt = rng.nextInt();
        int tag = rng.nextInt();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeInt(salt);
            dos.writeInt(productId);
            dos.writeInt(clientVersion);
            byte[] serialBuf = license.getBytes("UTF-8");
            dos.writeInt(serialBuf.length);
            dos.write(serialBuf);
            byte[] clientBuf = client.getBytes("UTF-8");
            dos.writeInt(clientBuf.length);
            dos.write(clientBuf);
            dos.writeInt(tag);

            dos.flush();
            dos.close();
            bos.flush();
        } catch (Exception e) {
            Logger.logExceptionWithMessage(e, "Could not complete data constructing.");
        }

        return bos.toByteArray();
    }
    
    private boolean needsRenewal() {
        
        boolean needsRenewal = false;
        if (DateConfig.getInstance() != null) {
            
            SerialInfo info = new SerialInfo();
            
            info.expiration = new Date(); // Placeholder
            info.serial = LicenseManager.getLicense();
            info.client = LicenseManager.getClient();
            
            LicenseManager.checkLicense(info);
            
            needsRenewal = shouldRenew(info);
        }
        return needsRenewal;
    }
    
    /**
     * Sends a request to the server and attempts to decode the response,
     * storing the serial and client name it contains.
     */
    private void sendRenewal() {

        try {
            // Without a stored licence and client there is no request to send.
            byte[] requestData = buildRequestData(DateConfig.getInstance(), false);
            if (requestData == null) {
                return;
            }
            HttpURLConnection uplink = ServerClock.createConnection(serverUrl);

            Cipher sender = Cipher.getInstance("DES");
            SecretKeySpec ks = new SecretKeySpec(HexUtils.fromHex("0000000000000000"), "DES");
            sender.init(Cipher.ENCRYPT_MODE, ks);

            String query;
            
            /* 
             * An encoded stream containing all of the request data.
             */
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                CipherOutputStream cos = new CipherOutputStream(bos, sender);
                cos.write(requestData);
                cos.flush();
                cos.close();
                query = URLEncoder.encode("key", "UTF-8") + "="
                        + URLEncoder.encode(HexUtils.toHex(bos.toByteArray()), "UTF-8");
            }

            uplink.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(uplink.getOutputStream());
            wr.write(query);
            wr.flush();
            
            // Open a receiver and decode the transmission.

            String client = null;
            String serial = null;

            if ((uplink.getResponseCode() == 200) && (uplink.getInputStream() != null)) {
                
                // Read the response
                Cipher receiver = Cipher.getInstance("DES/ECB/NoPadding");
                receiver.init(Cipher.DECRYPT_MODE, ks);

                String content = new String(IOUtils.toByteArray(uplink.getInputStream(), false));

                ByteArrayInputStream bis = new ByteArrayInputStream(HexUtils.fromHex(content));
                CipherInputStream cis = new CipherInputStream(bis, receiver);
                DataInputStream dis = new DataInputStream(cis);

                // Skip the three leading ints
                dis.readInt();
                dis.readInt();
                dis.readInt();

                int serialLen = dis.readInt();
                if (serialLen > 0) {

                    byte[] serialBuf = new byte[serialLen];
                    dis.readFully(serialBuf);
                    serial = new String(serialBuf);

                    int clientBufLen = dis.readInt();
                    if (clientBufLen > 0) {
                        byte[] clientBuf = new byte[clientBufLen];
                        dis.readFully(clientBuf);
                        client = new String(clientBuf);
                    }
                }
                
                dis.close();
                // End decode, confirm what we got and store it
                boolean good = (client != null);
                good &= (serial != null);
                if (good) {
                    Config.getInstance().saveClientAndLicense(client, serial);
                    
                    SerialInfo serialInfo = new SerialInfo();
                    serialInfo.client = client;
                    serialInfo.serial = serial;
                    serialInfo.expiration = new Date();
                    
                    if (LicenseManager.checkLicense(serialInfo) == 2) {
                        LicenseManager.setStatus(2);
                    }
                }
            }
        } catch (IOException ioe) {
            Logger.logException(ioe);
        } catch (NoSuchAlgorithmException nsa) {
            Logger.logException(nsa);
        } catch (NoSuchPaddingException nsp) {
            Logger.logException(nsp);
        } catch (InvalidKeyException ikey) {
            Logger.logException(ikey);
        }
    }
    
    /**
     * If the license is close to expiry, decides whether or not to send a
     * renewal request to the server.
     * 
     * @param info The current status of the license.
     * @return True if this attempt should request renewal information.
     */
    private boolean shouldRenew(SerialInfo info) {

        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar exp = new GregorianCalendar();
        exp.setTime(info.expiration);

        if (now.after(exp)) {
            // Dead.
            return true;
        }

        // More than 15 days left, no renewal
        int daysLeft = (int) ((exp.getTimeInMillis() - now.getTimeInMillis()) / 86400000l);
        if (daysLeft > 15) {
            return false;
        }

        // Within 15 days, a 1/4 chance.
        if (daysLeft > 10) {
            return rollChance(25);
        }

        // Within 10 days, make it 1/2.
        if (daysLeft > 5) {
            return rollChance(50);
        }

        // Within 5 days a 3/4 chance, within a day always.
        return ((daysLeft <= 1) || rollChance(75));
    }

    /**
     * Rolls the dice and outputs a boolean so long as RNG is on the user's
     * side.
     * 
     * @param percentChance Number from 0 to 100.
     */
    private static boolean rollChance(int percentChance) {
        return ((new Random()).nextFloat() < (float) (((float) percentChance) / 100f));
    }

}
