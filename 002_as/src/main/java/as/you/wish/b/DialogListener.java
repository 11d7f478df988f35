/*
 * Declares three no-argument callbacks, onReset, onAccept and onDismiss, for listeners to
 * implement.
 */
package as.you.wish.b;

public interface DialogListener{

    void onReset();
    void onAccept();
    void onDismiss();
}
