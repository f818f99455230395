package oracle.aurora.util;

/**
 * Visitor applied to each element of a collection by its iterate method.
 */
public interface Iterator {
    /**
     * Its name clashes with java.util.Iterator, so import that one by its full name next to this.
     */
    void eval(Object element);
}
