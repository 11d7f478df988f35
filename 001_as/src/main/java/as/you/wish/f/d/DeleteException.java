/*
 * Reports a failed file or directory delete as an OperationException carrying a message.
 */
package as.you.wish.f.d;

import as.you.wish.OperationException;

public class DeleteException extends OperationException {
    public DeleteException(String message) {
        super(message);
    }
}
