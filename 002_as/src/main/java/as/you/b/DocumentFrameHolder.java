package as.you.b;

import as.you.b.c.CommandLine;
import as.you.app.console.browser.BrowserController;
import as.you.b.c.e.LoginWindow;
import as.you.b.c.e.PasswordChecker;
import as.you.wish.b.MessageDialog;
import as.you.wish.localization.Strings;
import as.you.wish.util.Logger;
import as.you.wish.net.serial.ObjectWriter;
import as.you.wish.net.conn.Connection;
import as.you.wish.admin.AdminConnection;
import as.you.wish.admin.AdminMessage;
import as.you.wish.admin.AdminMessage2;
import as.you.wish.admin.TransactionChannel;
import as.you.wish.i.b.Authentication;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * Класс окна для консоли
 */
public abstract class DocumentFrameHolder extends TransactionChannel {
  private FrameHolder<? extends JFrame>          frameHolder;
  /**
   * Becomes true with the first message from the service; the timeout dialog tells the two cases apart.
   */
  protected boolean                              connectionEstablished;

  public DocumentFrameHolder(boolean admin) {
    super(admin);
  }

  /**
   * The frame is created once and reused by later calls. When command-line arguments are set, it
   * runs the password check and sync instead of showing the frame.
   */
  public void open() {
    if (frameHolder == null) {
      frameHolder = createFrame();
      // DISPOSE_ON_CLOSE makes windowClosed fire, and that is what clears frameHolder. With
      // hide-on-close the holder would stay set and open() would never rebuild the frame.
      frameHolder.getWindow().setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frameHolder.getWindow().addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          onWindowClosed();
        }

        @Override
        public void windowOpened(WindowEvent e) {
          onFrameOpened();
        }
      });
    }
    if (CommandLine.argsSet) {
      PasswordChecker passwordChecker = PasswordChecker.getInstance();
      // An already verified checker, or parent mode, forces authenticate(). Otherwise only the status
      // is refreshed.
      if (passwordChecker.isVerified() || CommandLine.parentMode) {
        passwordChecker.authenticate();
      }
      else {
        passwordChecker.refreshStatus();
      }
      // Without a successful verification nothing is shown and no sync is attempted.
      if (!passwordChecker.isVerified()) {
        return;
      }
      DocumentFrameHolder holder = frameHolder.getHolder();
      BrowserController browserController = (BrowserController) createFrame();
      if (!browserController.startSync(holder)) {
        // After a failed sync logEnabled is set, which also stops handleMessage from shutting down
        // at the eighth message.
        CommandLine.logEnabled = true;
        if (passwordChecker.isVerified()) {
          if (!CommandLine.parentMode) {
            passwordChecker.reset();
          }
        }
        MessageDialog.showError(Strings.getLocalized("NGProfileFeature.12"), Strings
            .getLocalized("NGProfileFeature.13"), Strings.getLocalized("general.ok"), null);
        if (CommandLine.parentMode) {
          browserController.refreshLicenseStatus();
        }
        else {
          frameHolder.close();
        }
      }
      // Runs after both success and failure, so navigation is always unlocked and the controller
      // closed.
      browserController.unlockNavigation();
      browserController.close();
    }
    else {
      frameHolder.show();
    }
  }

  protected abstract FrameHolder<? extends JFrame> createFrame();

  /**
   * Called when the frame's window is first shown.
   */
  protected void onFrameOpened() {
  }

    public boolean isFrameOpen() {
    return frameHolder != null;
  }

  public JFrame getFrame() {
    return frameHolder != null ? frameHolder.getWindow() : null;
  }

  /**
   * Закрывает окно с консолью
   */
  public void closeFrame() {
    if (frameHolder != null) {
      frameHolder.close();
    }
  }

  public void setListener(ChannelListener listener) {
    this.listener = listener;
  }

  /**
   * The null guard makes this run once per frame. shutdown() and the listener call happen only
   * while a frame is held.
   */
  protected void onWindowClosed() {
    if (frameHolder != null) {
      flush();
      frameHolder = null;
      if (listener != null) {
        listener.onClose(this);
      }
    }
  }

  /**
   * Only drops the reference: the window is neither hidden nor disposed, and no shutdown or
   * listener call is made. The next open() builds a new frame.
   */
  public void resetFrame() {
    if (frameHolder != null) {
      frameHolder = null;
    }
  }

  @Override
  public void onTimeout(Connection connection) {
    super.onTimeout(connection);
    // The message depends on whether the connection was ever established. The dialog is parented
    // to the frame when one exists.
    if (!connectionEstablished) {
      MessageDialog.showError(Strings.getLocalized("NGDocument.0"), Strings.getLocalized("NGDocument.1"),
          Strings.getLocalized("general.ok"), frameHolder != null ? frameHolder.getWindow() : null);
    }
    else {
      MessageDialog.showError(Strings.getLocalized("NGDocument.2"), Strings.getLocalized("NGDocument.3"),
          Strings.getLocalized("general.ok"), frameHolder != null ? frameHolder.getWindow() : null);
    }
  }

  @Override
  protected void handleStatus(AdminConnection channel, AdminMessage m) {
    Logger.warning(Strings.getLocalized("NGDocument.4"));
    open();
  }

  @Override
  protected void handleLicense(AdminConnection channel, AdminMessage m) {
    MessageDialog.showError(Strings.getLocalized("NGDocument.5"), Strings
        .getLocalized("NGDocument.6"), Strings.getLocalized("general.ok"), null);
  }

  @Override
  protected void handleCategory(AdminConnection channel, AdminMessage m) {
    // Bit 0 of the flags adds an error dialog, but the login prompt is shown either way.
    if ((m.getArgument() & 1) != 0) {
      MessageDialog.showError(Strings.getLocalized("NGDocument.7"), Strings
          .getLocalized("NGDocument.8"), Strings.getLocalized("general.ok"), null);
    }

    LoginWindow prompt = new LoginWindow();
    prompt.showDialog(true);
    if (prompt.isSubmitted()) {
      closeConnection(channel);
    }
    else {
      Authentication auth = new Authentication();
      auth.login = prompt.getLoginBytes();
      auth.passwordBytes = prompt.getPasswordBytes();

      try {
        sendMessage(new AdminMessage2(1, 0, 0, ObjectWriter.toBytes(auth)));
      }
      catch (IOException e) {
        Logger.logException(e);
        closeConnection(channel);
      }
    }
  }

  private int messageCount = 0;

  @Override
  public void handleMessage(AdminConnection channel, AdminMessage m) throws Exception {
    connectionEstablished = true;
    super.handleMessage(channel, m);
    // The post-increment compares the old value, so this matches only on the eighth message (count
    // 7) and never again.
    if (messageCount++ == 7 && CommandLine.argsSet && !CommandLine.logEnabled) {
      flush();
    }
  }
}
