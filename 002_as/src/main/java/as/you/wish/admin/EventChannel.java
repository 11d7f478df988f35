/*
 * Abstract client side of the admin protocol that keeps one AdminConnection, routes each incoming
 * message by type to the event, request or response path, and posts server events to its own
 * NotificationCenter. onConnected stores the connection with a five-second timeout that the first
 * received message clears, and onClosed drops it again. sendMessage and flush act on the stored
 * connection, so they apply only between those two callbacks.
 */
package as.you.wish.admin;

import as.you.wish.notification.NotificationCenter;
import as.you.wish.util.Logger;
import as.you.wish.net.DelegatingHandler;
import as.you.wish.net.SelectorLoop;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.conn.Connection;
import as.you.wish.i.b.ErrorInfo;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Map;

public abstract class EventChannel extends AdminProtocol {

  public static final String EVENT_STATUS_CHANGED = "CPXoolooStatusDidChange";
  public static final String EVENT_LICENSE_CHANGED = "CPXoolooLicenseDidChange";
  public static final String EVENT_CATEGORIES_CHANGED = "CPXoolooCategoriesDidChange";

  /**
   * Set at construction; createTransport reads it for each new socket to choose an SSL transport
   * or a plain DelegatingHandler.
   */
  protected boolean secure;

  /**
   * Null before onConnected and after onClosed; sendMessage would then throw NullPointerException.
   */
  private AdminConnection connection;

  private NotificationCenter listeners = new NotificationCenter();

  public EventChannel(boolean ssl) {
    this.secure = ssl;
  }

  @Override
  protected DelegatingHandler createTransport(SelectorLoop loop,
      SocketChannel channel) {
    if (secure) {
      return SslFactory.createSslTransport(channel, loop, true);
    } else {
      return new DelegatingHandler(channel);
    }
  }

  @Override
  protected void onConnected(AdminConnection conn) {
    // This timeout lasts only until the first message arrives, because handleMessage resets it to
    // zero.
    conn.setTimeout(5 * 1000);
    this.connection = conn;
  }

  public NotificationCenter getListeners() {
    return this.listeners;
  }

  @Override
  public void onClosed(Connection conn) {
    super.onClosed(conn);
    this.connection = null;
  }

  @Override
  public void handleMessage(AdminConnection conn, AdminMessage msg) throws Exception {
    if (conn.getTimeout() > 0) {
      conn.setTimeout(0);
    }
    int type = msg.getType();

    switch (type) {
      case MessageTypes.TYPE_REQUEST:
        dispatchEvent(conn, msg);
        break;
      case MessageTypes.TYPE_EVENT:
        handleEvent(conn, msg);
        break;
      case MessageTypes.TYPE_REQUEST_ALT:
        handleRequest(conn, msg);
        break;
      case MessageTypes.TYPE_CLOSE:
        unwrapResponse(conn, msg);
        break;
      default:
        Logger.warning("Invalid message type: " + msg.getType());
    }
    // Runs after every type, unknown ones included, so the connection keeps reading. If a handler
    // throws, this is skipped and the exception leaves handleMessage.
    conn.requestRead();
  }

  protected abstract void handleStatus(AdminConnection conn, AdminMessage msg);

  protected abstract void handleLicense(AdminConnection conn, AdminMessage msg);

  protected abstract void handleCategory(AdminConnection conn,
      AdminMessage msg);

  /**
   * Return codes 1, 2 and 3 go to the status, license and category handlers, and any other code is
   * dropped without logging.
   */
  protected void dispatchEvent(AdminConnection conn, AdminMessage msg) {
    switch (msg.getReturnCode()) {
      case 1:
        handleStatus(conn, msg);
        break;
      case 2:
        handleLicense(conn, msg);
        break;
      case 3:
        handleCategory(conn, msg);
        break;
    }
  }

  /**
   * Return codes outside 1 to 3 return without posting; 4 closes the connection. If the payload
   * fails to decode, the notification is still posted with null parameters.
   */
  protected void handleEvent(AdminConnection conn, AdminMessage msg) {
    String evt = null;
    Map<String, ?> param = null;

    switch (msg.getReturnCode()) {
      case 1:
        evt = EVENT_STATUS_CHANGED;
        break;
      case 2:
        evt = EVENT_LICENSE_CHANGED;
        break;
      case 3:
        evt = EVENT_CATEGORIES_CHANGED;
        break;

      case 4:
        closeConnection(conn);
        return;

      default:
        return;
    }

    try {
      // Only IOException is caught here. A payload that decodes to something other than a Map
      // throws ClassCastException to the caller.
      param = (Map<String, ?>) ObjectReader.readObject(msg.getPayload());
    } catch (IOException e) {
      Logger.logException(e);
    }

    getListeners().postNotification(evt, this, param);
  }

  protected abstract boolean handleRequest(AdminConnection conn, int tx,
      int code, int arg, ErrorInfo err);

  /**
   * A payload that fails to decode leaves err null, and the abstract handler is still called. A
   * false result from it closes the connection.
   */
  private void handleRequest(AdminConnection conn, AdminMessage msg) {
    ErrorInfo err = null;
    try {
      err = (ErrorInfo)ObjectReader.readObject(msg.getPayload());
    } catch (IOException e) {
      Logger.logException(e);
    }

    if (!handleRequest(conn, msg.getSequence(), msg.getReturnCode(),
        msg.getArgument(), err)) {
      closeConnection(conn);
    }
  }

  protected abstract void handleResponse(AdminConnection conn, AdminMessage msg);

  // the incoming argument carries flags in its high 16 bits and the argument in its low 16 bits
  private void unwrapResponse(AdminConnection conn, AdminMessage msg) {
    int code = msg.getReturnCode();
    // The shift is signed, so a set top bit gives negative flags. For argument 0x00030007, flags
    // is 3 and arg is 7.
    int flags = (msg.getArgument() & 0xFFFF0000) >> 16;
    int arg = msg.getArgument() & 0x0000FFFF;

    // The received return code goes into the first constructor slot and the flags into the second.
    // The sequence is copied so handleResponse can match the transaction.
    AdminMessage req = new AdminMessage(code, flags, arg, msg.getPayload());
    req.setSequence(msg.getSequence());

    handleResponse(conn, req);
  }

  /**
   * Closes the stored connection rather than sending anything.
   */
  public void flush() {
    super.closeConnection(connection);
  }

  protected void sendMessage(AdminMessage msg) {
    connection.enqueue(msg);
  }
}
