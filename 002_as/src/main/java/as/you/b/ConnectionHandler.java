package as.you.b;

import as.you.wish.b.MessageDialog;
import as.you.wish.localization.Strings;
import as.you.wish.util.Logger;
import as.you.wish.net.AbstractSocketClient;
import as.you.wish.net.conn.Connection;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.i.b.ErrorInfo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.SelectableChannel;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps handler methods registered by name per event type, and turns any connect error into
 * process exit.
 */
public abstract class ConnectionHandler extends AbstractSocketClient {

  public final static String                      CLOSE_LABEL_KEY   = "general.close";
  public final static String                      CONSOLE_TITLE_KEY = "NGConsole.8";
  public final static String                      CONSOLE_MESSAGE_KEY = "NGConsole.4";
  public final static String                      ERROR_TITLE_KEY   = "NGConsole.3";
  public final static String                      OK_LABEL_KEY      = "general.ok";

  private static class HandlerEntry {
    public int      eventType;
    public Object   target;
    public Method   method;
  }

  private ArrayList<HandlerEntry> handlers = new ArrayList<HandlerEntry>();

  public ConnectionHandler() throws IOException {
  }

  public void registerHandler(Object target, String methodName, int eventType) {
    HandlerEntry e = new HandlerEntry();
    e.eventType = eventType;
    try {
      // getMethod finds only public methods, inherited ones included. The method must take exactly
      // (AdminConnection, AdminMessage, ErrorInfo), otherwise IllegalArgumentException is thrown
      // and nothing is added.
      e.method = target.getClass().getMethod(methodName, AdminConnection.class, AdminMessage.class, ErrorInfo.class);
      e.target = target;
      handlers.add(e);
    }
    catch (NoSuchMethodException e1) {
      throw new IllegalArgumentException("Invalid handler");
    }
  }

  public void unregisterHandler(Object target) {
    Iterator<HandlerEntry> itr = handlers.iterator();
    while (itr.hasNext()) {
      HandlerEntry e = itr.next();
      // Compares by identity, not equals, and removes every entry of that target.
      if (e.target == target) {
        itr.remove();
      }
    }
  }

  public void unregisterHandler(Object target, int eventType) {
    Iterator<HandlerEntry> itr = handlers.iterator();
    while (itr.hasNext()) {
      HandlerEntry e = itr.next();
      if (e.target == target && e.eventType == eventType) {
        itr.remove();
      }
    }
  }

  @Override
  protected void handleData(Connection roxyChannel, Object addr, as.you.wish.net.handler.ConnectionHandler handler) {
    Logger.info("Connection OK, Waiting Server response.");
    // Reading from the channel starts only once the connection is up.
    roxyChannel.requestRead();
  }

  @Override
  protected void handleError(SelectableChannel channel, Object addr, IOException e) {
    Logger.logExceptionWithMessage(e, "Error while connecting addr: " + addr);

    MessageDialog.showError(Strings.getLocalized(ERROR_TITLE_KEY), 
        Strings.getLocalized(CONSOLE_MESSAGE_KEY) + e.getMessage() 
        + Strings.getLocalized("NGConsole.5")
        + Strings.getLocalized(CONSOLE_TITLE_KEY),
        Strings.getLocalized(CLOSE_LABEL_KEY), null);

    // Any connect error is fatal: the process ends with status 1.
    System.exit(1);
  }
}
