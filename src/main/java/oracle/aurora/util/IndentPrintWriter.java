/*
 * Puts the pushed prefixes in lazily. Every character goes through write(int), and a flag records
 * whether the last character ended a line, so the prefixes are written just before the first
 * character of each new line. For example, with "  " and "> " pushed, printing "a\nb" gives "  >
 * a" and "  > b". The array and string writes feed write(int) one character at a time.
 */
package oracle.aurora.util;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * A PrintWriter that starts every line with the prefixes pushed on it
 * (outermost first) until they are popped.
 */
public class IndentPrintWriter extends PrintWriter {
    private Vector prefixes = new Vector();
    /**
     * True before the first character and after each '\n'. A prefix pushed or popped before that
     * character already applies to its line.
     */
    private boolean atLineStart = true;

    public IndentPrintWriter(PrintWriter out) {
        super((Writer)out);
    }

    public IndentPrintWriter(OutputStream out) {
        super(out);
    }

    /**
     * Pushes a prefix for the lines that follow.
     */
    public void prePush(String prefix) {
        prefixes.addElement(prefix);
    }

    public void pop() {
        if (!prefixes.isEmpty())
            prefixes.removeElementAt(prefixes.size() - 1);
    }

    public void write(int c) {
        startLine();
        super.write(c);
        atLineStart = (c == '\n');
    }

    public void write(char[] buf, int off, int len) {
        for (int i = off; i < off + len; i++)
            write(buf[i]);
    }

    public void write(String s, int off, int len) {
        for (int i = off; i < off + len; i++)
            write(s.charAt(i));
    }

    public void println() {
        write('\n');
        flush();
    }

    private void startLine() {
        if (!atLineStart)
            return;
        atLineStart = false;
        // This goes through PrintWriter's string write rather than this class's per-character
        // path, so the prefix text itself does not change atLineStart.
        for (int i = 0; i < prefixes.size(); i++)
            super.write((String)prefixes.elementAt(i), 0, ((String)prefixes.elementAt(i)).length());
    }
}
