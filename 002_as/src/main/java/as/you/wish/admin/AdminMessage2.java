/*
 * Admin message type whose describeMessage turns the type, return code and argument into a short
 * readable label. It handles types 21, 22, 26, 27 and 28 itself and hands every other type to
 * AdminProtocol.describeMessage. toString wraps that label with the printable payload and the
 * sequence number.
 */
package as.you.wish.admin;

import as.you.wish.f.f.ServerClock;

public class AdminMessage2 extends AdminMessage {

  public AdminMessage2(int type, int result, int argument, byte[] data) {
    super(type, result, argument, data);
  }

  public AdminMessage2(byte[] data, int offset, int length) {
    super(data, offset, length);
  }  

  /**
   * Types 22 and 26 build their labels from the return code and argument. The other handled types
   * get fixed words, and unhandled types take whatever the fallback returns.
   */
  public static String describeMessage(AdminMessage2 message) {

    String desc = null;

    int type = message.getType();
    int code = message.getReturnCode();
    int arg = message.getArgument();

    switch (type) {
      case 21:
        desc = "PROFILES";
        break;
      case 22:
        desc = describeProxy(code, arg);
        break;
      case 26:
        desc = describeConnect(code);
        break;
      case 27:
        desc = "APP_KILL";
        break;
      case 28:
        desc = "DOWNLOAD_BLOCK";
        break;
      default:
        desc = as.you.wish.admin.AdminProtocol.describeMessage(message);
    }

    return desc;
  }

  /**
   * Code 1 yields HTTP_CONNECT/CONNECT_TEST, and any other code is appended as a number, so 4
   * gives HTTP_CONNECT/4.
   */
  private static String describeConnect(int code) {
    String desc = "HTTP_CONNECT/";

    switch (code) {
      case 1:
        desc += "CONNECT_TEST";
        break;
      default:
        desc += String.valueOf(code);
    }
    
    return desc;
  }

  /**
   * Builds PROXY/<code name>/<arg>. Codes 0 and 2 both print GET_STATUS, and any other code prints
   * as a number, so code 1 with argument 7 gives PROXY/SET/7 and code 5 with argument 0 gives
   * PROXY/5/0.
   */
  private static String describeProxy(int code, int arg) {
    String desc = "PROXY/";
    
    switch (code) {
      case 0:
        desc += "GET_STATUS";
        break;
      case 1:
        desc += "SET";
        break;
      case 2:
        desc += "GET_STATUS";
        break;
      default:
        desc += code;
    }

    desc += "/";

    switch(arg) {
      default:
        desc += arg;
        break;
    }

    return desc;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    // A null payload prints as null without calling ServerClock.toPrintable, and tx shows the
    // message sequence number.
    buffer
        .append("NGHomeAdminMessage")
        .append(" { ")
            .append(describeMessage(this))
            .append(", data=")
            .append(getPayload() == null ? null : ServerClock.toPrintable(getPayload()))
            .append(", tx=")
            .append(getSequence())
            .append(" } ");
    return buffer.toString();
  }
}
