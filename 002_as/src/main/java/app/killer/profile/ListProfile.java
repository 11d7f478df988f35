/*
 * Holds an enabled flag with a blacklist and a whitelist of strings. Both serialize in the fixed
 * order flag, blacklist, whitelist, which readFrom and writeTo must share.
 */
package app.killer.profile;

import as.you.wish.net.serial.NetworkObject;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

import java.io.IOException;
import java.util.List;

/**
 * 黑名单白名单共用
 */
public class ListProfile implements NetworkObject {
    /**
     *  黑名单、白名单启用
     */
    public boolean enabled;
    public List<String> blacklist;
    public List<String> whitelist;

    public void readFrom(ObjectReader in) throws IOException {
        enabled = in.readBoolean();
        // These casts are unchecked, so a list holding non-String elements fails only later, when
        // an element is used as a String.
        blacklist = (List<String>) in.readList();
        whitelist = (List<String>) in.readList();
    }

    public void writeTo(ObjectWriter out) throws IOException {
        out.writeBoolean(enabled);
        out.writeList(blacklist);
        out.writeList(whitelist);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces a multi-line text with \r\n breaks and tab-indented labels.
        sb.append("ListObject information:\r\n");
        sb.append("\tenable:    ").append(enabled).append("\r\n");
        sb.append("\tblacklist: ").append(blacklist).append("\r\n");
        sb.append("\twhitelist: ").append(whitelist);
        return sb.toString();
    }
}
