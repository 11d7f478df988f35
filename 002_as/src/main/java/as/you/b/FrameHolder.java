package as.you.b;

import javax.swing.JFrame;

/**
 * Класс формы с поддержкой TransactionChannel
 */
public abstract class FrameHolder<W extends JFrame> {
  protected W                 frame;
  protected boolean           locked;
  private DocumentFrameHolder holder;

  protected abstract W createWindow();

  /**
   * The hooks run from this constructor, before subclass field initializers, in this order:
   * beforeCreate, createWindow, onWindowReady, pack.
   */
  public FrameHolder(DocumentFrameHolder holder) {
    this.holder = holder;
    beforeCreate();
    frame = createWindow();
    onWindowReady();
    frame.pack();
  }

  public void beforeCreate() {
  }

  protected void onWindowReady() {
  }

  public W getWindow() {
    return frame;
  }

  public void show() {
      frame.setVisible(true);
  }

  public void hide() {
    frame.setVisible(false);
  }

  /**
   * dispose() fires windowClosed, which DocumentFrameHolder uses to clear its frame.
   */
  public void close() {
    frame.setVisible(false);
    frame.dispose();
  }

  public DocumentFrameHolder getHolder() {
    return holder;
  }

  public abstract void lockNavigation();

  public abstract void unlockNavigation();
}
