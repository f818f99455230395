package oracle.aurora.util;

/**
 * A forward cursor over a collection. get() is valid after next()
 * has returned true; getIndex() counts the elements returned so far,
 * starting at 0.
 */
public interface Cursor {
    boolean next();
    Object get();
    void reset();
    int getIndex();
}
