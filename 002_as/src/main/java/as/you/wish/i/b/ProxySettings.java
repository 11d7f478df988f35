/*
 * Proxy settings in wire form. Both methods use the order host, username, port, password, so port
 * sits between the two credentials rather than after host, and readFrom and writeTo must keep that
 * order.
 */
package as.you.wish.i.b;

import as.you.wish.net.serial.NetworkObject;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

import java.io.IOException;

public class ProxySettings implements NetworkObject {
  public String host;
  public String username;
  public int port;
  public String password;

  @Override
  public void readFrom(ObjectReader reader) throws IOException {
    this.host = reader.readString();
    this.username = reader.readString();
    this.port = reader.readInt();
    this.password = reader.readString();
  }

  @Override
  public void writeTo(ObjectWriter writer) throws IOException {
    writer.writeString(this.host);
    writer.writeString(this.username);
    writer.writeInt(this.port);
    writer.writeString(this.password);
  }
}
