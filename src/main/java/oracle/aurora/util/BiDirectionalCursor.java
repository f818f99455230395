package oracle.aurora.util;

/**
 * A cursor that can also step backwards.
 */
public interface BiDirectionalCursor extends Cursor {
    boolean previous();
}
