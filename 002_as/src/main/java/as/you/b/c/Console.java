package as.you.b.c;

import as.you.app.gui.firstrun.FirstRunDialog;
import as.you.app.console.browser.InfoDialog;
import as.you.like.AdminUtil;
import as.you.like.FileModes;
import as.you.wish.b.BaseDialog;
import as.you.wish.b.DialogListener;
import as.you.wish.b.MessageDialog;
import as.you.wish.localization.Strings;
import as.you.wish.util.Environment;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;
import as.you.wish.f.d.CopyException;
import as.you.wish.f.d.FileCopier;
import as.you.wish.net.handler.ConnectionHandler;
import as.you.wish.admin.TransactionChannel;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.Locale;

import javax.naming.directory.InvalidAttributesException;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Connection manager for the local console session. startConsole keeps the single instance in
 * instance.
 */
public class Console extends as.you.b.ConnectionHandler implements TransactionChannel.ChannelListener, DialogListener {
    private static int consoleId;
    private ImageIcon dialogIcon;
    private ImageIcon icon;

    private static ConsoleApplication application;
    private static Console instance;

    public static boolean hasNetworkFeature = true;
    public static boolean hasBlockDownloadFeature = true;
    public static boolean hasExtraFeature = true;
    public static boolean hasDisplayFeature = true;

    public Console(int cnId, ImageIcon cnIcon) throws IOException {
        // consoleId is static, so every new Console replaces the id returned by getConsoleId.
        Console.consoleId = cnId;
        icon = cnIcon;
    }

    public static Console getInstance() {
        return instance;
    }

    public void onClose(TransactionChannel transactionChannel) {
        Logger.debug("The connection was closed. Exiting.");
        System.exit(0);
    }

    /**
     * Like onClose, this ends the process with status 0.
     */
    public void onReady(TransactionChannel transactionChannel) {
        Logger.debug("The console was disconnected. Exiting.");
        System.exit(0);
    }

    public void onConnect(TransactionChannel transactionChannel) {

    }

    @Override
    protected ConnectionHandler newHandler(SocketChannel channel, Object o) {
        // Only the first connection gets a session handler; later ones get null. application is
        // static and is not cleared here.
        if (application == null) {
            ConnectionHandler sessionHandler = application = new ConsoleApplication();
            application.setListener(this);
            return sessionHandler;
        }

        return null;
    }

    @Override
    protected void handleError(SelectableChannel selectableChannel, Object o, IOException e) {
        Logger.logExceptionWithMessage(e, "Error while connecting address: " + o);

        // A connection error shows a dialog and then ends the process with status 1.
        MessageDialog.showError(
                Strings.getLocalized("NGConsole.3"),
                Strings.getLocalized("NGConsole.4") + e.getMessage() + Strings.getLocalized("NGConsole.5") + Strings.getLocalized("NGConsole.8"),
                Strings.getLocalized("general.close"), null
        );

        System.exit(1);
    }

    public void onDismiss() {
        JFrame frame = application != null ? application.getFrame() : null;
        new InfoDialog(frame, consoleId, dialogIcon, icon).setVisible(true);
    }

    public void onReset() {
        // Needs application, which is set by the first connection.
        application.showConsole();
    }

    public void onAccept() {
        // Closes the frame if there is one, then exits with status 0 in either case.
        if (application != null) {
            application.closeFrame();
        }
        System.exit(0);
    }

    public void closeWindow() {
        if (application != null) {
            application.closeFrame();
        }
    }

    public void testFilter() {
        FileModes.openUrl(Strings.getLocalized("FamilyConsole.test.url"));
    }

    public static int getConsoleId() {
        return consoleId;
    }


    public static void launch(String[] args, int cnId, Locale locale, ImageIcon icon) {
        AdminUtil.setComponent(AdminUtil.Component.Console);

        try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
            // keep the default look and feel
        }

        CommandLine.parseArgs(args);

        // --us-version anywhere in the arguments forces English, replacing the given locale.
        for (String arg : args) {
            if (arg.equals("--us-version")) {
                locale = Locale.ENGLISH;
            }
        }

        // Without a locale, Windows reads a stored language value whose default is "1036". That
        // value picks French; anything else picks English. Other systems use the home locale.
        if (locale == null) {
            switch (NativeLoader.getOSType()) {
                case Win32:
                    if (Environment.getPreferences().node("com/ralmelix/livemark").get("language", "1036").equals("1036")) {
                        Locale.setDefault(Locale.FRENCH);
                    } else {
                        Locale.setDefault(Locale.ENGLISH);
                    }
                    break;
                default:
                    Locale.setDefault(AdminUtil.getLocale());
            }

        } else {
            Locale.setDefault(locale);

        }

        // The default locale is set before the bundle loads so the bundle matches it. The dialog
        // titles below are then read from that bundle.
        Strings.load("com.ralmelix.family.messages");

        // update the values of standard dialog messages
        MessageDialog.TITLE_ERROR = Strings.getLocalized("MessageDialog.error");
        MessageDialog.TITLE_WARNING = Strings.getLocalized("MessageDialog.warn");
        MessageDialog.TITLE_INFO = Strings.getLocalized("MessageDialog.info");

        // The console starts only when the first-run check passes or debug is on. All four
        // features are enabled first, before ConsoleWindow reads them.
        if (FirstRunDialog.runFirstRunCheck() || Environment.isDebugEnabled()) {
            setFeatures(true, true, true, true);
            startConsole(cnId, icon);
        }
    }

    protected static void startConsole(int cnId, ImageIcon imageIcon) {
        try {
            instance = new Console(cnId, imageIcon);
            // Menus and the Mac handler get the instance before init and connect.
            ConsoleMenus.setConsole(instance);
            FileModes.setMacHandler(instance);
            instance.start2();
            // Connects to the local service over loopback. On failure a dialog is shown and the
            // IOException is rethrown unchecked.
            instance.connect("127.0.0.1", 25680);

        } catch (IOException e) {
            Logger.logException(e);
            MessageDialog.showError(
                    Strings.getLocalized("NGConsole.3"),
                    Strings.getLocalized("NGConsole.6") + e.getMessage() + Strings.getLocalized("NGConsole.7"),
                    Strings.getLocalized("general.ok"), null
            );

            throw new RuntimeException(e);

        }
    }

    public static void startWithConfig(String[] args, int strId, byte[] conf) {
        AdminUtil.setComponent(AdminUtil.Component.Console);

        try {
            UIManager.setLookAndFeel("com.sun.java.swingx.plaf.window.WindowsLookAndFeel");
        } catch (Exception e) {
            // keep the default look and feel
        }

        // This path always uses French.
        Locale.setDefault(Locale.FRENCH);

        try {
            // Writes conf to config.cfg in the working directory, then connects using the instance
            // from startConsole, which must have run first.
            FileCopier.copyByAttribute(3L, null, new File(".", "config.cfg"), conf);
            instance.connect("127.0.0.1", 25680);

            // Skipped when the copy or the connect throws; those errors are only logged.
            BaseDialog.launch(args, strId);
        } catch (InvalidAttributesException e1) {
            Logger.logExceptionWithMessage(e1, "Invalid Attribute sent to copy function");
        } catch (CopyException e) {
            Logger.logExceptionWithMessage(e, "Cannot write config.cfg");
        } catch (IOException e) {
            Logger.logExceptionWithMessage(e, "Cannot connect console to service");
        }
    }

    /**
     * Argument order is network, block download, extra, display.
     */
    public static void setFeatures(boolean nF, boolean bF, boolean xF, boolean dF) {
        Console.hasNetworkFeature = nF;
        Console.hasBlockDownloadFeature = bF;
        Console.hasExtraFeature = xF;
        Console.hasDisplayFeature = dF;
    }
}
