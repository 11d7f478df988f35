package as.you.server.admin;

import as.you.c.c.ProductRegistry;
import as.you.app.license.LicenseManager;
import as.you.wish.notification.Notification;
import as.you.wish.notification.NotificationCenter;
import as.you.wish.core.util.VersionUtils;
import as.you.wish.util.Logger;
import as.you.wish.net.DelegatingHandler;
import as.you.wish.net.SelectorLoop;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.net.conn.Connection;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminProtocol;
import as.you.wish.admin.SslFactory;
import as.you.wish.i.b.Authentication;
import as.you.wish.i.b.ErrorInfo;
import as.you.wish.i.b.SerialInfo;
import as.you.wish.young.DateConfig;
import as.you.core.admin.AdminService;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;

/**
 * <i>AdminHandler</i> is the handler used by {@link AdminService} to process
 * messages received by clients past session setup. <o>It only supports commands
 * which provide an appropriate authentication. The message <tt>type</tt> field
 * distinguishes different sets of commands:</o>
 * <pre>
 * STATUSREQ( 2 ) returns or sets the current activation status of the facility
 * GESTALT( 3 )   tries to determine some server details
 * LICENSE( 4 )   updates and or verifies the status of a license
 * </pre>
 * <o>The operation of AdminHandler is largely derived by the special AdminProtocol
 * class, allowing simply to add or to modify special purposes through extension</o>
 */
public class AdminHandler extends AdminProtocol implements NotificationCenter.Listener {

  /** selector which is called on any license status change */
  private static final int LICENSE_STATUS_SELECTOR = 2;
  /** selector which is called on any product status change */
  private static final int CPX_STATUS_SELECTOR = 3;
  /** service which created this handler */
  private AdminService user;
  /** challenge sent to client */
  private int challenge;
  /** number of failed authentication attempts */
  private int failedAttempts;
  /** remember if authentication has been finished */
  private boolean authenticated;
  private AdminConnection connection;

  /**
   * Creates a new <i>AdminHandler</i> associated with a User. The new object is
   * automatically registered as listener to notifications for changes of the
   * license and product status.
   *
   * @param user
   * AdminService which created this instance
   */
  public AdminHandler(final AdminService user) {
    this.user = user;
    authenticated = !AdminSettings.getAuthEnabled();
    Logger.info("Created admin handler for " + user);

    //
    // listen to status changes on the service
    //
    NotificationCenter.getInstance()
      .addObserver(this, LICENSE_STATUS_SELECTOR, "LicenseStatusDidChange", null);
    NotificationCenter.getInstance()
      .addObserver(this, CPX_STATUS_SELECTOR, "CPXoolooStatusDidChange", null);
  }

  protected AdminConnection getConnection() {
    return connection;
  }

  public void onNotification(int sel, Notification notification) {
    if (null != connection) {
      Map<String, Object> payload = null;
      int rpcCode = 0;    // dummy default
      switch (sel) {
        case LICENSE_STATUS_SELECTOR:
          rpcCode = 2;
          payload = new HashMap<String, Object>();
          payload.put("status", LicenseManager.getStatus());
          break;
        case CPX_STATUS_SELECTOR:
          rpcCode = 1;
          payload = new HashMap<String, Object>();
          payload.put("status", ProductRegistry.isConnected());
          break;
        default:
          Logger.warning("Unhandled notification with sel=" + sel + " and " + notification);
          return;
      }
      AdminMessage request = new AdminMessage(253, rpcCode, 0, null);
      try {
        request.setPayload(ObjectWriter.toBytes(payload));
      } catch (IOException e) {
        Logger.logException(e);
      }
      getConnection().enqueue(request);
    }
  }

  @Override
  protected DelegatingHandler createTransport(final SelectorLoop loop, final SocketChannel socketChannel) {
    DelegatingHandler transport;
    if (AdminSettings.getSslEnabled()) {
      if (Logger.isDebugEnabled()) {
        Logger.debug("Create SSL Channel:" + socketChannel);
      }
      transport = SslFactory.createSslTransport(socketChannel, loop, false);
    } else {
      if (Logger.isDebugEnabled()) {
        Logger.debug("Open Connection Channel: " + socketChannel);
      }
      transport = new DelegatingHandler(socketChannel);
    }
    return transport;
  }

  @Override
  protected void onConnected(AdminConnection conn) {
    if (!authenticated) {
      sendChallenge(conn, false);
    } else {
      conn.enqueue(new AdminMessage(1, 1, 0, null));
    }
    connection = conn;
  }

  private void sendChallenge(final AdminConnection conn, final boolean failed) {
    int argument = 0;
    if (failed) {
      // retry flag
      argument |= 1;
    }
    argument |= 0x100;
    challenge = (int) (Math.random() * (double) 0xFFFF) & 0xFFFF;
    argument |= challenge << 16;
    conn.enqueue(new AdminMessage(1, 3, argument, null));
  }

  private void sendAuthFailure(final AdminConnection conn) {
    sendErrorMessage(conn, 0, 1, 2, -1, "Authentification failed");
    closeConnection(conn);
  }

  /**
   * Authenticates a message of type 1 by the credentials serialized in its
   * payload.
   *
   * @param message
   * Message received from a client
   *
   * @return <code>true</code> if message was authenticated the access, else
   * <code>false</code>
   */
  private boolean authenticate(final AdminMessage message) {
    try {
      Authentication auth = (Authentication) ObjectReader.readObject(message.getPayload());
      if (null == auth) {
        // not a proper message, deny access
        return false;
      }
      return UserStore.getInstance().authenticate(auth);
    } catch (IOException e) {
      Logger.logExceptionWithMessage(e, "Authentication serialization error.");
    }
    return false;
  }

  private void replyWithStatus(final AdminConnection conn, final AdminMessage message, final int status) {
    sendReply(conn, message.getSequence(), message.getType(), message.getReturnCode(), status);
  }

  /**
   * Replies a integer value as a regular response of a command.
   * @param conn Connection to client
   * @param sequence sequence number of request
   * @param type request type
   * @param subType request subType
   * @param value reply to send
   */
  protected void sendReply(final AdminConnection conn, final int sequence, final int type, final int subType, final int value) {
    sendReplyWithPayload(conn, sequence, type, subType, value, null);
  }

  protected void sendReplyWithPayload(final AdminConnection conn, final int sequence, final int type, final int subType, final int value, final byte[] payload) {
    assert value >= 0 && value <= 0xFFFF;
    final AdminMessage m = buildMessage(type, payload);
    m.setArgument(subType << 16 | value);
    m.setSequence(sequence);
    conn.enqueue(m);
  }

  /**
   * Creates a new reply message for the given type and initializes the payload
   * @param type
   * type of the request this message replies to
   * @param payload
   * payload for the message
   *
   * @return a <code>AdminMessage</code>
   */
  protected AdminMessage buildMessage(final int type, final byte[] payload) {
    return new AdminMessage(255, type, 0, payload);
  }

  protected void sendSerialized(final AdminConnection conn, final int sequence, final ErrorInfo obj) {
    try {
      // build a new message carrying the serialized error info
      AdminMessage reply = new AdminMessage(254, obj.type, obj.subtype, ObjectWriter.toBytes(obj));
      reply.setSequence(sequence);
      conn.enqueue(reply);
    } catch (IOException e) {
      Logger.logException(e);
      closeSafely((Connection) conn);
    }
  }

  protected void sendErrorMessage(final AdminConnection conn, final int sequence, final int type, final int subType, final int code, final String message) {
    sendSerialized(conn, sequence, new ErrorInfo(type, subType, code, message));
  }

  @Override
  protected void handleMessage(final AdminConnection conn, final AdminMessage message) throws Exception {
    try {
      if (authenticated) {
        switch (message.getType()) {
          case 253: // notification
            handleNotification(conn, message);
            break;
          case 2: // status request
            handleStatusRequest(conn, message);
            break;
          case 3: // gestalt
            handleGestalt(conn, message);
            break;
          case 5:
            handleUnsupported(conn, message);
            break;
          case 4: // license
            handleLicense(conn, message);
            break;
          default:
            Logger.warning("Unhandled message subtype " + message.getReturnCode() + " of " + message);
            break;
        }
      } else {
        if (message.getType() != 1) {
          // challenge based authentication failing
          sendChallenge(conn, false);
        } else {
          // try to authenticate
          if (authenticate(message)) {
            // authenticated
            authenticated = true;
            conn.enqueue(new AdminMessage(1, 1, 0, null));
          } else {
            failedAttempts++;
            if (failedAttempts > 2) {
              sendAuthFailure(conn);
            } else {
              sendChallenge(conn, true);
            }
          }
        }
      }
    } catch (BackingStoreException e) {
      replyWithException(conn, message, e, "Error while handling" + message);
    }
    finishRequest(conn);
  }

  /**
   * Finish regular command processing. While the protocol state is 1 the
   * connection gets engaged.
   *
   * @param caller
   * connection which sent the request
   */
  protected void finishRequest(final AdminConnection caller) {
    if (1 == getState()) {
      caller.requestRead();
    }
  }

  protected void handleNotification(final AdminConnection conn, final AdminMessage message) throws BackingStoreException {
    switch (message.getReturnCode()) {
      case 4:
        // quit, close the connection
        closeSafely((Connection) conn);
        break;
      default:
        Logger.warning("Unhandled notification " + message);
        break;
    }
  }

  /**
   * Handles a status request message. Depending on subType it returns the status
   * or set if according subtype.
   *
   * @param conn
   * client connection
   * @param message
   * message send by the client
   */
  protected void handleStatusRequest(final AdminConnection conn, final AdminMessage message) {
    switch (message.getReturnCode()) {
      case 0:
        sendStatus(conn, message);
        break;
      case 1:
        final boolean newStatus = message.getArgument() != 0;
        if (newStatus != ProductRegistry.isConnected()) {
          ProductRegistry.setConnected(newStatus);
        }
        replyWithStatus(conn, message, ProductRegistry.isConnected() ? 1 : 0);
        break;
      default:
        Logger.warning("Unsupported status request subtype=" + message.getReturnCode());
    }
  }

  /*
   * sends products state as reply message
   */
  private void sendStatus(final AdminConnection conn, final AdminMessage message) {
    final int status = ProductRegistry.isConnected() ? 1 : 0;
    // attach the products version if there is one
    final int productVersion = ProductRegistry.getVersion();
    byte[] payload;
    if (VersionUtils.needsUpdate(productVersion)) {
      payload = VersionUtils.toBytes(productVersion);
      VersionUtils.storeVersion(productVersion);
    } else {
      payload = null;
    }
    sendReplyWithPayload(conn, message.getSequence(), message.getType(), message.getReturnCode(), status, payload);
  }

  /**
   * Query some internal variables
   *
   * @param key
   * key of value to query
   *
   * @return the value, or -1 if the key is unsupported
   */
  protected int queryGestalt(final int key) {
    switch (key) {
      case -1:
        return ProductRegistry.getVersion();
      default:
        Logger.warning("Unhandled gestalt subtype " + key);
        break;
    }
    return -1;
  }

  /**
   * Replies with gestalt for the remote host.
   *
   * @param conn
   * connection to client
   * @param message
   * message received from client carrying the gestalt key as subtype
   */
  private void handleGestalt(final AdminConnection conn, final AdminMessage message) {
    final int gValue = queryGestalt(message.getReturnCode());
    if (-1 != gValue) {
      sendReply(conn, message.getSequence(), 3, message.getReturnCode(), gValue);
    } else {
      sendErrorMessage(conn, message.getSequence(), 3, message.getReturnCode(), 1, "unsupported gestalt");
    }
  }

  /**
   * Handles a license message. Depending on subType it checks the license,
   * returns its status or updates it.
   *
   * @param conn
   * client connection
   * @param message
   * message send by the client
   *
   * @throws IOException
   * if a payload cannot be read or written
   */
  protected void handleLicense(final AdminConnection conn, final AdminMessage message) throws IOException {
    DateConfig manager = DateConfig.getInstance();
    switch (message.getReturnCode()) {
      case 0:
        handleLicenseCheck(conn, message, manager);
        break;
      case 1:
        sendReply(conn, message.getSequence(), 4, 1, LicenseManager.getStatus());
        break;
      case 2:
        handleLicenseUpdate(conn, message, manager);
        break;
      default:
        Logger.warning("Unsupported license message subType=" + message.getReturnCode());
        break;
    }
  }

  private void handleLicenseUpdate(final AdminConnection conn, final AdminMessage message, DateConfig manager) throws IOException {
    SerialInfo info = (SerialInfo) ObjectReader.readObject(message.getPayload());
    if (null != info) {
      int newStatus = 0;
      SerialInfo reply = new SerialInfo();
      reply.serial = info.serial;
      reply.client = info.client;
      reply.expiration = new Date();
      if (null != manager) {
        reply.license = ProductRegistry.getProductId() + "-" + manager.getIdentifier();
      }
      final int result = LicenseManager.activateLicense(reply);
      switch (result) {
        case 0:
          newStatus = 0;
          reply.expiration = null;
          break;
        case 1:
          newStatus = 1;
          break;
        case 2:
          newStatus = 2;
          break;
        case 3:
          newStatus = 3;
          reply.expiration = null;
          break;
        default:
          Logger.warning("Unsupported license update result=" + result);
          break;
      }
      sendReplyWithPayload(conn, message.getSequence(), 4, 2, newStatus, ObjectWriter.toBytes(reply));
    } else {
      sendErrorMessage(conn, message.getSequence(), 4, 2, -1, "Info MUST not be null");
    }
  }

  private void handleLicenseCheck(final AdminConnection conn, final AdminMessage message, DateConfig manager) throws IOException {
    int newStatus;
    SerialInfo info = new SerialInfo();
    info.expiration = new Date();
    info.serial = LicenseManager.getLicense();
    info.client = LicenseManager.getClient();
    if (null != manager) {
      info.license = ProductRegistry.getProductId() + "-" + manager.getIdentifier();
    }
    final int result = LicenseManager.checkLicense(info);
    switch (result) {
      case 0:
        newStatus = 0;
        info.expiration = null;
        break;
      case 1:
        newStatus = 1;
        break;
      case 2:
        newStatus = 2;
        break;
      case 3:
        newStatus = 3;
        info.expiration = null;
        break;
      default:
        newStatus = 0;
        Logger.warning("Unsupported license check result=" + result);
        break;
    }
    sendReplyWithPayload(conn, message.getSequence(), 4, 0, newStatus, ObjectWriter.toBytes(info));
    // store a changed status, except for result 3
    if (newStatus != 3 && newStatus != LicenseManager.getStatus()) {
      LicenseManager.setStatus(newStatus);
    }
  }

  protected void handleUnsupported(final AdminConnection conn, final AdminMessage message) {
    throw new UnsupportedOperationException();
  }

  protected void replyWithText(final AdminConnection conn, final AdminMessage message, final int status, final String text) {
    sendErrorMessage(conn, message.getSequence(), message.getType(), message.getReturnCode(), status, text);
  }

  protected void replyWithException(final AdminConnection conn, final AdminMessage message, final Throwable exception, final String text) {
    Logger.logException(exception);
    replyWithText(conn, message, -1, text + ", because " + exception);
  }
}
