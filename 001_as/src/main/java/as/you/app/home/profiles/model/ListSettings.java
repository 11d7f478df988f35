/*
 * Carries the list filtering switch with its blacklist and whitelist as a network object. readFrom
 * and writeTo use the same field order: enabled, then blacklist, then whitelist; changing one
 * without the other breaks the wire format.
 */
package as.you.app.home.profiles.model;

import as.you.wish.h.b.NetworkObject;
import as.you.wish.h.b.ObjectReader;
import as.you.wish.h.b.ObjectWriter;

import java.io.IOException;
import java.util.List;

public class ListSettings implements NetworkObject {
	public boolean enabled;
	public List<String> blacklist;
	public List<String> whitelist;

	@SuppressWarnings("unchecked")
	public void readFrom(ObjectReader oin) throws IOException {
		this.enabled = oin.readBoolean();
		this.blacklist = (List<String>) oin.readList();
		this.whitelist = (List<String>) oin.readList();
	}

	public void writeTo(ObjectWriter out) throws IOException {
		out.writeBoolean(this.enabled);
		out.writeList(this.blacklist);
		out.writeList(this.whitelist);
	}

	/**
	 * Multi-line dump with CRLF line ends; the lists print through their own toString.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ListObject information:\r\n");
		sb.append("\tenable:    ").append(this.enabled).append("\r\n");
		sb.append("\tblacklist: ").append(this.blacklist).append("\r\n");
		sb.append("\twhitelist: ").append(this.whitelist);

		return sb.toString();
	}
}
