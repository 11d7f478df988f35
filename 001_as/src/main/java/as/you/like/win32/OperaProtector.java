/*
 * Applies the program's proxy protection to Opera. The constructor hands the proxy host and port
 * to BrowserBase and checks that the Opera install folder can be found, failing early with
 * OperationException if it cannot. setProtection passes the proxy list and the on/off flag to
 * protect. Any failure is collected into the returned list instead of being thrown.
 */
package as.you.like.win32;

import as.you.like.AdminUtil;
import as.you.like.BrowserBase;
import as.you.wish.AppException;
import as.you.wish.OperationException;
import as.you.wish.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Browser protection for Opera.
 */
public class OperaProtector extends BrowserBase {

    public static File locateOperaDir() {
        File dir = null;

        String op = AdminUtil.findOperaCommand();
        if (op != null) {
            // Drops the first and last characters of the command, then keeps the text before
            // "Opera.exe". A quoted "X:\Op\Opera.exe" becomes the folder X:\Op\. If "Opera.exe" is
            // absent, indexOf gives -1 and substring throws StringIndexOutOfBoundsException, not
            // OperationException.
            op = op.substring(1, op.length() - 1);
            String tail = "Opera.exe";
            dir = new File(op.substring(0, op.indexOf(tail)));
            if (dir.exists()) {
                Logger.info("Found Opera in " + dir);
            } else {
                dir = null;
            }
        }

        if (dir == null) {
            throw new OperationException("Did not found Opera directory");
        }
        return dir;
    }

    public OperaProtector(String proxyHost, int proxyPort) {
        super(proxyHost, proxyPort);
        // The returned folder is discarded; the call only makes construction fail when Opera is
        // not found.
        locateOperaDir();
    }

    @Override
    protected List<Exception> setProtection(boolean enabled) {
        List<Exception> exceptions = new ArrayList<Exception>();

        // Any exception from the proxy lookup or from protect is wrapped, so an empty list means
        // success.
        try {
            protect(ProxySettings.getProxyList(), enabled);
        } catch (Exception e) {
            exceptions.add(new AppException("Error while setting protection on Opera", e));
        }

        return exceptions;
    }

}
