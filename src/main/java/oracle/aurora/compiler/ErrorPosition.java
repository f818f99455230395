package oracle.aurora.compiler;

/** The position of a diagnostic: the source, the line (0-based, -1 for none),
  * the column (1-based, 0 for none) and the text of the line for the caret display.
  * @see ErrorReporter
  */
public class ErrorPosition {
    ExternalEntity source;
    String identification;
    int line;
    int column;
    String lineString;

    /**
     * No argument is checked, so line and column may hold any value, including the none values.
     */
    public ErrorPosition(ExternalEntity source, String identification,
			 int line, int column, String lineString) {
	this.source = source;
	this.identification = identification;
	this.line = line;
	this.column = column;
	this.lineString = lineString;
    }

    /** A position that names nothing. */
    public static ErrorPosition none() {
	// Line -1 and column 0 are the values the class comment reserves for no line and no column.
	return new ErrorPosition(null, null, -1, 0, null);
    }

    public ExternalEntity getSource() {
	return source;
    }

    public String getIdentification() {
	return identification;
    }

    public int getLine() {
	return line;
    }

    public int getColumn() {
	return column;
    }

    public String getLineString() {
	return lineString;
    }
}
