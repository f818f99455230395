/*
 * Splits characters from a reader into s-expression tokens: parentheses, identifiers and end of
 * input, with quoted strings returned as identifiers. A tt_ident result leaves its text in buf, so
 * ident() must be called before the next lexan() overwrites it. Whitespace and other unlisted
 * characters are skipped.
 */
package oracle.aurora.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/** Lexer class for s-expressions.  */
 
class SLexer {

  static final int maxBufSize = 512;

  SLexer(Reader r) {
    reader = new PushbackReader(r, maxBufSize);
    buf = new char[maxBufSize];
    bufSize = 0;
  }

  String ident() {
    return new String(buf, 0, bufSize);
  }

  /** Returns the type of the next token.  */
  int lexan() throws IOException {
    while (true) {
      int t = reader.read();
      if (t == -1) {
        return tt_eof;  
      } else if (t == ';') {
        skipThroughComment();
      } else if (t == '"') {
        scanString();
        return tt_ident;  // treat strings as idents
      } else if (isIdent((char)t)) {
        scanIdent((char)t);
        return tt_ident;
      } else if (t == '(') {
        return tt_leftParen;
      } else if (t == ')') {
        return tt_rightParen;
      }
    }
  }
  void skipThroughComment() throws IOException {
    while (true) {
      int i ;
      for ( i = 0; i < lineTerminator.length; i++) {
        buf[i] = (char)reader.read();
        if (buf[i] == '\uffff') {
          return; // EOF
        } else if (buf[i] != lineTerminator[i]) {
          // On a partial match, the characters after the first are pushed back so matching
          // restarts one position later; with terminator \r\n and input \rx, x is unread and read
          // again on the next pass.
          reader.unread(buf, 1, i);
          break;
        }
      }
      if (i == lineTerminator.length) {
        // found terminator, finished
        return;
      }
    }
  }
  private static boolean isIdent(char t) {
    return (t >= 'a' && t <= 'z') || 
           (t >= 'A' && t <= 'Z') ||
           (t >= '0' && t <= '9') || 
           (t == '_') || (t == '$') || 
           (t == '-') || (t == '.') || (t == '*')
           || (t == '/')
           || (t == '+')
           || (t == '%')
           || (t == '#')
           || (t == '[')
           || (t == ']')
           || (t == ';');
  }

  void scanIdent(char first) throws IOException {
    bufSize = 1;
    buf[0] = first;
    int t = 0;
    while (isIdent((char) (t = reader.read()))) {
      buf[bufSize++] = (char)t;
    }
    // Pushes back the first non-identifier character so lexan() sees it next, such as the ')'
    // after foo in (foo).
    reader.unread(t);
  }
  void scanString() throws IOException {
    bufSize = 0;
    int t;
    while ((t = reader.read()) != '"') {
      buf[bufSize++] = (char)t;
    }
    // the enclosing quotes are not stored
  }
  PushbackReader reader;
  char[] buf;
  int bufSize;
  static  final int tt_eof = 0, tt_leftParen = 1, tt_ident = 2,
    tt_rightParen = 3;
  /** The string that marks end of line. 
    */
  static char[] lineTerminator;
  static {
    String separator = System.getProperties().getProperty("line.separator");
    lineTerminator = separator.toCharArray();
  }
}
