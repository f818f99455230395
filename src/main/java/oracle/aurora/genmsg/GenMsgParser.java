package oracle.aurora.genmsg;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Reads a Java source and collects the messages of its calls
 * x.m("text", args...) and x.k("key", "text", args...). A text must be
 * a string literal or a sum of string literals ("a" + "b"); a call
 * whose key or text is anything else is skipped. Texts are kept in
 * source form (escapes as written).
 */
public class GenMsgParser {
	/**
	 * What the parse found: message key -> text.
	 */
	static class Context {
		private TreeMap map = new TreeMap();

		Map getMap() {
			return map;
		}
	}

	Context ctx = new Context();

	private String fileName;
	private Vector tokens = new Vector();  // String tokens; literals keep their quotes

	private static final String STRING = "\"";

	public static GenMsgParser run(String fileName, Reader in) throws ParseException {
		GenMsgParser p = new GenMsgParser();
		p.fileName = fileName;
		try {
			p.scan(in);
		} catch (IOException ex) {
			throw new ParseException(fileName + ": " + ex);
		}
		p.parse();
		return p;
	}

	/**
	 * Splits the source into names, string literals and single
	 * characters, dropping white space, comments and char literals.
	 */
	private void scan(Reader in) throws IOException, ParseException {
		StringBuffer src = new StringBuffer();
		char[] buf = new char[4096];
		for (int n; (n = in.read(buf)) != -1; )
			src.append(buf, 0, n);
		int line = 1;
		int i = 0;
		int len = src.length();
		while (i < len) {
			char c = src.charAt(i);
			int start = i;
			// Only '\n' counts as a line break, for the line numbers in the messages.
			if (c == '\n') {
				line++;
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '/' && i + 1 < len && src.charAt(i + 1) == '/') {
				while (i < len && src.charAt(i) != '\n')
					i++;
			} else if (c == '/' && i + 1 < len && src.charAt(i + 1) == '*') {
				int end = src.indexOf("*/", i + 2);
				if (end < 0)
					throw new ParseException(fileName + ":" + line + ": comment not closed");
				for (; i < end + 2; i++)
					if (src.charAt(i) == '\n')
						line++;
			} else if (c == '"' || c == '\'') {
				for (i++; i < len && src.charAt(i) != c; i++) {
					// A backslash skips the next character, so \" does not close the literal; a
					// line break before the close is an error.
					if (src.charAt(i) == '\\')
						i++;
					else if (src.charAt(i) == '\n')
						break;
				}
				if (i >= len || src.charAt(i) != c)
					throw new ParseException(fileName + ":" + line + ": literal not closed");
				i++;
				// Char literals are dropped, so a '(' or '"' in one makes no token.
				if (c == '"')
					tokens.addElement(src.substring(start, i));
			} else if (Character.isJavaIdentifierStart(c)) {
				while (i < len && Character.isJavaIdentifierPart(src.charAt(i)))
					i++;
				tokens.addElement(src.substring(start, i));
			} else {
				// Every other character is its own token, so "+=" gives "+" then "=".
				tokens.addElement(String.valueOf(c));
				i++;
			}
		}
	}

	private String token(int i) {
		// Past the end gives "", which matches no test, so look-ahead needs no bounds check.
		return (i < tokens.size()) ? (String) tokens.elementAt(i) : "";
	}

	private void parse() {
		for (int i = 1; i + 1 < tokens.size(); i++) {
			String name = token(i);
			if (!token(i - 1).equals(".") || !token(i + 1).equals("(")
			    || !(name.equals("m") || name.equals("k")))
				continue;
			int[] pos = { i + 2 };
			Value key = argument(pos);
			if (key == null || !key.isLiteral())
				continue;
			if (name.equals("m")) {
				// For m the key is also the text.
				ctx.map.put(key.getLiteral(), key.getLiteral());
			} else if (token(pos[0]).equals(",")) {
				pos[0]++;
				Value text = argument(pos);
				if (text != null && text.isLiteral())
					ctx.map.put(key.getLiteral(), text.getLiteral());
			}
		}
	}

	/**
	 * Folds the argument starting at pos[0] up to the ',' or ')' that
	 * ends it; pos[0] is left at that token. Gives null for anything
	 * but a sum of literals and names.
	 */
	private Value argument(int[] pos) {
		Value v = operand(token(pos[0]));
		int i = pos[0] + 1;
		while (token(i).equals("+")) {
			v = Value.plus(v, operand(token(i + 1)));
			i += 2;
		}
		// Any token left before the ',' or ')' at depth 0 makes the argument null; brackets are
		// counted, so in m("a" + f(x, y), z) the scan stops at the comma before z.
		int depth = 0;
		for (; i < tokens.size(); i++) {
			String t = token(i);
			if (depth == 0 && (t.equals(",") || t.equals(")")))
				break;
			if (t.equals("(") || t.equals("[") || t.equals("{"))
				depth++;
			else if (t.equals(")") || t.equals("]") || t.equals("}"))
				depth--;
			v = null;
		}
		pos[0] = i;
		return v;
	}

	private Value operand(String t) {
		if (t.startsWith(STRING))
			return Value.mkStringLiteral(t.substring(1, t.length() - 1));
		if (t.length() > 0 && Character.isJavaIdentifierStart(t.charAt(0)))
			return Value.mkName(t);
		return null;
	}
}
