/*
 * Login credentials in wire form: readFrom and writeTo move the login bytes, the password bytes
 * and the auth type in that same order, so the two methods must change together.
 */
package as.you.wish.i.b;

import as.you.wish.net.serial.NetworkObject;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

import java.io.IOException;

public class Authentication implements NetworkObject {
  public byte[] login;
  public byte[] passwordBytes;
  /**
   * Printed in the toString header line; this class gives its values no meaning.
   */
  public int authType;

  @Override
  public void readFrom(ObjectReader reader) throws IOException {
    this.login = reader.readBytes();
    this.passwordBytes = reader.readBytes();
    this.authType = reader.readInt();
  }

  @Override
  public void writeTo(ObjectWriter writer) throws IOException {
    writer.writeBytes(this.login);
    writer.writeBytes(this.passwordBytes);
    writer.writeInt(this.authType);
  }

  /**
   * The login bytes are decoded with the platform default charset and the password is masked. A null
   * login throws NullPointerException.
   */
  public String toString() {
    StringBuilder builder = new StringBuilder()
        .append("Authentication(").append(authType).append("): {\n")
        .append("\t- Login: ").append(new String(login)).append("\n")
        .append("\t- Password: ").append("****")
        .append("\n}");
    return builder.toString();
  }
}
