/*
 * Splits one input line into command arguments in the manner of a small shell. tokens reads a line
 * and walks it with a StringTokenizer that returns single spaces as tokens. parse rewrites each
 * token, handling # comments, double-quoted text, backslash escapes and continuation, and &
 * references to the args array, while parseQuotedString collects quoted text. An unterminated
 * quote or a trailing backslash reads more lines from the same reader after printing a "> "
 * prompt. A &> token records a redirect file, which fileRedirected reports for the last line read.
 */
package oracle.aurora.server.tools.shell;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class CommandLineParser {

  private static String SPACE = " ";
  private static String QUOTE = "\"";
  private static char QUOTE_CHAR = '"';
  private static String BACK_SLASH = "\\";
  private static char PARAM_CHAR = '&';
  private static String ESCAPED_PARAM = "&&";
  private static String REDIRECT_PARAM = "&>";
  private static String ALL_PARAMS = "&*";
  private static String ESCAPED_NEW_LINE = "\\n";
  private static String NEW_LINE = "\n";
  private static String LITERAL_QUOTE = "\\\"";
  private static char COMMENT_CHAR = '#';
  private static String NEWLINE_PROMPT = "> ";

  private StringTokenizer parser;
  private BufferedReader  input;
  private PrintStream     output;
  private Vector          tokens;
  private String[]        args;
  private String          fileRedirect = null;

  public CommandLineParser (BufferedReader in, PrintStream out) {
    this(in, out, new String[0]);
  }

  public CommandLineParser (BufferedReader in, PrintStream out, String[] args) {
    input = in;
    output = out;
    this.args = args == null? new String[0] : args;
  }

  public String fileRedirected () { return fileRedirect; }

  /**
   * A space token is replaced by whatever follows, so runs of spaces collapse. A lone space is
   * returned only at the end of the line, and tokens then drops it.
   */
  private String parse (String token) throws IOException {
    if (token.equals(SPACE)) {
      try { return parse(parser.nextToken(SPACE)); }
      catch (NoSuchElementException e) { return token; }
    } else if (token.charAt(0) == COMMENT_CHAR) {
      /* skip the rest of the line */
      try {
        while (parser.hasMoreTokens()) parser.nextToken(SPACE);
      } catch (NoSuchElementException e) { }
      return SPACE;
    } else if (token.charAt(0) == QUOTE_CHAR) {
      token = token.substring(1); /* get rid of leading quote char */
      // A quoted word with no inner space closes within this token, e.g. "ab\"c" becomes ab"c;
      // otherwise parseQuotedString reads on to the closing quote.
      if (token.endsWith(QUOTE) && !token.endsWith(LITERAL_QUOTE)) {
        return token.substring(0, token.length() - 1).replace(LITERAL_QUOTE, QUOTE);
      }
      try { return token.replace(LITERAL_QUOTE, QUOTE) + parseQuotedString(); } 
      catch (NoSuchElementException e) {
        print(NEWLINE_PROMPT); 
        parser = new StringTokenizer(input.readLine(), QUOTE, true); 
        return token + NEW_LINE + parseQuotedString(); 
      }
    } else if (token.equals(LITERAL_QUOTE)) { return QUOTE; 
    } else if (token.equals(ESCAPED_NEW_LINE)) { return NEW_LINE;
    } else if (token.equals(BACK_SLASH)) { /* line continuation */
      if (parser.hasMoreTokens()) return SPACE;
      /* else backslash is end of line */
      token = token.substring(0, token.length() - 1);
      print(NEWLINE_PROMPT); 
      parser = new StringTokenizer(input.readLine(), SPACE, true); 
      try { return token = parse(parser.nextToken(SPACE)); }
      catch (NoSuchElementException e) { return token; }
    } else if (token.charAt(0) == PARAM_CHAR) {
      try {
        if (token.startsWith(ESCAPED_PARAM))
          return token.substring(1);
        else if (token.startsWith(REDIRECT_PARAM)) {
          // The file name may follow &> directly or as the next word, as in &> out.txt. The word
          // after the name becomes this token's value.
          fileRedirect = token.substring(2);
          if (fileRedirect.length() == 0) fileRedirect = parse(parser.nextToken(SPACE));
          return parse(parser.nextToken(SPACE)); }
        else if (token.equals(ALL_PARAMS)) {
          // add all arguments after the first to the command line token vector
          for (int i = 1; i < args.length; i++) {
            // Arguments from index 1 on are appended straight to the vector, and &* itself yields
            // the following word, so args[0] is never included.
            tokens.addElement(args[i]);
          }
          return parse(parser.nextToken(SPACE));
        } else
          try {
            // &N yields args[N]. An N outside the array drops the reference, and a non-numeric one
            // such as &x falls through and is kept literally.
            int paramNum = Integer.parseInt(token.substring(1));
            return args[paramNum];
          } catch (NumberFormatException nfe) {}
          catch (ArrayIndexOutOfBoundsException e) { return parse(parser.nextToken(SPACE)); }
      } catch (NoSuchElementException e) {return SPACE;}
    }
    return token;
  }

  private void parseLine() throws IOException {
    String line = input.readLine();
    // End of input surfaces as EOFException, so a caller can stop reading lines.
    if (line == null) throw new EOFException();
    parser = new StringTokenizer(line, SPACE, true);
    while (parser.hasMoreTokens()) {
        tokens.addElement(parse(parser.nextToken(SPACE)));
    }
  }

  private String parseQuotedString() throws IOException {
    String token;
    // Switching the delimiter to a quote returns everything up to the closing quote, spaces
    // included. A missing quote continues the text on the next line after a newline.
    try { token = parser.nextToken(QUOTE); } 
    catch (NoSuchElementException e) { 
      print(NEWLINE_PROMPT); 
      parser = new StringTokenizer(input.readLine(), QUOTE, true); 
      return NEW_LINE + parseQuotedString(); 
    }
    if (token.equals(QUOTE)) { return ""; }
    try { parser.nextToken(); } 
    catch (NoSuchElementException e) { 
      print(NEWLINE_PROMPT); 
      parser = new StringTokenizer(input.readLine(), QUOTE, true); 
      return token + NEW_LINE + parseQuotedString();
    }
    if (token.equals(ESCAPED_NEW_LINE)) { return NEW_LINE;
    } else if (token.endsWith(BACK_SLASH)) {
      token = token.substring(0, token.length() - 1);
      if (parser.hasMoreTokens()) { return token + QUOTE + parseQuotedString(); }
    }
    return token;
  }

  private void print(String msg) {
    if (output != null) output.print(msg);
  }

  private void println(String msg) {
    if (output != null) output.println(msg);
  }

  public String[] tokens()  throws IOException {
    tokens = new Vector();
    fileRedirect = null;
    parseLine();
    // Only one trailing space token is removed, such as the one left by a line ending in spaces or
    // by a comment.
    if (tokens.size() > 0 && SPACE.equals(tokens.lastElement())) {
      tokens.removeElementAt(tokens.size() - 1);
    }
    String[] args = new String[tokens.size()];
    tokens.copyInto(args);
    return args;
  }
}
