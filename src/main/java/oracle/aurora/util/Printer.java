package oracle.aurora.util;

import java.io.PrintWriter;

/**
 * Prints one element of a collection.
 */
public interface Printer {
    void printOn(PrintWriter out, Object element);
}
