/*
 * Drives the console's browser-control panel from two inputs: change notifications posted by the
 * application and replies to admin requests sent through the holder's channel. Both inputs update
 * a few status fields (proxy state, license status, active flag), then funnel into
 * refreshPanelState. That method recomputes on the Swing event thread whether the window's panel
 * is switched on. beforeCreate sends the initial status, license and proxy queries, and the start
 * and duration actions lock navigation until the status or license handlers unlock it. startSync
 * separately builds per-user CategoryFilter entries, serializes them and sends them through an
 * NGProfileFeature.
 */
package as.you.app.console.browser;

import as.you.app.home.profiles.model.CategoryFilter;
import as.you.b.DocumentFrameHolder;
import as.you.b.FrameHolder;
import as.you.b.c.CommandLine;
import as.you.b.c.ConsoleApplication;
import as.you.client.ui.panels.NGProfileFeature;
import as.you.app.gui.firstrun.FirstRunDialog;
import as.you.b.c.e.PasswordChecker;
import app.killer.ProfileStore;
import as.you.like.AdminUtil;
import as.you.like.FileModes;
import as.you.wish.b.BaseDialog;
import as.you.wish.b.MessageDialog;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.localization.Strings;
import as.you.wish.words.Flags;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.core.util.VersionUtils;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.ErrorInfo;

import java.awt.FlowLayout;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Registered as observer for three notification names in the constructor and passed as the
 * response handler to its own requests, so replies come back through onResponse and
 * onEventResponse.
 */
public class BrowserController extends FrameHolder<BrowserWindow> implements NotificationCenter.Listener, TransactionChannel.ResponseHandler {
    /**
     * Title and message keys for the version dialog shown by handleProxyStatus.
     */
    private static final String titleKey = "FamilyConsole.0";
    private static final String messageKey = "FamilyConsole.1";

    /**
     * These constants serve two roles: onNotification uses all three to tell the registered
     * notifications apart, and proxyStatus holds MODE_OFF or MODE_ON.
     */
    private static final int MODE_OFF = 0;
    private static final int MODE_ON = 1;
    private static final int MODE_PENDING = 2;


    /**
     * All start at -1 until a reply or notification sets them; with proxyStatus at -1 or
     * licenseStatus at -1 the panel mode computed by updatePanelState stays false.
     */
    private int proxyStatus = -1;
    private int licenseStatus = -1;
    private int securityLevel = -1;
    private int currentLevel = -1;
    /**
     * checking holds the last value passed to updatePanelState; onStartClicked reads it to choose
     * between asking for a duration and starting.
     */
    private boolean active;
    private boolean checking;

    public BrowserController(ConsoleApplication app) {
        super(app);

        // The second argument is the selector that onNotification switches on, so each
        // notification name maps to one of the three cases.
        app.getListeners().addObserver(this, MODE_OFF, "CPXoolooStatusDidChange", null);
        app.getListeners().addObserver(this, MODE_ON, "CPXoolooLicenseDidChange", null);
        app.getListeners().addObserver(this, MODE_PENDING, "CPXoolooProxyStatusDidChange", null);
    }

    @Override
    public void beforeCreate() {
        // Replies come back through onResponse, which dispatches on these same type numbers 2, 4
        // and 22.
        getHolder().sendRequest(new AdminMessage2(2, 0, 0, null), this);
        getHolder().sendRequest(new AdminMessage(4, 1, 0, null), this);
        getHolder().sendRequest(new AdminMessage2(22, 2, 0, null), this);

        // Sent once: the flag is cleared right away so later windows skip this request.
        if (FirstRunDialog.isFirstRun()) {
            getHolder().sendRequest(new AdminMessage2(253, 30, 0, null), this);
            FirstRunDialog.setFirstRun(false);
        }
    }

    @Override
    public BrowserWindow createWindow() {
        BrowserWindow window = new BrowserWindow(this);
        // The window starts with its panel off; only updatePanelState switches it on.
        window.setMode(false);
        return window;
    }

    /**
     * Notifications without user info or without a "status" entry are ignored.
     */
    public void onNotification(int selector, Notification notification) {
        Map info = notification.getUserInfo();
        if (null != info) {
            Object value = info.get("status");
            if (null != value) {
                switch (selector) {
                    case MODE_OFF:
                        // The status notification carries a Boolean; any other value type would
                        // fail the cast.
                        setActive((Boolean)value);
                        break;
                    case MODE_ON: {
                        int license = ((Number)value).intValue();
                        // Compared here, before updateLicenseStatus, so the dialogs below are
                        // shown only when the license status actually changes.
                        if (licenseStatus != license) {
                            updateLicenseStatus(license);
                            // Status 0 reloads the console; 1 and 3 show a confirmation, and when
                            // it returns false the license URL opens and the console reloads. Any
                            // other value, including 2, is only logged.
                            switch (licenseStatus) {
                                case 0:
                                    reloadBrowser();
                                    break;
                                case 1: {
                                    if (!MessageDialog.confirmWithLabels(
                                            Strings.getLocalized("BrowserController.2"),
                                            Strings.getLocalized("BrowserController.3"),
                                            Strings.getLocalized("general.ok"),
                                            Strings.getLocalized("general.demande"),
                                            getWindow())) {
                                        FileModes.openUrl(Strings.getLocalized("license.url"));
                                        reloadBrowser();
                                    }
                                    break;
                                }
                                case 3: {
                                    if (!MessageDialog.confirmWithLabels(
                                            Strings.getLocalized("BrowserController.16"),
                                            Strings.getLocalized("BrowserController.17"),
                                            Strings.getLocalized("general.ok"),
                                            Strings.getLocalized("general.demande"),
                                            getWindow())) {
                                        FileModes.openUrl(Strings.getLocalized("license.url"));
                                        reloadBrowser();
                                    }
                                    break;
                                }
                                default: {
                                    Logger.warning("Unsupported license status: " + licenseStatus);
                                }
                            }
                        }
                        break;
                    }
                    case MODE_PENDING:
                        // The proxy notification carries a Boolean, mapped onto MODE_ON or
                        // MODE_OFF.
                        proxyStatus = ((Boolean)value) ? MODE_ON : MODE_OFF;
                        refreshPanelState();
                        break;
                    default:
                        Logger.warning("Unsupported notification selector: " + selector);
                }
            }
        }
    }

    /**
     * Acts only when CommandLine.argsSet is true; otherwise nothing happens.
     */
    public void refreshLicenseStatus() {
        if (CommandLine.argsSet) {
            reloadBrowser();
        }
    }

    /**
     * Assumes the holder is a ConsoleApplication; the cast fails otherwise.
     */
    private void reloadBrowser() {
        ((ConsoleApplication)getHolder()).showConsole();
    }

    public void setBrowserEnabled(boolean enabled) {
        if (CommandLine.argsSet) {
            updatePanelState(enabled);
        }
    }

    /**
     * checking is written at once on the calling thread, but the runnable reads checking and
     * proxyStatus when it runs, so the window gets the latest values. Example: enabled true with
     * proxyStatus MODE_OFF gives setMode(false).
     */
    private void updatePanelState(boolean enabled) {
        checking = enabled;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getWindow().setMode(checking && proxyStatus == MODE_ON);
            }
        });
    }

    /**
     * Refreshes the panel only when the stored status actually changes.
     */
    private void updateLicenseStatus(int status) {
        if (licenseStatus != status) {
            licenseStatus = status;
            refreshPanelState();
        }
    }

    /**
     * Only license statuses 1 and 2 allow the panel to switch on.
     */
    private boolean isBlocking() {
        return 2 == licenseStatus || (1 == licenseStatus);
    }

    /**
     * Same change-only refresh rule as updateLicenseStatus.
     */
    private void setActive(boolean active) {
        if (active != this.active) {
            this.active = active;
            refreshPanelState();
        }
    }

    /**
     * Example: licenseStatus 2, active true and proxyStatus 1 turn the panel on; licenseStatus 0
     * keeps it off whatever the other fields hold.
     */
    private void refreshPanelState() {
        updatePanelState(isBlocking() && active);
    }

    /**
     * Returns silently unless the password has been verified. When the panel is on, the click asks
     * for a duration; otherwise it starts the proxy first if needed.
     */
    public void onStartClicked() {
        if (!PasswordChecker.getInstance().isVerified()) return;
        if (checking) {
            askForDuration();
        } else {
            if (proxyStatus == MODE_OFF) {
                boolean shouldContinue = true;
                // Repeats the prompt while the browser is still running and the user keeps
                // choosing continue; it ends when the browser closes or the user cancels.
                while (AdminUtil.isBrowserRunning() && shouldContinue) {
                    shouldContinue = MessageDialog.confirmWithLabels(
                            Strings.getLocalized("BrowserController.4"),
                            Strings.getLocalized("BrowserController.5"),
                            Strings.getLocalized("general.continue"),
                            Strings.getLocalized("general.cancel"),
                            getWindow());
                }
                // On cancel both flags are cleared directly, without refreshPanelState, so the
                // window mode is not touched here.
                if (!shouldContinue) {
                    checking = false;
                    active = false;
                    return;
                }
                lockNavigation();
                // Sent with no response handler, after navigation has been locked.
                getHolder().sendRequest(new AdminMessage2(22, 1, 0, null), null);
            }

            // Reached after the proxy request, or directly when proxyStatus is anything but
            // MODE_OFF, including -1.
            sendStartRequest();
        }
    }

    /**
     * The lock is released when a type 2 reply with return code 1 reaches handleStatusResponse, or
     * when handleStatusError runs.
     */
    private boolean sendStartRequest() {
        lockNavigation();
        getHolder().sendRequest(new AdminMessage2(2, 1, 0, null), this);
        return true;
    }

    /**
     * Sets flags 0 through length-1; a length of 0 yields an empty Flags.
     */
    private static Flags createFlagSet(int length) {
        Flags flags = new Flags();
        for (int i = 0; i < length; i++) {
            flags.setFlag(i, true);
        }
        
        return flags;
    }

    /**
     * The level comes from the first matching CommandLine mode: parent 0, ado 1, child 4,
     * otherwise currentLevel as loaded by startSync. Returns null when serialization throws
     * IOException, which startSync treats as failure.
     */
    private byte[] encodeSettings(Map<String, CategoryFilter> map) {
        String currentUserId = AdminUtil.getCurrentUser();
        int level;
        if (CommandLine.parentMode) {
            level = 0;
        } else if (CommandLine.adoMode) {
            level = 1;
        } else if (CommandLine.childMode) {
            level = 4;
        } else if (CommandLine.secureMode) {
            level = currentLevel;
        } else {
            level = currentLevel;
        }

        try {
            // With no current user id, the caller's map is emptied and replaced by a fresh entry
            // for every stored user at securityLevel. Otherwise only the current user's entry is
            // replaced.
            if (Environment.isNullOrEmpty(currentUserId)) {
                map.clear();
                map = buildEntryMap(securityLevel);
            } else {
                map.remove(currentUserId);
                map.put(currentUserId, createEntry(level, currentUserId));
            }

            return ObjectWriter.toBytes(map);
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        }
    }
    
    /**
     * One entry per key of ProfileStore.loadUsers(), all at the same level with five set flags; no
     * stored users gives an empty map.
     */
    private static Map<String, CategoryFilter> buildEntryMap(int level) {
        Map<String, CategoryFilter> map = new HashMap<String, CategoryFilter>();
        createFlagSet(5);
        for (String id : ProfileStore.loadUsers().keySet()) {
            map.put(id, createEntry(level, id));
        }
        return map;
    }
    
    /**
     * Every entry gets five flags, all set, and the count 5.
     */
    public static CategoryFilter createEntry(int level, String userId) {
        Flags flags = createFlagSet(5);
        return new CategoryFilter(userId, level, flags, 5);
    }

    /**
     * Both levels must be loaded before encodeSettings reads them; each defaults to 1 when the
     * preference is absent. The query result from feature.getItems() is used when present, else
     * entries are built from the stored users. Returns true once the encoded data is sent, false
     * when encoding failed.
     */
    public boolean startSync(DocumentFrameHolder parent) {
        NGProfileFeature feature = new NGProfileFeature();
        currentLevel = Preferences.userRoot().node("com/ralmelix/livemark").getInt("current", 1);
        securityLevel = Environment.getPreferences().node("com/ralmelix/livemark").getInt("security", 1);
        lockNavigation();
        feature.sendMessage(new AdminMessage2(21, 0, 0, null), this);
        Map<String, CategoryFilter> map = feature.getItems();
        if (null == map) {
            map = buildEntryMap(securityLevel);
        }

        byte[] data = encodeSettings(map);
        if (null != data) {
            feature.sendMessageVia(new AdminMessage2(21, 1, 0, data), feature.getListener(), parent);
            
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only license status 2 leads to a start request. The hours are sent as minutes, so 10 hours
     * becomes 600. Other statuses show a warning and reload the console. Returns true only when
     * the request was sent; a cancelled dialog yields 0 hours, sends nothing and returns false.
     */
    private boolean askForDuration() {
        if (licenseStatus == 2) {
            DurationDialog dlg = new DurationDialog();
            dlg.showDialog(true);

            int duration = dlg.getHours();
            if (duration > 0) {
                lockNavigation();
                getHolder().sendRequest(new AdminMessage(2, 1, 60 * duration, null), this);
                return true;
            }
        } else if (licenseStatus == 1) {
            MessageDialog.showWarning(
                    Strings.getLocalized("BrowserController.0"),
                    Strings.getLocalized("BrowserController.1"),
                    Strings.getLocalized("general.ok"),
                    getWindow());

            reloadBrowser();
        } else if (licenseStatus == 3) {
            MessageDialog.showWarning(
                    Strings.getLocalized("BrowserController.16"),
                    Strings.getLocalized("BrowserController.17"),
                    Strings.getLocalized("general.ok"),
                    getWindow());

            reloadBrowser();
        } else {
            MessageDialog.showWarning(
                    Strings.getLocalized("BrowserController.15"),
                    Strings.getLocalized("BrowserController.1"),
                    Strings.getLocalized("general.ok"),
                    getWindow());

            reloadBrowser();
        }

        return false;
    }


    /**
     * Return code 0 carries the proxy status; return code 1 acknowledges a start request and
     * releases the navigation lock on the event thread.
     */
    private void handleStatusResponse(TransactionChannel channel, AdminMessage packet) {
        switch (packet.getReturnCode()) {
            case 0:
                handleProxyStatus(packet);
                break;
            case 1:
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        unlockNavigation();
                    }
                });
                break;
            default:
                Logger.warning("Unsupported status response subType=" + packet.getReturnCode());
        }
    }

    private void handleProxyStatus(AdminMessage packet) {
        // A nonzero argument means active.
        setActive(packet.getArgument() != 0);

        // A payload that decodes to -1 means no version; any other value is shown formatted in an
        // info dialog with no owner window.
        int apiVersion = VersionUtils.fromBytes(packet.getPayload());
        if (apiVersion != -1) {
            MessageDialog.showInfo(Strings.getLocalized(titleKey),
                    Strings.getLocalized(messageKey) + " " + VersionUtils.format(apiVersion),
                    Strings.getLocalized("general.ok"),
                    null);
        }
    }

    /**
     * Only code -20 gets a user-facing warning. Every error, handled or not, releases the
     * navigation lock afterwards.
     */
    private void handleStatusError(TransactionChannel channel, int subType, ErrorInfo error) {
        switch (error.code) {
            case -20:
                MessageDialog.showWarning(Strings.getLocalized("BrowserController.6"),
                        Strings.getLocalized("BrowserController.7"),
                        Strings.getLocalized("general.ok"),
                        getWindow());
                break;
            default:
                Logger.warning("Unhandled status error=" + error.code);
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                unlockNavigation();
            }
        });
    }

    private void handleLicenseUpdate(AdminMessage packet) {
        // Only return code 1 updates the license status. Status 2 is accepted silently, and status
        // 3 shows a plain warning rather than a confirmation. The lock is released whatever the
        // return code.
        if (1 == packet.getReturnCode()) {
            updateLicenseStatus(packet.getArgument());
            switch (licenseStatus) {
                case 0:
                    reloadBrowser();
                    break;
                case 1:
                    if (!MessageDialog.confirmWithLabels(
                            Strings.getLocalized("BrowserController.2"),
                            Strings.getLocalized("BrowserController.3"),
                            Strings.getLocalized("general.ok"),
                            Strings.getLocalized("general.demande"),
                            getWindow())) {
                        FileModes.openUrl(Strings.getLocalized("license.url"));
                        reloadBrowser();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    MessageDialog.showWarning(Strings.getLocalized("BrowserController.16"),
                            Strings.getLocalized("BrowserController.17"),
                            Strings.getLocalized("general.ok"),
                            getWindow());

                    reloadBrowser();
                    break;

                default:
                    Logger.warning("Unsupported license status=" + licenseStatus);
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                unlockNavigation();
            }
        });
    }


    /**
     * refreshPanelState runs after every reply, including unrecognised types.
     */
    public void onResponse(TransactionChannel channel, AdminMessage packet) {
        switch (packet.getType()) {
            case 2:
                handleStatusResponse(channel, packet);
                break;
            case 4:
                handleLicenseUpdate(packet);
                break;
            case 22:
                // Stores the raw argument; only the value 1 (MODE_ON) lets the panel switch on.
                proxyStatus = packet.getArgument();
                break;
            default:
                Logger.warning("Unsupported ack type=" + packet.getType());
        }

        refreshPanelState();
    }

    public void onEventResponse(TransactionChannel channel, int type, int subType, ErrorInfo error) {
        switch (type) {
            case 2:
                handleStatusError(channel, subType, error);
                break;
            case 4:
                // Errors for type 4 are dropped without any action.
                break;
            default:
                Logger.warning("Unsupported error type=" + type);
        }
    }

    @Override
    public void lockNavigation() {
        // Locking does not stack. The repeated lockNavigation calls in onStartClicked and
        // sendStartRequest are released by a single unlockNavigation.
        if (!locked) {
            locked = true;
            frame.setEnabled(false);
            frame.showProgress();
        }
    }

    @Override
    public void unlockNavigation() {
        // Mirrors lockNavigation in reverse order and does nothing when not locked, so extra calls
        // from several handlers are harmless.
        if (locked) {
            locked = false;
            frame.hideProgress();
            frame.setEnabled(true);
        }
    }


    /**
     * Asks for a whole number of hours from 1 to 180; getHours returns 0 after cancel.
     */
    private static class DurationDialog extends BaseDialog {
        private JTextField hoursField;
        private int hours;

        @Override
        protected String getOkLabel() {
            return Strings.getLocalized("BrowserController.8");
        }

        @Override
        protected String getTitle() {
            return Strings.getLocalized("BrowserController.9");
        }

        @Override
        protected String getCancelLabel() {
            return Strings.getLocalized("general.cancel");
        }

        @Override
        protected void updateTitle() {
            super.updateTitle();

            dialog.setTitle(Strings.getLocalized("BrowserController.10"));
        }

        @Override
        protected JComponent createContent() {
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
            panel.add(new JLabel(Strings.getLocalized("BrowserController.11"), SwingConstants.LEADING));
            // Pre-filled with 10, two columns wide.
            hoursField = new JTextField("10", 2);
            panel.add(hoursField);
            panel.add(new JLabel(Strings.getLocalized("BrowserController.12"), SwingConstants.TRAILING));
            return panel;
        }


        @Override
        protected void onOpened() {
            super.onOpened();
            // Focusing and selecting the text lets typing replace the default at once.
            hoursField.requestFocus();
            hoursField.selectAll();

        }

        @Override
        protected void onOk() {
            try {
                hours = Integer.parseInt(hoursField.getText());
            } catch (NumberFormatException e) {
                // Unparseable text becomes 181 so that it falls into the same out-of-range
                // warning. Example: "abc" or "0" shows the warning and the dialog stays open.
                hours = 181;
            }

            if (hours <= 0 || hours > 180) {
                MessageDialog.showWarning(Strings.getLocalized("BrowserController.13"),
                        Strings.getLocalized("BrowserController.14"),
                        Strings.getLocalized("general.ok"),
                        getOwner());
            } else {
                close();
            }
        }

        @Override
        protected void onCancel() {
            // Zero tells askForDuration that nothing should be sent.
            hours = 0;

            close();
        }

        public int getHours() {
            return hours;
        }
    }
}
