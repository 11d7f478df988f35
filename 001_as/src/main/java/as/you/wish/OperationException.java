/*
 * An AppException subtype that also carries the Traceable marker. Both constructors pass straight
 * to AppException, so equality still depends on the message only.
 */
package as.you.wish;

/**
 * Exception thrown when an operation fails.
 */
public class OperationException extends AppException implements Traceable {
    public OperationException(String message) {
        super(message);
    }

    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }

}
