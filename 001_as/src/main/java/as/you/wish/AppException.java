/*
 * A RuntimeException whose toString follows the chain of causes. Equality and hash code depend
 * only on the message. As a result, AppException("x") and OperationException("x") are equal both
 * ways, whatever their causes.
 */
package as.you.wish;

/**
 * Subclass of Runtime exception for proper display.
 * Implements equals, hashcode and toString.
 */
public class AppException extends RuntimeException {
    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    // Needed to display chained exception messages
    private String describe(Throwable e) {
        Throwable cause = e.getCause();
        // Recurses through each cause until one is null. AppException("A", new IOException("B"))
        // prints "as.you.wish.AppException: A, because java.io.IOException: B".
        return e.getClass().getName() + ": " + e.getLocalizedMessage() +
                (cause != null && cause != e ? ", because " + describe(cause) : "");
    }

    @Override
    public String toString() {
        return describe(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppException)) return false;

        final AppException appException = (AppException) o;

        // A null-safe message comparison: two null messages count as equal.
        if (getMessage() != null ? !getMessage().equals(appException.getMessage()) : appException.getMessage() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (getMessage() != null ? getMessage().hashCode() : 0);
    }
}
