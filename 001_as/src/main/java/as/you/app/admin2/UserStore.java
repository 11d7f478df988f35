/*
 * Keeps the admin accounts in memory, keyed by client name, loaded from a class-path resource of
 * semicolon-separated lines and written back to that same resource. A single lazily created
 * instance reads its path from ConfigFile, and a 'UserDefaultsDidChange' observer reloads it when
 * that key changes. verifyCredentials, called from AdminHandler, looks a login up by client name
 * or user name and compares the password with the stored key.
 */
package as.you.app.admin2;

import as.you.c.c.ConfigFile;
import as.you.wish.admin.model.Authentication;
import as.you.wish.admin.model.ClientInfo;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Logger;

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

public class UserStore {
    private static volatile UserStore instance;

    /**
     * Double-checked creation: the volatile field lets the unlocked read return a fully built
     * instance, and the second null test inside the lock keeps two threads from both loading.
     */
    public static UserStore getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (UserStore.class) {
            if (null == instance) {
                ConfigFile defaults = ConfigFile.getInstance();
                instance = new UserStore(defaults.getString(AdminSettings.USERS_FILE_KEY));
            }
        }
        return instance;
    }

	private static final NotificationCenter.Listener settingsListener = new NotificationCenter.Listener() {
        @Override
        public void onNotification(int sel, Notification notice) {
            switch (sel) {
                case 0:
                    ConfigFile file = (ConfigFile) notice.getObject();
                    Set keys = (Set) notice.getUserInfo().get("Keys");
                    if (keys.contains(AdminSettings.USERS_FILE_KEY)) {
                        // Reloads the instance created by getInstance, using the new path.
                        instance.loadUsers(file.getString(AdminSettings.USERS_FILE_KEY));
                    }
                    break;
                default:
                    Logger.warning("Unhandled selector " + sel + " for " + notice);
                    break;
            }
        }
    };

    static {
        NotificationCenter.getInstance().addObserver(settingsListener, 0, "UserDefaultsDidChange", null);
    }

    /**
     * Replaced as a whole by loadUsers, so readers see either the old map or the new one; addUser
     * and removeUser change the current map in place.
     */
    private volatile HashMap<String,ClientInfo> users;

    
    protected UserStore(String fname) {
        loadUsers(fname);
    }

    /**
     * Load the authorized clients from a resource file.
     * @param usersFile path of the resource
     */
    protected void loadUsers(String usersFile) {
        String clientName;
        ClientInfo clientInfo;
        // Entries go into a new map that is assigned only at the end; a missing resource leaves an
        // empty map and a read error leaves the lines read so far, each in place of the old map.
        HashMap<String, ClientInfo> loaded = new HashMap<String, ClientInfo>();
        try {
            ClassLoader loader = getClass().getClassLoader();
            InputStream inputStream = loader.getResourceAsStream(usersFile);
            if (null != inputStream) {
              try {
                BufferedReader rdr = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                while ((line = rdr.readLine()) != null) {
                    clientInfo = new ClientInfo();
                    // Lines starting with '#' are comments; every other line, including a blank
                    // one, is parsed.
                    if (!line.startsWith("#")) {
                        // StringTokenizer skips empty fields, so 'a;;b;c' reads as three fields.
                        // Example: 'admin;console;secret;5' gives user name admin, key secret and
                        // level 5, stored under 'console'.
                        StringTokenizer tokenizer = new StringTokenizer(line, ";");
                        try {
                            // <clientLogin>;<clientId>;<clientKey>;<clientLevel>
                            clientInfo.userName = tokenizer.nextToken().trim();
                            clientInfo.clientName = tokenizer.nextToken().trim();
                            clientInfo.clientKey = tokenizer.nextToken().trim();
                            if (tokenizer.hasMoreTokens()) {
                                clientInfo.clientLevel = Integer.parseInt(tokenizer.nextToken().trim());
                            }
                            clientName = clientInfo.clientName;
                            if (null != clientName) {
                                loaded.put(clientName, clientInfo);
                            }
                        } catch (NoSuchElementException e) {
                            Logger.logException(e);
                        } catch (NumberFormatException e) {
                            Logger.logException(e);
                        }
                    }

                }
                rdr.close();
              } finally {
                inputStream.close();
              }
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
        users = loaded;
    }

    /**
     * @param clientLogin
     * @return client info or null if not found.
     */
    public ClientInfo getUser(String clientLogin) {
        // The argument is first tried as a client name (the map key) and then matched against user
        // names by a linear scan.
        ClientInfo user = users.get(clientLogin);
        if (null==user) {
        	user=findUserByName(clientLogin);
        }
        return user;
    }

    public ClientInfo findUserByName(String srchName) {
        for (ClientInfo client : users.values()) {
            if (client.userName != null && client.userName.equals(srchName)) {
                return client;
            }
        }
        return null;
    }

    public void removeUser(String oldClientId) {
        // The key is the client name; user names are not matched here.
        users.remove(oldClientId);
    }

    public void addUser(ClientInfo client) {
        if (client == null || client.clientName==null) {
            throw new IllegalArgumentException("Invalid user");
        }
        // Replaces any entry that has the same client name.
        users.put(client.clientName, client);
    }

    /**
     * Update the old entry with new login.
     *
     * @param oldClientId
     * @param newClientId
     */
    public void changeUserId(String oldClientId, String newClientId) {
        // The old id may be a client name or a user name; the same object is re-keyed, so changing
        // 'console' to 'ops' moves it to key 'ops'.
        ClientInfo client = getUser(oldClientId);
        if (null != client) {
            removeUser(client.clientName);
            client.clientName = newClientId;
            addUser(client);
        }
    }

    /**
     * Dump the collection to disk.
     */
    public void saveUsers() throws IOException {
        ConfigFile defaults = ConfigFile.getInstance();
        writeUsers(defaults.getString(AdminSettings.USERS_FILE_KEY));
    }

    protected void writeUsers(String usersFile) throws IOException {
        // Writes over the class-path resource itself, which therefore has to resolve to a file
        // URI; any failure, including a resource that is not found, is logged and rethrown as an
        // IOException.
        URL resourceUrl = getClass().getClassLoader().getResource(usersFile);
        try {
            PrintStream ps = new PrintStream(new File(resourceUrl.toURI()), "UTF-8");
            for (ClientInfo client : users.values()) {
                // Entries without a user name or client name are skipped; the rest are written in
                // the four-field format that loadUsers reads, level included.
                if (client.userName!=null && client.clientName!=null) {
                	ps.print(client.userName);
                    ps.print(';');
                    ps.print(client.clientName);
                    ps.print(';');
                    ps.print(client.clientKey);
                    ps.print(';');
                    ps.println(client.clientLevel);
                }
            }
            ps.close();
        } catch (Exception e) {
            Logger.logException(e);
            throw new IOException("Users not saved to " + usersFile, e);
        }
    }

    public boolean verifyCredentials(Authentication credentials) {
        assert credentials!=null;
        if (null == credentials.login || null==credentials.password) {
            return false;
        } else {
            try {
                String login = new String(credentials.login, "UTF-8");
                ClientInfo user = getUser(login);
                if (null == user) {
                    return false;
                }
                String password = new String(credentials.password, "UTF-8");
                // The password, decoded as UTF-8, must equal the stored client key exactly; a
                // login unknown as both client name and user name fails earlier.
                return password.equals(user.clientKey);
            }
            catch (UnsupportedEncodingException e) {
                Logger.logException(e);
                return false;
            }
        }
    }
}
