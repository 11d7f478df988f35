/*
 * Feeds the license check with product, client and install details. It combines registry and
 * license-manager values with entries kept in user preferences.
 */
package as.you.app.home.license;

import as.you.app.license.LicenseManager;
import as.you.c.c.ProductRegistry;
import as.you.wish.util.Environment;
import as.you.wish.young.DateConfig;
import as.you.wish.young.ServerSettings;

import java.net.URL;
import java.util.prefs.Preferences;

public class ServerConfig extends ServerSettings {
  private URL serverUrl;
  
  /**
   * A null URL leaves serverUrl unset, so getServerUrl then returns null.
   */
  public ServerConfig(URL _serverUrl) {
    if (_serverUrl != null) {
      serverUrl = _serverUrl;
    }
  }
  
  /**
   * Joins the product id and the serializer's value with a hyphen; for example, id 12 and value 7
   * give "12-7".
   */
  @Override
  public String buildProductKey(DateConfig _serializer) {
    return ProductRegistry.getProductId() + "-" + _serializer.getValue();
  }

  @Override
  public URL getServerUrl() {
    return serverUrl;
  }

  @Override
  public String getLicense() {
    return LicenseManager.getLicense();
  }

  @Override
  public int getVersion() {
    return ProductRegistry.getVersion();
  }

  @Override
  public String getClient() {
    return LicenseManager.getClient();
  }

  @Override
  public String getInstallDate() {
    // A plain string install date is moved over to byte-array storage.
    Preferences prefs = Environment.getPreferences().node("com/ralmelix/livemark/admin");
    String retStr = prefs.get("installdate", null);
    // When present, the string is rewritten under the same key through putByteArray, using
    // platform default charset bytes. The original string is still returned. When the key is
    // absent the result is null.
    if (retStr != null) {
        prefs.remove("installdate");
        prefs.putByteArray("installdate", retStr.getBytes());
    }
    return retStr;
  }
  
  @Override
  public String getAdditionalInfo() {
    return null;
  }

  /**
   * Reads the temp value that LicenseResponseHandler clears; an absent key gives an empty string.
   */
  @Override
  public String getTemp() {
    return Environment.getPreferences().node("com/ralmelix/livemark/admin").get("temp", "");
  }

  /**
   * Language code from preferences, 0 when unset.
   */
  @Override
  public int getLanguage() {
    return Environment.getPreferences().node("com/ralmelix/livemark").getInt("language", 0);
  }

}
