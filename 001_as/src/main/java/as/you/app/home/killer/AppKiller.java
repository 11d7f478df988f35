/*
 * Background loop that, every half second, reloads the current block-apps profile. When that
 * profile is enabled, it resolves each listed application path to a process name and looks for a
 * matching process under the current user or default profile. It kills that process and sends the
 * user a localized notice through the HomeServer's handler. Name resolution depends on the OS
 * type, and types other than Win32 and MacOS yield null, so their paths are skipped. stop clears
 * the volatile running flag that ends the loop, and any exception ends it too.
 */
package as.you.app.home.killer;

import app.killer.AppKillerManager;
import app.killer.profile.BlockAppsProfile;
import as.you.app.home.HomeServer;
import as.you.like.AdminUtil;
import as.you.wish.localization.Strings;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.f.c.PlistParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Map;

public class AppKiller implements Runnable  {
  /**
   * volatile so that a stop() from another thread is seen by the loop on its next check.
   */
  private volatile boolean running;
  
  private NativeLoader.OSType osType;

  private InetAddress address;
  
  private MulticastSocket socket;
  
  private String titleKey;

  private String bodyKey;

  private HomeServer messenger;

  /**
   * Display name of the app most recently resolved by appNameFromPath, read when building the
   * notice, so it always belongs to the path just resolved.
   */
  private String appName;

  public AppKiller(HomeServer messenger) {
    this.messenger = messenger;
    this.titleKey = Strings.getLocalized("KillerFeature.0");
    this.bodyKey = Strings.getLocalized("KillerFeature.1");
    this.osType = NativeLoader.getOSType();
  }
  
  
  /**
   * Returns the name to search processes by and sets the display name as a side effect. On
   * Windows, "C:\Apps\game.exe" gives "game.exe" for both. On macOS, when AdminUtil returns no
   * executable name, CFBundleIdentifier from Contents/Info.plist becomes the search name, and
   * CFBundleName fills a missing display name.
   */
  protected String appNameFromPath(String path) throws IOException {
    Map plist;
    String appName;
    appName = null;
    switch (osType) {
      case Win32:
        appName = this.appName = path.substring(path.lastIndexOf("\\") + 1);
        break;
      case MacOS:
        appName = AdminUtil.getExecutableName(path);
        this.appName = AdminUtil.getAppName(path);
        if (Environment.isNullOrEmpty(appName)) {
          // The reader is closed in finally even when parsing throws. An IOException from opening
          // the plist propagates to run and ends the loop.
          InputStream reader = new FileInputStream(path + "/Contents/Info.plist");
          try {
            plist = (Map) PlistParser.read(reader);
          } finally {
            reader.close();
          }
          if (plist != null) {
            appName = (String) plist.get("CFBundleIdentifier");
            if (Environment.isNullOrEmpty(this.appName)) {
              this.appName = (String) plist.get("CFBundleName");
            }
          }
        }
        break;
      default:
        break;
    }
    return appName;
  }


  private void log(String message) {
  }


  public void run() {
    try {
      // Set here as well, so run also loops when it is called directly rather than through start.
      running = true;

      AppKillerManager applicationKillerManager = AppKillerManager.getInstance();
      while (running) {
        if (Logger.isVerboseEnabled())
          log("Running " + this);
        // Reloaded on each pass, so profile edits take effect within one cycle.
        BlockAppsProfile profile = applicationKillerManager.reloadCurrent();
        if (profile.useBlockApps)
          for (String appPath : (profile.blockAppsKeys.getLines())) {
            String appName = appNameFromPath(appPath);
            if (appName != null) {
              String profileName = applicationKillerManager.getCurrentUserOrDefault();
              int appPID;
              // Only a process id above 100 counts as a running match; anything else takes the
              // not-running branch.
              if ((appPID = AdminUtil.findProcessId(appName, appPath, profileName)) > 100) {
                if (Logger.isVerboseEnabled())
                  log(appPath + " is run by " + profileName + ". Killing it.");
                // a failed kill is tried again on the next pass
                if (!AdminUtil.killProcess(appPID))
                  continue;
                if (Logger.isVerboseEnabled())
                  log("Killed " + appPath + ". Notifying " + profileName);
                // The placeholder is filled with the display name, not the name used to find the
                // process.
                notifyUser(profileName, titleKey, bodyKey.replace("@APP@", this.appName));

              } else {
                if (Logger.isVerboseEnabled())
                  log(appPath + " is not running for " + profileName);
              }
            }
          }
        ;
        // Pause between passes. A stop() takes effect only after the current pass and this sleep,
        // and an interrupt ends the thread through the catch below.
        Thread.sleep((long)500);
      }
      if (Logger.isVerboseEnabled())
        Logger.verbose("End of run for " + this);
    } catch (Exception error) {
      // Any exception ends this thread. running is cleared so that start() can launch a new one.
      running = false;
      Logger.logExceptionWithMessage(error, "Error during application killer thread");
    }
  }

  public boolean isRunning() {
    return running;
  }

  public void stop() {
    Logger.info("Stopping application killer");
    this.running = false;
  }

  /**
   * Title and body are joined with "*" into one string and sent to the user's helper with the
   * fixed arguments 27 and 4.
   */
  private void notifyUser(String user, String title, String body) 
  {
    String payload = title + "*" + body;
    messenger.getHandler().sendToHelper(user, 27, 0x4, payload);
  }


 /**
  * Sets running before the thread starts, so a second call made before the new thread runs does
  * not launch another.
  */
 public void start() {
   if (!running) {
     running = true;
     Thread thread = new Thread(this, "AppKiller");
     thread.start();
   }
    
  }
}
