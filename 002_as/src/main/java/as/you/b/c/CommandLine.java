package as.you.b.c;

import as.you.wish.b.BaseDialog;
import as.you.wish.util.Logger;

public class CommandLine {

    /*
     *  Parses the single command-line flag that selects the start mode.
     */

    private static final String PARENT_FLAG = "--parent";
    private static final String ADO_FLAG = "--ado";
    private static final String CHILD_FLAG = "--enfant";
    private static final String XOOLOO_FLAG = "--xooloo";
    private static final String SECRET_FLAG = "--secret";
    private static final String SECURE_FLAG = "--secure";

    public static boolean argsSet = false;

    public static boolean logEnabled = false;
    public static boolean parentMode = false;
    public static boolean adoMode = false;
    public static boolean childMode = false;
    public static boolean xoolooMode = false;
    public static boolean secretMode = false;
    public static boolean secureMode = false;

    /**
     * Only a single argument is examined; no arguments or several change nothing. Flags match
     * ignoring case, and an unknown flag is only logged.
     */
    public static void parseArgs(String[] args) {

        if (args.length == 1) {
            if (args[0].equalsIgnoreCase(PARENT_FLAG)) {
                parentMode = true;
            } else if (args[0].equalsIgnoreCase(ADO_FLAG)) {
                adoMode = true;
            } else if (args[0].equalsIgnoreCase(CHILD_FLAG)) {
                childMode = true;
            } else if (args[0].equalsIgnoreCase(XOOLOO_FLAG)) {
                xoolooMode = true;
            } else if (args[0].equalsIgnoreCase(SECRET_FLAG)) {
                secretMode = true;
            } else if (args[0].equalsIgnoreCase(SECURE_FLAG)) {
                secureMode = true;
            } else {
                Logger.warning("Warning: Ignoring unsupported argument: " + args[0]);
            }
            // Only parent, ado, child and secure modes count as service mode. Those set argsSet
            // and turn off dialogs through BaseDialog. The other two flags set their field only.
            if (isServiceMode()) {
                argsSet = true;
                BaseDialog.preventClose = true;
            }
        }
    }

    public static boolean isServiceMode() {
        return parentMode || adoMode || childMode || secureMode;
    }

}
