package oracle.aurora.compiler;

import java.io.PrintWriter;

/** The state behind Db: the trace writer, indentation, memory reading and timer.
  */
class DbData {
    /**
     * Autoflush is on, so each println reaches System.out at once.
     */
    PrintWriter writer = new PrintWriter(System.out, true);
    int indentation = 0;
    long inUse = 0;
    DbTimer timer = new DbTimer();
    boolean traceOn = false;

    /** Write the current indentation. */
    void indent() {
	// Two spaces per level; a zero or negative level writes nothing.
	for (int i = 0; i < indentation; i += 1) {
	    writer.write("  ");
	}
    }
}
