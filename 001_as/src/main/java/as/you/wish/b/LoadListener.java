/*
 * A callback interface with three hooks: start, stop and refresh.
 */
package as.you.wish.b;

public interface LoadListener {
    void onStart();
    void onStop();
    void onRefresh();
}
