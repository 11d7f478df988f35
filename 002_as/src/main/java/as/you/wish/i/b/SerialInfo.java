/*
 * License details in wire form, read and written as serial, client, license, then expiration date,
 * which is not the order the fields are declared in.
 */
package as.you.wish.i.b;

import as.you.wish.net.serial.NetworkObject;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

import java.io.IOException;
import java.util.Date;

public class SerialInfo implements NetworkObject {
  public Date expiration;
  public String client;
  public String serial;
  public String license;

  @Override
  public void readFrom(ObjectReader reader) throws IOException {
    serial = reader.readString();
    client = reader.readString();
    license = reader.readString();
    expiration = reader.readDate();
  }

  @Override
  public void writeTo(ObjectWriter writer) throws IOException {
    writer.writeString(serial);
    writer.writeString(client);
    writer.writeString(license);
    writer.writeDate(expiration);
  }

  /**
   * Shows client, serial and expiration but not license. The expiration prints through
   * Date.toString, or as null, and the closing brace follows it with no newline.
   */
  public String toString() {
    StringBuilder builder = new StringBuilder()
        .append("SerialInfo: {\n").append("\t- Client: ").append(client)
        .append("\n").append("\t- Serial: ").append(serial).append("\n")
        .append("\t- Expiration : ").append(expiration).append("}");
    return builder.toString();
  }
}
