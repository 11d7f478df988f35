/*
 * Error record sent over the wire as type, subtype, code and message, in that order in both
 * readFrom and writeTo.
 */
package as.you.wish.i.b;

import as.you.wish.net.serial.NetworkObject;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

import java.io.IOException;

public class ErrorInfo implements NetworkObject {
  public int type;
  public int subtype;
  public int code;
  public String message;

  /**
   * Leaves every field at zero or null until readFrom or direct assignment fills it.
   */
  public ErrorInfo() {
  }

  public ErrorInfo(int type, int subtype, int code, String message) {
    super();
    this.type = type;
    this.subtype = subtype;
    this.code = code;
    this.message = message;
  }

  @Override
  public void readFrom(ObjectReader in) throws IOException {
    this.type = in.readInt();
    this.subtype = in.readInt();
    this.code = in.readInt();
    this.message = in.readString();
  }

  @Override
  public void writeTo(ObjectWriter out) throws IOException {
    out.writeInt(this.type);
    out.writeInt(this.subtype);
    out.writeInt(this.code);
    out.writeString(this.message);
  }

  @Override
  public String toString() {
    // Prints code first, unlike the wire order, and a null message shows as null between the
    // quotes.
    return new StringBuilder()
        .append("code=").append(code)
        .append(", type=").append(type)
        .append(", subtype=").append(subtype)
        .append(", message=\"").append(message).append('\"')
        .toString();
  }
}
