/*
 * Processes the server's reply to a license check and records the outcome in user preferences.
 * handleResponse branches on the HTTP code: 200 compares the hex-decoded reply body with a SHA1
 * digest of the supplied signature bytes and then RSA-verifies those bytes, 403 marks the install,
 * and 402 locks the license file. isInstalled and markInstalled share one preferences flag, so a
 * verified 200 reply locks the license only while that flag is not yet 1.
 */
package as.you.app.home.license;

import as.you.like.FileModes;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.core.util.HexUtils;
import as.you.wish.core.util.IOUtils;
import as.you.wish.young.KeyProvider;
import as.you.wish.young.ResponseHandler;
import as.you.wish.young.ServerSettings;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.prefs.Preferences;

public class LicenseResponseHandler extends ResponseHandler {
  @Override
  public void handleResponse(int responseCode, InputStream _inputStream,
                        byte[] _signature, ServerSettings _updateCheckSettings,
                        KeyProvider _keyProvider) throws Exception {

    switch (responseCode) {
    case 200:
      String signature = new String(IOUtils.toByteArray(_inputStream, false));
      Preferences preferences = Environment.getPreferences()
		.node("com/ralmelix/livemark/admin");
      // Clears the temp value that ServerConfig.getTemp reports; a sync failure is only logged, so
      // handling of the reply continues.
      preferences.put("temp", "");
      try { preferences.sync(); } catch (Exception e) {
        Logger.logExceptionWithMessage(e, "Error while synchronizing prefs");
      }

      // SHA1 digest of the supplied signature bytes; a reply body carrying this same value in hex
      // marks the install.
      byte[] digest = MessageDigest.getInstance("SHA1").digest(_signature);

      Logger.debug("Response content=" + signature);
      
      try {
        	byte[] signatureHashIp = HexUtils.fromHex(signature);
            // Arrays.equals is false when the decoded value is null, so a body that fails to
            // decode never marks the install here.
            if (Arrays.equals(digest, signatureHashIp)) {
            	markInstalled();
            	Logger.debug("noos ip ok");
            }
            
            // An empty or undecodable body stops here, leaving the license file untouched.
            if (signatureHashIp == null || signatureHashIp.length <= 0) {
              return;
            }
            try {
              // The decoded body is also checked as an RSA signature over the same supplied bytes,
              // using the provider's public key.
              Signature signatureCheck = Signature.getInstance("SHA1withRSA");
              signatureCheck.initVerify(_keyProvider.getPublicKey());
              signatureCheck.update(_signature);
              boolean verified = signatureCheck.verify(signatureHashIp);
              // A digest match above has already set the install flag, so that same reply skips
              // the lock.
              if (verified && !isInstalled() ) {
              	FileModes.setLocked(_updateCheckSettings.getLicense(), true);
              }
            }
            catch (Exception ex) {
              Logger.logExceptionWithMessage(ex, "Could not verify signature.");
            }
      } catch (Exception ex) {
        Logger.logExceptionWithMessage(ex, "Error in spy request response: " + signature);
      }
      break;

    case 403:
    	// A 403 reply marks the install and clears temp, as a digest match on 200 does.
    	markInstalled();
    	preferences = Environment.getPreferences().node("com/ralmelix/livemark/admin");
        preferences.put("temp","");
    	
        try { preferences.sync(); } catch (Exception e) {
          Logger.debug(e.getMessage());
        }
    	break;
    	case 402:
    		FileModes.setLocked(_updateCheckSettings.getLicense(), true);
    		break;
    default:
      Logger.warning("Unhandled HTTP response=" + responseCode);
      break;
    }
  }
  
  /**
   * True only when the install flag holds exactly 1; a missing value reads as 0.
   */
  private boolean isInstalled() {
      Preferences prefs = Environment.getPreferences();
      Preferences node = prefs.node("com/ralmelix/livemark");
      return node.getInt("install", 0) == 1;
  }
  
  /**
   * Sets the flag read by isInstalled and syncs; a sync failure is logged at debug level only.
   */
  private void markInstalled() {
      Preferences prefs = Environment.getPreferences();
      Preferences node = prefs.node("com/ralmelix/livemark");
      node.putInt("install", 1);
      try { prefs.sync(); } catch (Exception e) {
        Logger.debug(e.getMessage());
      }
  }
}
