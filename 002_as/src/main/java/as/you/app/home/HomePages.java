/*
 * Registers default setting values when the class loads and resolves them to files. The static
 * initializer picks a resource directory, an en or fr subdirectory and the base list paths, maps
 * setting keys to file names, and hands the map to LivemarkConfig.addDefaults. Page getters read a
 * key's setting back and look for that file first in the language directory, then in the resource
 * directory. getListFile maps a numeric type to a list key and resolves its file under the
 * resource directory. The directory fields are written only by the initializer and read by these
 * lookups.
 */
package as.you.app.home;

import as.you.engine.config.LivemarkConfig;
import as.you.like.HomeUtils;
import as.you.wish.util.DebugFlags;
import as.you.wish.util.Log;
import as.you.wish.common.util.NativeLoader;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

/**
 * Provides the base pages for the proxy
 *
 */
public class HomePages {

  /**
   * Assigned only in the Win32 branch, where it anchors the two base list paths; on other systems
   * it stays null.
   */
  private static String baseDirectory = null;

  /**
   * Root for page and list files; localeDirectory below is its en or fr child and is searched
   * first for pages.
   */
  private static File resourceDirectory = null;
  private static File localeDirectory = null;

  // localized pages
  private static final String FILTERED_PAGE_KEY = "home.proxy.filtered-page";
  private static final String NETWORK_ERROR_PAGE_KEY = "home.proxy.network-error-page";
  private static final String EXPIRED_LICENSE_PAGE_KEY = "home.proxy.expired-license-page";
  private static final String LOCKED_LICENSE_PAGE_KEY = "home.proxy.locked-license-page";
  private static final String TIME_EXCEEDED_PAGE_KEY = "home.proxy.time-exceeded-page";
  private static final String QUOTA_EXCEEDED_PAGE_KEY = "home.proxy.quota-exceeded-page";
  private static final String BLOCKED_DOWNLOAD_PAGE_KEY = "home.proxy.blocked-download-page";
  private static final String LICENSE_EXPIRES_SOON_PAGE_KEY = "home.proxy.license-expires-soon-page";
  public static String TOO_LOOSE_LIST_KEY = "home.list.tooloose";
  public static String EXCEPTION_LIST_KEY = "home.list.exception";

  // general pages
  private static final String REDIRECT_PAGE_KEY = "home.proxy.xooloopage";

  // filter lists
  public static String BASE_WHITE_LIST_KEY = "home.list.xooloo.white";
  public static String BASE_BLACK_LIST_KEY = "home.list.xooloo.black";
  public static String CORE_WHITE_LIST_KEY = "home.sync.ralmelix.white";
  public static String CORE_BLACK_LIST_KEY = "home.sync.ralmelix.black";
  public static String EXTERN_WHITE_LIST_KEY = "home.sync.extern.white";
  public static String EXTERN_BLACK_LIST_KEY = "home.sync.extern.black";

  // and instance configuration
  static {
    try {
      LivemarkConfig conf = LivemarkConfig.getInstance();
      HashMap map = new HashMap();

      // The classpath entry named resource becomes the directory when its URL converts to a URI;
      // if there is no such entry, or the URI syntax is bad, the relative path resource is used
      // and resolves against the working directory.
      URL url = HomePages.class.getClassLoader().getResource("resource");
      if (null != url) {
        try {
          resourceDirectory = new File(url.toURI());
        } catch (URISyntaxException e) {
          resourceDirectory = new File("resource");
        }
      } else {
        resourceDirectory = new File("resource");
      }

      // Associate basename translated page to the resource key
      if (HomeUtils.getLocale().getLanguage().compareTo(Locale.ENGLISH.getLanguage()) == 0) {
        // Chosen only when HomeUtils reports English; any other language, German for example,
        // falls through to fr.
        localeDirectory = new File(resourceDirectory, "en");
      } else {
        localeDirectory = new File(resourceDirectory, "fr");
      }

      // pages

      map.put(FILTERED_PAGE_KEY, "page_filtered.html");
      // Page values are bare file names, which resolvePage joins with the locale or resource
      // directory.
      map.put(NETWORK_ERROR_PAGE_KEY, "page_network_error.html");
      map.put(EXPIRED_LICENSE_PAGE_KEY, "page_expired_license.html");
      map.put(LOCKED_LICENSE_PAGE_KEY, "page_locked_license.html");
      map.put(TIME_EXCEEDED_PAGE_KEY, "page_time_exceeded.html");
      map.put(QUOTA_EXCEEDED_PAGE_KEY, "page_quota_exceeded.html");
      map.put(BLOCKED_DOWNLOAD_PAGE_KEY, "page_blocked_download.html");
      map.put(LICENSE_EXPIRES_SOON_PAGE_KEY, "page_license_expires_soon.html");

      // configuration files

      map.put(CORE_WHITE_LIST_KEY, "whadls.bin");
      // These names are relative to resourceDirectory, as getListFile resolves them; the extern
      // list keys get no default in this map.
      map.put(CORE_BLACK_LIST_KEY, "bladls.bin");

      // general
      map.put(REDIRECT_PAGE_KEY, "page_filtered_redirect.html");

      // Workers files
      map.put(TOO_LOOSE_LIST_KEY, "workers/advf.bin");
      // The workers names carry a subdirectory prefix under the same root.
      map.put(EXCEPTION_LIST_KEY, "workers/adcp.bin");

      // The base list values are stored as full paths, unlike the other entries, so readers need
      // not join them with a directory.
      switch (NativeLoader.getOSType()) {
        case Win32:
          // In development the folder comes from the ALLUSERSPROFILE environment variable;
          // otherwise a path relative to the working directory is used.
          baseDirectory = DebugFlags.isDevelopment() ? System.getenv("ALLUSERSPROFILE") + File.separator
              + "Application Data" + File.separator + "example.vendor.livemark" : "../Resources/Debug/Bases";
          try {
            map.put(BASE_WHITE_LIST_KEY, new File(baseDirectory, "yellow.xol").getCanonicalPath());
            map.put(BASE_BLACK_LIST_KEY, new File(baseDirectory, "green.xol").getCanonicalPath());
          } catch (IOException e) {
            // The outer catch handles this error, so addDefaults is never reached and nothing from
            // this map is registered.
            throw new ExceptionInInitializerError(e);
          }
          break;
        default:
          // Development uses resourceDirectory itself; otherwise a Bases folder is reached three
          // levels above it, and getAbsolutePath leaves the .. segments unresolved.
          File base = (DebugFlags.isDevelopment() ? resourceDirectory : new File(resourceDirectory,
              "../../../Resources/Debug/Bases"));
          map.put(BASE_WHITE_LIST_KEY, new File(base, "yellow.xol").getAbsolutePath());
          map.put(BASE_BLACK_LIST_KEY, new File(base, "green.xol").getAbsolutePath());
          break;
      }

      // general default settings
      conf.addDefaults(map);

    } catch (ExceptionInInitializerError e) {
      // Logging here lets class loading finish; fields assigned before the failure keep their
      // values and the rest stay null.
      Log.error(e, "ExceptionInInitializerError (HomeDefault): " + e.getMessage());
    }
  }

  /**
   * Returns null when the setting is absent or neither file exists. Example: with
   * page_filtered.html missing from resource/fr but present in resource, a warning is logged and
   * resource/page_filtered.html is returned.
   */
  private static File resolvePage(String key) {
    File page;
    String name;

    name = LivemarkConfig.getInstance().readSetting(key);
    if (null != name) {
      page = new File(localeDirectory, name);
      if (!page.exists()) {
        Log.warn("Unable to retrieve the page: " + name);
        page = new File(resourceDirectory, name);
      }
      if (page.exists()) {
        return page;
      }
    } else {
      Log.warn("Unable to retrieve page with key: " + key);
    }
    return null;
  }

  public static File getFilteredPage() {
    return resolvePage(FILTERED_PAGE_KEY);
  }

  public static File getNetworkErrorPage() {
    return resolvePage(NETWORK_ERROR_PAGE_KEY);
  }

  public static File getExpiredLicensePage() {
    return resolvePage(EXPIRED_LICENSE_PAGE_KEY);
  }

  public static File getLicenseExpiresSoonPage() {
    return resolvePage(LICENSE_EXPIRES_SOON_PAGE_KEY);
  }

  public static File getLockedLicensePage() {
    return resolvePage(LOCKED_LICENSE_PAGE_KEY);
  }

  public static File getTimeExceededPage() {
    return resolvePage(TIME_EXCEEDED_PAGE_KEY);
  }

  public static File getQuotaExceededPage() {
    return resolvePage(QUOTA_EXCEEDED_PAGE_KEY);
  }

  public static File getBlockedDownloadPage() {
    return resolvePage(BLOCKED_DOWNLOAD_PAGE_KEY);
  }

  public static File getRedirectPage() {
    return resolvePage(REDIRECT_PAGE_KEY);
  }

  /**
   * Type 0 is core white, 1 core black, 2 extern white and 3 extern black; any other type logs a
   * warning and returns null, as does an unset setting. Unlike resolvePage, this does not check
   * that the file exists.
   */
  public static File getListFile(int type) {
    File file = null;
    String listName = null;

    switch (type) {
      case 1:
        listName = LivemarkConfig.getInstance().readSetting(CORE_BLACK_LIST_KEY);
        break;

      case 0:
        listName = LivemarkConfig.getInstance().readSetting(CORE_WHITE_LIST_KEY);
        break;

      case 3:
        listName = LivemarkConfig.getInstance().readSetting(EXTERN_BLACK_LIST_KEY);
        break;

      case 2:
        listName = LivemarkConfig.getInstance().readSetting(EXTERN_WHITE_LIST_KEY);
        break;

      default:
        Log.warn("Unsupported list type=" + type);
        break;
    }

    if (null != listName) {
      file = new File(resourceDirectory, listName);
    }

    return file;
  }

}
