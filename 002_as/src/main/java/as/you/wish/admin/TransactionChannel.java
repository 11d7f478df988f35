/*
 * Adds request and response matching to EventChannel. sendRequest numbers each outgoing message
 * from a counter starting at 1 and files its handler under that number. A later response or
 * request message with the same sequence removes that handler and calls it once, while messages
 * with no filed handler are logged and dropped.
 */
package as.you.wish.admin;

import as.you.wish.util.Logger;
import as.you.wish.net.conn.Connection;
import as.you.wish.i.b.ErrorInfo;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TransactionChannel extends EventChannel {

  protected AtomicInteger requestCounter = new AtomicInteger(0);
  /**
   * Keyed by sequence number; registerHandler replaces any handler already filed under the same
   * number.
   */
  protected HashMap<Integer, ResponseHandler> handlers = new HashMap<Integer, ResponseHandler>();
  protected ChannelListener listener;

  public interface ChannelListener {
    void onConnect(TransactionChannel channel);
    void onClose(TransactionChannel channel);
    void onReady(TransactionChannel channel);
  }

  public interface ResponseHandler {
    void onResponse(TransactionChannel channel, AdminMessage response);
    void onEventResponse(TransactionChannel channel, int code, int arg,
        ErrorInfo err);
  }

  public TransactionChannel(boolean ssl) {
    super(ssl);
  }

  protected void registerHandler(ResponseHandler handler, int tx) {
    handlers.put(tx, handler);
  }

  public void sendRequest(AdminMessage msg, ResponseHandler handler) {
    // Numbering starts at 1 and wraps to negative values past Integer.MAX_VALUE.
    int sequence = requestCounter.incrementAndGet();
    msg.setSequence(sequence);
    // The handler is filed before the message is queued so that an early reply can find it. With a
    // null handler, any reply is only logged.
    if (null != handler) {
      registerHandler(handler, msg.getSequence());
    }
    sendMessage(msg);
  }

  @Override
  public void onClosed(Connection conn) {
    super.onClosed(conn);
    if (listener != null) {
      // The listener hears of the close through onReady.
      listener.onReady(TransactionChannel.this);
    }
  }

  @Override
  protected void handleResponse(AdminConnection conn, AdminMessage msg) {
    int tx = msg.getSequence();
    ResponseHandler handler = handlers.remove(new Integer(tx));
    if (null == handler) {
      Logger.warning("Did not found handler for transaction " + tx);
      return;
    }
    handler.onResponse(TransactionChannel.this, msg);
  }

  @Override
  protected boolean handleRequest(AdminConnection conn, int tx, int code, int arg,
      ErrorInfo err) {
    ResponseHandler handler = handlers.remove(new Integer(tx));
    if (null == handler) {
      Logger.warning("Did not found handler for transaction " + tx);
    } else {
      handler.onEventResponse(TransactionChannel.this, code, arg, err);
    }
    // Always true, so EventChannel never closes the connection on this path, even when no handler
    // matched.
    return true;
  }

  protected void notifyConnect() {
    if (null != listener) {
      listener.onConnect(TransactionChannel.this);
    }
  }
}
