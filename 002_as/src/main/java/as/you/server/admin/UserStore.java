package as.you.server.admin;

import as.you.c.c.ConfigFile;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Logger;
import as.you.wish.i.b.Authentication;
import as.you.wish.i.b.ProxySettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <i>UserStore</i> holds a map of users needed by the system to recognize
 * allowed users on session setup. The users are read from the resource named
 * by the users file default.
 */
public class UserStore {

  private static volatile UserStore instance;
  private static final NotificationCenter.Listener defaultsListener = new NotificationCenter.Listener() {
    public void onNotification(int sel, Notification notification) {
      switch (sel) {
        case 0: // user defaults changed
          ConfigFile defaults = (ConfigFile) notification.getObject();
          @SuppressWarnings("unchecked")
          Set<String> keys = (Set<String>) notification.getUserInfo().get("Keys");
          if (keys.contains(AdminSettings.USERS_FILE_KEY)) {
            instance.loadUsers(defaults.getString(AdminSettings.USERS_FILE_KEY));
          }
          break;
        default:
          Logger.warning("Unhandled selector " + sel + " for " + notification);
          break;
      }
    }
  };

  static {
    NotificationCenter.getInstance().addObserver(defaultsListener, 0, "UserDefaultsDidChange", null);
  }
  /**
   * a map containing users, accessed by their key
   */
  private volatile HashMap<String, ProxySettings> users;

  /**
   * Returns a singleton instance
   *
   * @return singleton instance of this class
   */
  public static UserStore getInstance() {
    if (null != instance) {
      return instance;
    }

    // create singleton, ensure to create it only once
    synchronized (UserStore.class) {
      if (null == instance) {
        final ConfigFile manager = ConfigFile.getInstance();
        instance = new UserStore(manager.getString(AdminSettings.USERS_FILE_KEY));
      }
    }
    return instance;
  }

  /**
   * Create the User Store and initialize user map by reading a file.
   *
   * @param fileName
   * filename to read
   */
  protected UserStore(final String fileName) {
    loadUsers(fileName);
  }

  /**
   * reads users from a file
   *
   * @param fileName
   * a file containing config
   */
  protected void loadUsers(final String fileName) {
    final HashMap<String, ProxySettings> loaded = new HashMap<String, ProxySettings>();
    try {
      // read users from users file
      final InputStream in = getClass().getClassLoader().getResourceAsStream(fileName);
      if (null != in) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
        String line;
        while (null != (line = reader.readLine())) {
          final ProxySettings user = new ProxySettings();
          if (!line.startsWith("#")) {
            final StringTokenizer t = new StringTokenizer(line, ";");
            try {
              user.password = t.nextToken().trim();
              user.host = t.nextToken().trim();
              user.username = t.nextToken().trim();
              // fourth field is optional
              if (t.hasMoreTokens()) {
                user.port = Integer.parseInt(t.nextToken().trim());
              }
              if (null != user.host) {
                loaded.put(user.host, user);
              }
            } catch (NoSuchElementException e) {
              Logger.logException(e);
            } catch (NumberFormatException e) {
              Logger.logException(e);
            }
          }
        }
        } finally {
          reader.close();
          in.close();
        }
      }
    } catch (IOException e) {
      Logger.logException(e);
    }
    users = loaded;
  }

  public ProxySettings getUser(final String host) {
    ProxySettings user = users.get(host);
    // not found by key, fall back to a search over all users
    if (null == user) {
      user = findUserByName(host);
    }
    return user;
  }

  public ProxySettings findUserByName(final String userid) {
    for (ProxySettings user : users.values()) {
      if (null != user.password && user.password.equals(userid)) {
        return user;
      }
    }
    return null;
  }

  public void removeUser(final String host) {
    users.remove(host);
  }

  public void addUser(final ProxySettings user) {
    if (null != user && null != user.host) {
      users.put(user.host, user);
    } else {
      throw new IllegalArgumentException("Invalid user");
    }
  }

  /**
   * Sets a new key (<tt>host</tt>) for a given user and stores the user under it
   *
   * @param userid
   * key or name identifying the user
   * @param password
   * new key of the user
   */
  public void changePassword(final String userid, final String password) {
    final ProxySettings user = getUser(userid);
    if (null != user) {
      removeUser(user.host);
      user.host = password;
      addUser(user);
    }
  }

  public void saveUsers() throws IOException {
    final ConfigFile manager = ConfigFile.getInstance();
    writeUsers(manager.getString(AdminSettings.USERS_FILE_KEY));
  }

  /**
   * Writes all users to a file
   *
   * @param fileName
   * a file containing config
   */
  protected void writeUsers(final String fileName) throws IOException {
    final URL url = getClass().getClassLoader().getResource(fileName);
    try {
      final PrintStream out = new PrintStream(new File(url.toURI()), "UTF-8");
      for (ProxySettings user : users.values()) {
        if (null != user.password && null != user.host) {
          // one user per line, in the format read by loadUsers
          out.print(user.password);
          out.print(';');
          out.print(user.host);
          out.print(';');
          out.print(user.username);
          out.print(';');
          out.println(user.port);
        }
      }
      out.close();
    } catch (Exception e) {
      Logger.logException(e);
      throw new IOException("Users not saved to " + fileName, e);
    }
  }

  public boolean authenticate(final Authentication auth) {
    assert null != auth;
    if (null == auth.login || null == auth.passwordBytes) {
      // has to provide data
      return false;
    }
    try {
      // login and password are UTF-8 encoded
      final ProxySettings user = getUser(new String(auth.login, "UTF-8"));
      if (null == user) {
        return false;
      }
      // password check
      return new String(auth.passwordBytes, "UTF-8").equals(user.username);
    } catch (UnsupportedEncodingException e) {
      Logger.logException(e);
      return false;
    }
  }
}
