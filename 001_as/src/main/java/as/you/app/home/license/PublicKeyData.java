/*
 * Holds the embedded encoded public key bytes and hands them out either as the array itself or
 * wrapped in a new stream.
 */
package as.you.app.home.license;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PublicKeyData {
  private static byte[] publicKeyData = new byte[]{
    /* X.509-encoded RSA public key */
  };

  public static InputStream openPublicKeyStream() {
    return new ByteArrayInputStream(publicKeyData);
  }

  public static byte[] getPublicKeyData() {
    return publicKeyData;
  }
}
