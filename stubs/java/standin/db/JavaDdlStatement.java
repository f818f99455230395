// Stand-in for the database server: the parsed form of a DDL statement on a Java object.
package standin.db;

import java.sql.SQLException;

/**
 * Stand-in for the database server: the parsed form of a DDL statement on a Java object.
 * <pre>
 * create [or replace] [and resolve|and compile] [noforce] java class|source|resource
 *     [named name] [schema s] [authid definer|current_user] [resolver (...)]
 *     using blob|clob|bfile (subquery) | using ?|:n|'literal' | as text
 * alter java class|source name [resolver (...)] [resolve|compile] [authid definer|current_user]
 * drop java class|source|resource name
 * grant|revoke execute on [java source|resource|class] name to|from grantee
 * create [or replace] public synonym name for name;  drop public synonym name
 * </pre>
 * Names may be quoted and schema-qualified; an unquoted name is upper-cased.
 */
public class JavaDdlStatement
{
  public String verb;          // create, alter, drop, grant, revoke, synonym, dropsynonym
  public String kind;          // class, source, resource
  public String schema;        // of the object; null: the session's
  public String name;          // null: from the contents (class) 
  public boolean replace, resolve, noforce;
  public Boolean definer;      // null: not given
  public String resolver;      // "((* S)(* PUBLIC))", null: not given
  public String using;         // blob|clob|bfile
  public String subquery;      // the select giving the contents
  public String value;         // or a bind (? or :n) or a 'literal' giving them
  public String text;          // "as" source text
  public String grantee;
  public String targetSchema, targetName;   // synonym target

  private final String sql;
  private int pos;

  private JavaDdlStatement(String sql)
  {
    this.sql = sql;
  }

  /** The statement, or null if it is not DDL on a Java object or a public synonym. */
  public static JavaDdlStatement parse(String sql) throws SQLException
  {
    JavaDdlStatement s = new JavaDdlStatement(sql.trim().replaceAll(";\\s*$", ""));
    return s.parse() ? s : null;
  }

  private boolean parse() throws SQLException
  {
    String w = word();
    if (w.equals("create"))
    {
      if (peekWord("or")) { word(); expect("replace"); replace = true; }
      if (peekWord("public")) { word(); expect("synonym"); return synonym("synonym"); }
      if (peekWord("and"))
      {
        word();
        String r = word();
        if (!r.equals("resolve") && !r.equals("compile")) throw error("RESOLVE or COMPILE expected");
        resolve = true;
      }
      if (peekWord("noforce")) { word(); noforce = true; }
      if (!peekWord("java")) return false;
      word();
      verb = "create";
      kind = kind(word());
      while (pos < sql.length())
      {
        String k = word();
        if (k.equals("named")) qualifiedName(false);
        else if (k.equals("schema")) schema = identifier();
        else if (k.equals("authid")) definer = Boolean.valueOf(word().equals("definer"));
        else if (k.equals("resolver")) resolver = group();
        else if (k.equals("using"))
        {
          skipSpace();
          char c = pos < sql.length() ? sql.charAt(pos) : ' ';
          if (c == '?' || c == ':' || c == '\'')
          {
            int start = pos++;
            if (c == '\'')
              for (; pos < sql.length(); pos++)
                if (sql.charAt(pos) == '\'' && !sql.startsWith("''", pos++)) break;
            while (c != '\'' && pos < sql.length() && Character.isLetterOrDigit(sql.charAt(pos))) pos++;
            value = sql.substring(start, pos);
            continue;
          }
          using = word();
          String q = group();
          subquery = q.substring(1, q.length() - 1).trim();
        }
        else if (k.equals("as"))
        {
          text = sql.substring(pos).trim();
          pos = sql.length();
        }
        else throw error("unexpected " + k);
      }
      if (subquery == null && value == null && text == null) throw error("USING or AS expected");
      return true;
    }
    if (w.equals("alter") || w.equals("drop"))
    {
      if (w.equals("drop") && peekWord("public"))
      {
        word(); expect("synonym");
        return synonym("dropsynonym");
      }
      if (!peekWord("java")) return false;
      word();
      verb = w;
      kind = kind(word());
      qualifiedName(false);
      while (pos < sql.length())
      {
        String k = word();
        if (k.equals("resolve") || k.equals("compile")) resolve = true;
        else if (k.equals("authid")) definer = Boolean.valueOf(word().equals("definer"));
        else if (k.equals("resolver")) resolver = group();
        else throw error("unexpected " + k);
      }
      return true;
    }
    if (w.equals("grant") || w.equals("revoke"))
    {
      if (!peekWord("execute")) return false;
      word(); expect("on");
      kind = "class";
      if (peekWord("java")) { word(); kind = kind(word()); }
      qualifiedName(false);
      expect(w.equals("grant") ? "to" : "from");
      // Only the first grantee is read, and anything after it, such as a second grantee or WITH
      // GRANT OPTION, is ignored here. Oracle accepts a comma-separated list of grantees and
      // parses WITH GRANT OPTION.
      grantee = identifier();
      verb = w;
      return true;
    }
    return false;
  }

  private boolean synonym(String v) throws SQLException
  {
    verb = v;
    qualifiedName(false);
    if (v.equals("synonym"))
    {
      expect("for");
      qualifiedName(true);
    }
    return true;
  }

  private String kind(String k) throws SQLException
  {
    if (!k.equals("class") && !k.equals("source") && !k.equals("resource"))
      throw error("CLASS, SOURCE or RESOURCE expected");
    return k;
  }

  private void qualifiedName(boolean target) throws SQLException
  {
    String a = identifier(), b = null;
    skipSpace();
    if (pos < sql.length() && sql.charAt(pos) == '.') { pos++; b = identifier(); }
    String s = b == null ? null : a, n = b == null ? a : b;
    if (target) { targetSchema = s; targetName = n; }
    else { schema = s; name = n; }
  }

  private void skipSpace()
  {
    while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) pos++;
  }

  private String identifier() throws SQLException
  {
    skipSpace();
    if (pos < sql.length() && sql.charAt(pos) == '"')
    {
      int end = sql.indexOf('"', pos + 1);
      if (end < 0) throw error("quoted name not closed");
      String n = sql.substring(pos + 1, end);
      pos = end + 1;
      return n;
    }
    int start = pos;
    while (pos < sql.length() && !Character.isWhitespace(sql.charAt(pos))
           && ".(),;\"".indexOf(sql.charAt(pos)) < 0) pos++;
    if (start == pos) throw error("name expected");
    return sql.substring(start, pos).toUpperCase();
  }

  private String word() throws SQLException
  {
    skipSpace();
    int start = pos;
    while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_')) pos++;
    if (start == pos) throw error("keyword expected");
    return sql.substring(start, pos).toLowerCase();
  }

  private boolean peekWord(String w)
  {
    int save = pos;
    try { return word().equals(w); }
    catch (SQLException e) { return false; }
    finally { pos = save; }
  }

  private void expect(String w) throws SQLException
  {
    if (!word().equals(w)) throw error(w.toUpperCase() + " expected");
  }

  /** a parenthesized group, kept as written, quotes and nesting respected */
  private String group() throws SQLException
  {
    skipSpace();
    if (pos >= sql.length() || sql.charAt(pos) != '(') throw error("( expected");
    int start = pos, depth = 0;
    char quote = 0;
    for (; pos < sql.length(); pos++)
    {
      char c = sql.charAt(pos);
      if (quote != 0) { if (c == quote) quote = 0; }
      else if (c == '\'' || c == '"') quote = c;
      else if (c == '(') depth++;
      else if (c == ')' && --depth == 0) { pos++; return sql.substring(start, pos); }
    }
    throw error("unbalanced parentheses");
  }

  private SQLException error(String what)
  {
    return new SQLException("ORA-00900: invalid SQL statement: " + what + " at " + pos + " in: " + sql, "42000", 900);
  }
}
