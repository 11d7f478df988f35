package as.you.wish.f.d;

public class CopyException extends Exception {

    /**
    * Creates a new instance of
    * <code>CopyException</code> without detail message.
    */
    public CopyException() {
    }

    /**
    * Constructs an instance of
    * <code>CopyException</code> with the specified detail message.
    * @param msg the detail message.
    */
    public CopyException(String msg) {
        super(msg);
    }

    /**
     * The message comes from the cause's toString.
     */
    public CopyException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Keeps both the message and the cause.
     */
    public CopyException(String message, Throwable cause) {
        super(message, cause);
    }
}
