package as.you.wish;

/**
 * Marker interface.
 */
public interface Traceable {
}
