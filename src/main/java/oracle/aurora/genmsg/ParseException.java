package oracle.aurora.genmsg;

/**
 * A source file GenMsgParser cannot read to its end.
 */
public class ParseException extends Exception {
	/**
	 * msg already names the file and, for scan errors, the line.
	 */
	public ParseException(String msg) {
		super(msg);
	}
}
