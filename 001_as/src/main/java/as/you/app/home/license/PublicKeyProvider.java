/*
 * Supplies the RSA public key used to verify license replies. It builds the key once from the
 * embedded key bytes and caches it in a static field. Before decoding, the SHA-1 hex of the bytes
 * must equal a fixed expected value. On a mismatch or any exception the process exits with status
 * 456, so callers only ever receive a built key.
 */
package as.you.app.home.license;

import as.you.wish.util.Logger;
import as.you.wish.core.util.HexUtils;
import as.you.wish.young.KeyProvider;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeyProvider extends KeyProvider {
  private static String EXPECTED_HASH =
                "81ab399b15f6507036480e6ce3fa72c111054ff4";
  private static PublicKey publicKey = null;
   
  @Override
  public PublicKey getPublicKey() {
    if (publicKey == null) {
      try {
        byte[] keyBytes = PublicKeyData.getPublicKeyData();
        byte[] verifyBytes = MessageDigest.getInstance("SHA-1").digest(keyBytes);
        String hash = HexUtils.toHex(verifyBytes);
        if (hash.equals(EXPECTED_HASH)) {
          X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);           
          publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
        }
        else {
          Logger.info("LiveMark install tampered with, please reinstall");	
          System.exit(456);
        }
      }  catch (Exception ex) {
        Logger.info("LiveMark install tampered with, please reinstall");	
        System.exit(456);
      }
    }
    return publicKey;
  }
}
