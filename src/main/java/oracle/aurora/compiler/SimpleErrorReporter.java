/*
 * Writes each diagnostic as one line of source identification, one-based line number, optional
 * column and message. It can follow that line with the source line and a caret under the column,
 * and it counts errors and warnings by level. The identification is resolved for each report, and
 * setSource supplies the fallback used when a position has none.
 */
package oracle.aurora.compiler;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Reports error messages to the specified writer.
 *
 */

public class SimpleErrorReporter implements ErrorReporter {
    PrintWriter out;
    String identification;

    /**
     * When true and a source line exists, the column is shown by a caret under the echoed line
     * rather than by a ".column" suffix.
     */
    boolean useLocator = true;

    int warningCount = 0;
    int errorCount = 0;

    public SimpleErrorReporter(Writer out) {
        if (out instanceof PrintWriter)
            this.out = (PrintWriter) out;
        else
            this.out = new PrintWriter(out);
    }

    public SimpleErrorReporter(Writer out, boolean useLocator) {
        this(out);
        this.useLocator = useLocator;
    }

    /**
     * Return the identification of the source that is associated
     * with a position.
     */

    private String identificationOf(ErrorPosition position) {
        // Tries the position's source path, then the position's own identification, then the
        // fallback from setSource, and returns null if none is set.
        String identification = null;

        if (position != null && position.getSource() != null)
            identification = position.getSource().getPath();

        if (position != null && identification == null)
            identification = position.getIdentification();

        if (identification == null)
            identification = this.identification;

        return identification;
    }

    /**
     * Emits a carat pointing to position indicated by a column number.
     */

    void emitCarat(ErrorPosition position) {
        String lineString = position.getLineString();
        int column = position.getColumn();

        if (lineString != null && column > 0) {
            int offset = column - 1;
            out.println(lineString);
            // An offset past the end of the line is clamped, so the caret sits just after the last
            // character.
            if (offset >= lineString.length())
                offset = lineString.length();
            StringBuffer marker = new StringBuffer();
            for (int j = 0; j < offset; j += 1) {
                char c = lineString.charAt(j);
                // Tabs are kept so the caret lines up with the echoed line however tabs expand;
                // for example, column 3 of "\tab" gives tab, space, caret.
                marker.append(c == '\t' ? '\t' : ' ');
            }
            marker.append('^');
            out.println(marker.toString());
        }
    }

    public void report(ErrorPosition position, int level, String message)
     throws TooManyErrorsException {
        if (position == null) position = ErrorPosition.none();
        String identification = identificationOf(position);
        // Stored lines are zero-based: 4 prints as 5, and -1 gives 0, which drops the line number.
        int line = position.getLine() + 1;
        String lineString = position.getLineString();
        int column = position.getColumn();
        boolean haveFile = identification != null;
        boolean haveLine = line > 0;
        boolean haveColumn = column > 0;
        boolean haveLocator = lineString != null && useLocator;
        boolean haveMessage = message != null && message.length() > 0;
        String fileNameString = haveFile ? identification + ":" : "";
        String lineNumberString = haveLine ? Integer.toString(line) : "";
        String colNumberString = haveColumn && !haveLocator ? "." + column : "";
        String colon = (haveLine || (haveColumn && !haveLocator)) ? ":" : "";
        String space = haveMessage && !Character.isWhitespace(message.charAt(0)) ? " " : "";
        String messageString = haveMessage ? message : "";

        out.println(fileNameString
            + lineNumberString + colNumberString + colon + space + messageString);

        if (haveLocator && useLocator)
            emitCarat(position);

        /*
         * Increment the warning and error counts
         */

        if (level == ErrorLevel)
            errorCount += 1;
        else if (level == WarnLevel)
            warningCount += 1;
    }

    public void setSource(String s) {
        // A null source is recorded as "<no source>", so reports still get an identification.
        identification = s == null ? "<no source>" : s;
    }

    public void close() {
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getWarningCount() {
        return warningCount;
    }
}
