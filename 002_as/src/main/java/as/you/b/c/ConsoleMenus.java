package as.you.b.c;

import as.you.like.AdminUtil;
import as.you.like.FileModes;
import as.you.wish.AppException;
import as.you.wish.b.Icons;
import as.you.wish.b.MessageDialog;
import as.you.wish.localization.Strings;
import as.you.wish.util.Logger;
import as.you.wish.common.util.NativeLoader;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Menu state is static. setConsole must run before getMenuBar or getAdvancedAction, or only the
 * minimal items are built.
 */
public class ConsoleMenus {
    private static Console console;
    private static final String QUIT_LABEL_KEY = "menu.item.quit";
    private static final String UNINSTALL_LABEL_KEY = "menu.item.uninstall";

    /**
     * Starts the uninstaller from the home path: Uninstaller.app through open on macOS, uninst.exe
     * through cmd.exe elsewhere. The process is started and not waited for.
     */
    private static AbstractAction uninstallAction =
            new AbstractAction(Strings.getLocalized(UNINSTALL_LABEL_KEY)) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        String uninstallerName = NativeLoader.getOSType() == NativeLoader.OSType.MacOS
                                ? "Uninstaller.app"
                                : "uninst.exe";
                        File file = new File(AdminUtil.getHomePath(), uninstallerName);
                        // A missing file ends in the error dialog, the same as a failed launch.
                        if (!file.exists()) {
                            throw new AppException(file.getAbsolutePath() + " does not exist");
                        }

                        try {
                            String[] cmd;
                            if (NativeLoader.getOSType() == NativeLoader.OSType.MacOS) {
                                cmd = new String[]{"/usr/bin/open", file.getAbsolutePath()};
                            } else {
                                cmd = new String[]{"cmd.exe", "/C", file.getAbsolutePath()};
                            }

                            Runtime.getRuntime().exec(cmd);

                        } catch (IOException ex) {
                            throw new AppException("Error while running " + file.getAbsolutePath(), ex);
                        }

                    } catch (Exception ex) {
                        showError(ex);
                    }
                }
            };

    private static JSeparator createSeparator() {
        JSeparator jSeparator = new JSeparator();
        jSeparator.setForeground(Color.lightGray);
        return jSeparator;
    }

    public static JMenuBar getMenuBar() {
        // With no console the bar still has uninstall, quit and help, but not the advanced and
        // filter-test items.
        if (console == null) {
            Logger.warning("Menu not initialized. Send minimal items");
        }

        return buildMenuBar(console);
    }

    public static void setupFrame(JFrame frame) {
        // Only macOS frames get the menu bar. On Windows only the icon is set, and other systems
        // are only logged.
        switch (NativeLoader.getOSType()) {
            case MacOS:
                frame.setJMenuBar(ConsoleMenus.getMenuBar());
                break;

            case Win32:
                ImageIcon icon = Icons.getIcon("appicone");
                if (null != icon) {
                    frame.setIconImage(icon.getImage());
                }
                break;

            default:
                Logger.warning("Unsupported OS type=" + NativeLoader.getOSType());
        }
    }


    public static void setConsole(Console nConsole) {
        console = nConsole;
    }

    public static void showHelp() {
        String helpFile = Strings.getLocalized("help.filename");
        // Looks for a localized help file on the class path first and falls back to the online
        // help URL.
        URL url = ConsoleMenus.class.getResource("/" + helpFile);
        Logger.trace("Resource for \"" + helpFile + "\" is " + url);

        if (url != null) {
            FileModes.openUrl(url.toExternalForm());
        } else {
            FileModes.openUrl(Strings.getLocalized("help.online.url"));
        }
    }

    public static Action getAdvancedAction() {
        AbstractAction action;

        // Without a console the action has no name and does nothing.
        if (console == null) {
            Logger.warning("Menu not initialized. Send minimal items");
            action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                }
            };
        } else {
            action = new AbstractAction(Strings.getLocalized("menu.item.advanced.short")) {
                public void actionPerformed(ActionEvent e) {
                    console.onReset();
                }
            };
        }

        return action;
    }

    private static JMenuBar buildMenuBar(final Console console) {
        JMenuBar jmb = new JMenuBar();
        JMenuItem jmi;

        JMenu jm = new JMenu(Strings.getLocalized("menu.tools.windows"));
        // The menu title is different on macOS.
        if (NativeLoader.getOSType() == NativeLoader.OSType.MacOS) {
            jm.setText(Strings.getLocalized("menu.tools.macos"));
        }

        if (console != null) {
            jmi = new JMenuItem(new AbstractAction(Strings.getLocalized("menu.item.advanced")) {
                public void actionPerformed(ActionEvent e) {
                    console.onReset();
                }
            });
            jmi.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            jm.add(jmi);

            jm.add(createSeparator());

            jmi = new JMenuItem(new AbstractAction(Strings.getLocalized("menu.item.filter-test")) {
                public void actionPerformed(ActionEvent e) {
                    console.testFilter();
                }
            });
            jmi.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            jm.add(jmi);
        }

        jm.add(createSeparator());
        jmi = new JMenuItem(uninstallAction);
        jmi.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        jm.add(jmi);
        // Quit is added only outside macOS. With a console it closes through onAccept; otherwise
        // it exits with status 0.
        if (NativeLoader.getOSType() != NativeLoader.OSType.MacOS) {
            jmi = new JMenuItem(new AbstractAction(Strings.getLocalized(QUIT_LABEL_KEY)) {
                public void actionPerformed(ActionEvent e) {
                    if (console != null) {
                        console.onAccept();
                    } else {
                        System.exit(0);
                    }
                }
            });
            jmi.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            jmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, FileModes.getConnectionLimit()));
            jm.add(createSeparator());
            jm.add(jmi);
        }
        jmb.add(jm);

        jm = new JMenu(Strings.getLocalized("menu.help"));
        jmi = new JMenuItem(new AbstractAction(Strings.getLocalized("menu.item.help")) {
            public void actionPerformed(ActionEvent e) {
                showHelp();
            }
        });
        jmi.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        jm.add(jmi);

        // About is added only outside macOS and opens the info dialog through console.onDismiss.
        if (NativeLoader.OSType.MacOS != NativeLoader.getOSType()) {
            jm.add(createSeparator());

            jmi = new JMenuItem(new AbstractAction(Strings.getLocalized("menu.item.about")) {
                public void actionPerformed(ActionEvent e) {
                    console.onDismiss();
                }
            });
            jmi.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            jm.add(jmi);
        }

        jmb.add(jm);

        return jmb;
    }

    /**
     * Static helper, so the dialog has no parent window.
     */
    private static void showError(Exception ex) {
        Logger.logExceptionWithMessage(ex, "Unexpected error");

        MessageDialog.showError(
                "Unexpected error", ex.toString(),
                Strings.getLocalized("general.ok"), null
        );
    }
}
