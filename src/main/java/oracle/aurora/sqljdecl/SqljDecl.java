package oracle.aurora.sqljdecl;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads the package and the top-level type declarations of a Java or SQLJ
 * source: classes, interfaces, enums, records, annotation types, and the
 * iterator and context classes that "#sql" declarations make. Names are
 * given in the form "pkg/sub/Name".
 */
public class SqljDecl
{
  private String fileName;
  private Reader in;
  private int    c;             // the next character, -1 at the end
  private int    line = 1;
  private String pkg = "";
  private Vector decls = new Vector();

  private SqljDecl(String fileName, Reader in)
  {
    this.fileName = fileName;
    this.in = in;
  }

  public static SqljDecl run(String fileName, Reader in)
    throws ParseException, IOException
  {
    SqljDecl s = new SqljDecl(fileName, in);
    s.parse();
    return s;
  }

  /** the first type declared, or null if there is none */
  public String getFirstName()
  {
    return decls.isEmpty() ? null : (String) decls.elementAt(0);
  }

  /** the names of all the top-level types declared */
  public Enumeration getClassDecls()
  {
    return decls.elements();
  }

  private void parse() throws ParseException, IOException
  {
    // Primes the one-character lookahead that next() works on.
    c = in.read();
    int depth = 0;          // nesting of (), [] and {}
    String prev = null;     // the token before
    boolean sql = false;    // after "#sql" at the top level
    for (String t = next(); t != null; prev = t, t = next())
    {
      // Only tokens at depth 0 can declare, so bodies and parameter lists are skipped. A word
      // right after "." (as in Foo.class) is never taken as a keyword.
      if (t.equals("{") || t.equals("(") || t.equals("["))
        depth++;
      else if (t.equals("}") || t.equals(")") || t.equals("]"))
      {
        // A closing bracket with none open is an error at once, not only at the end.
        if (--depth < 0) throw error("unmatched " + t);
      }
      else if (depth > 0 || ".".equals(prev))
        continue;
      else if (t.equals("package") && decls.isEmpty() && pkg.length() == 0)
      {
        // Only a package clause before any declaration, and only the first, counts. "package a.b;"
        // sets pkg to "a/b/".
        StringBuffer name = new StringBuffer(ident(next()));
        for (t = next(); ".".equals(t); t = next())
          name.append('/').append(ident(next()));
        if (!";".equals(t)) throw error("';' expected after package " + name);
        pkg = name.toString() + "/";
      }
      else if (t.equals("#sql"))
        sql = true;
      else if (t.equals("class") || t.equals("interface") || t.equals("enum")
               || (t.equals("record") && !"import".equals(prev))
               || (sql && (t.equals("iterator") || t.equals("context"))))
      {
        // In package a.b, "class Foo" is recorded as "a/b/Foo".
        decls.addElement(pkg + ident(next()));
        // The flag is cleared after one declaration, so "#sql" covers only the next iterator or
        // context.
        sql = false;
      }
    }
    // Brackets still open at the end mean the source is cut off.
    if (depth != 0) throw error("end of file inside a declaration");
  }

  private String ident(String t) throws ParseException
  {
    // "#sql" or a literal's quote cannot stand as a name, since neither starts an identifier.
    if (t == null || !Character.isJavaIdentifierStart(t.charAt(0)))
      throw error("name expected, found " + (t == null ? "end of file" : t));
    return t;
  }

  private ParseException error(String what)
  {
    // line is where the reader has got to, which may be past the token at fault.
    return new ParseException(fileName + ":" + line + ": " + what);
  }

  private void advance() throws IOException
  {
    // Lines are counted when the newline is left, so line is always the line of c.
    if (c == '\n') line++;
    c = in.read();
  }

  /**
   * The next token: a name, a keyword, "#sql", or one character of
   * punctuation; literals and comments are skipped. null at the end.
   */
  private String next() throws IOException
  {
    while (true)
    {
      while (c >= 0 && Character.isWhitespace((char) c)) advance();
      if (c < 0) return null;
      if (c == '/')
      {
        // c is now the character after '/'. For a plain "/" it stays as the lookahead.
        advance();
        if (c == '/')
        {
          while (c >= 0 && c != '\n') advance();
          continue;
        }
        if (c == '*')
        {
          advance();
          int start = line;
          int last = 0;
          while (c >= 0 && !(last == '*' && c == '/')) { last = c; advance(); }
          // An open comment is a TokenMgrError, not a ParseException, and is reported at the line
          // where it began.
          if (c < 0) throw new TokenMgrError(fileName + ":" + start + ": comment not closed");
          advance();
          continue;
        }
        return "/";
      }
      if (c == '"' || c == '\'')
      {
        int quote = c;
        int start = line;
        advance();
        // Two quotes followed by a third open a text block; two alone are an empty string.
        if (quote == '"' && c == '"')
        {
          advance();
          if (c != '"') return "\"\"";
          skipTextBlock(start);
          return "\"\"\"";
        }
        while (c >= 0 && c != quote && c != '\n')
        {
          // A backslash takes the next character with it, so \" and \' do not end the literal.
          if (c == '\\') advance();
          advance();
        }
        // Ordinary literals may not span lines.
        if (c != quote) throw new TokenMgrError(fileName + ":" + start + ": literal not closed");
        advance();
        // Literals come back as one quote character, so their content never counts as brackets or
        // keywords.
        return String.valueOf((char) quote);
      }
      // '#' starts a word so that "#sql" is one token.
      if (Character.isJavaIdentifierStart((char) c) || c == '#')
      {
        StringBuffer b = new StringBuffer();
        do { b.append((char) c); advance(); }
        while (c >= 0 && Character.isJavaIdentifierPart((char) c));
        return b.toString();
      }
      if (Character.isDigit((char) c))
      {
        // Numbers also take letters, '.' and '_', so 1.5e3 or 0x1F_FF is one token and its '.'
        // never looks like a member access.
        StringBuffer b = new StringBuffer();
        do { b.append((char) c); advance(); }
        while (c >= 0 && (Character.isLetterOrDigit((char) c) || c == '.' || c == '_'));
        return b.toString();
      }
      String t = String.valueOf((char) c);
      advance();
      return t;
    }
  }

  /** skips a text block """...""" after its opening quotes */
  private void skipTextBlock(int start) throws IOException
  {
    int quotes = 0;
    // Skips the third opening quote, so c starts the content.
    advance();
    while (c >= 0 && quotes < 3)
    {
      // An escaped character breaks a run of quotes, so \""" does not end the block.
      if (c == '\\') { advance(); quotes = 0; }
      else quotes = (c == '"') ? quotes + 1 : 0;
      advance();
    }
    if (quotes < 3) throw new TokenMgrError(fileName + ":" + start + ": text block not closed");
  }
}
