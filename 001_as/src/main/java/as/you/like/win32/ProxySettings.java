package as.you.like.win32;

import as.you.like.AdminUtil;
import as.you.wish.common.util.NativeLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The per-user proxy settings of Windows (Internet Settings of the logged-in user). On other
 * systems only the address is kept.
 */
public class ProxySettings {

    private static final String INTERNET_SETTINGS = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    /** The proxy address last set. */
    public static String proxyHost;
    public static int proxyPort;

    /**
     * Sets the user's proxy to host:port and turns it on; a null host turns it off.
     */
    public static void setProxy(String host, int port) {
        proxyHost = host;
        proxyPort = port;
        if (NativeLoader.getOSType() == NativeLoader.OSType.Win32) {
            if (host != null) {
                WindowsRegistry.setStringValue(WindowsRegistry.HIVE_CURRENT_USER, INTERNET_SETTINGS, "ProxyServer", host + ":" + port);
            }
            WindowsRegistry.setIntegerValue(WindowsRegistry.HIVE_CURRENT_USER, INTERNET_SETTINGS, "ProxyEnable", host != null ? 1 : 0);
        }
    }

    /**
     * The login of the user of the current session, or null when nobody is logged in.
     */
    public static String getCurrentUser() {
        return AdminUtil.getCurrentUser();
    }

    /**
     * The proxies ("host:port") the user's settings hold when the proxy is on; empty otherwise.
     */
    public static List<String> getProxyList() {
        List<String> proxies = new ArrayList<String>();
        if (NativeLoader.getOSType() == NativeLoader.OSType.Win32
                && WindowsRegistry.getIntegerValue(WindowsRegistry.HIVE_CURRENT_USER, INTERNET_SETTINGS, "ProxyEnable") == 1) {
            String servers = WindowsRegistry.getStringValue(WindowsRegistry.HIVE_CURRENT_USER, INTERNET_SETTINGS, "ProxyServer");
            if (servers != null) {
                proxies.addAll(Arrays.asList(servers.split(";")));
            }
        }
        return proxies;
    }
}
