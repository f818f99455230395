/*
 * Holds per-class option overrides, read either as text lines holding a pattern followed by option
 * arguments, or as (pattern, option, value) rows from a ResultSet. Each pattern becomes a Line
 * whose Options are parsed by a copy of the state's options emptied by clear, so the copy knows
 * the same option syntax but starts with no values. After reading, the lines are sorted so that
 * prefix patterns ending in '*' come before exact names, and shorter patterns come before longer
 * ones. getOptionsFor then wraps the caller's Options in every matching line in that order, so the
 * most specific line ends up outermost and Options.get consults it first.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oracle.aurora.util.IOCopy;

public
class OptionFile {
  private LoadJavaState state;
  private Options               template;
  private IOCopy                ioCopy = new IOCopy();
  private StreamTokenizer       tokenizer;
  private Line[]                lines;

  /**
   * One pattern and its options. A trailing '*' is stripped and recorded in star, so match
   * compares by prefix instead of equality: "com.foo.*" matches "com.foo.Bar", but "com.foo.Bar"
   * matches only itself.
   */
  static class Line {
    Line(String pattern, Options lineOpts) {
      this.pattern = pattern;
      this.lineOpts = lineOpts;
      star = pattern.endsWith("*");
      if (star) this.pattern = pattern.substring(0, pattern.length() - 1);
    }

    boolean match(String name) {
      return star ? name.startsWith(pattern)
                  : name.equals    (pattern);
    }

    /**
     * On a match, returns a clone of lineOpts whose default is the incoming opts, leaving both
     * lineOpts and opts unchanged. With null opts it returns lineOpts itself, not a copy.
     */
    Options modify(String name, Options opts) {
      Options result = opts;
      if (match(name)) {
        if (opts == null) result = lineOpts;
        else              result = lineOpts.clone(result);
      }
      return result;
    }

    public String toString() {
      return pattern + (star ? "*" : "")
             + " -> " + lineOpts;
    }

    String     pattern;
    Options    lineOpts;
    boolean    star;
  }

  public
  OptionFile(LoadJavaState state) {
    this.state = state;
    // Cloning with a null default and then clearing keeps the option lists and any parseArg
    // override of the state's options, but drops their values and default chain, so each line
    // parsed from it records only its own settings.
    template = (Options) state.getOpts().clone((Options) null);
    template.clear();
    lines = new Line[0];
  }

  public
  OptionFile(LoadJavaState state, InputStream in) throws IOException {
    this(state, new IOCopy().toReader(in));
  }

  public
  OptionFile(LoadJavaState state, Reader in) throws IOException {
    this(state);
    if (in != null) read(in);
  }

  public
  OptionFile(LoadJavaState state, ResultSet in) throws SQLException {
    this(state);
    if (in != null) read(in);
  }

  public 
  Options getOptionsFor(String className, Options opts) {
    // Lines are in sort order, so each later match becomes the new outermost layer. For lines
    // "com.*", "com.foo.*" and exact "com.foo.Bar", looking up com.foo.Bar yields Bar -> com.foo.*
    // -> com.* -> opts.
    for (int x = 0; x < lines.length; x++) {
      Line line = lines[x];
      if (line.match(className)) {
        opts = line.modify(className, opts);
      }
    }
    return opts;
  }

  StreamTokenizer mkTokenizer(Reader in) {
    StreamTokenizer tokenizer = new StreamTokenizer(in);
    tokenizer.resetSyntax();
    // Every character starts as a word character, so option text such as "a.b.*" stays one token;
    // only the characters set below break words.
    tokenizer.wordChars(0, Integer.MAX_VALUE);
    // Newlines are marked as whitespace below, but with EOL significant they still come back as
    // TT_EOL, which read uses to end a pattern line.
    tokenizer.eolIsSignificant(true);
    tokenizer.slashSlashComments(true);
    tokenizer.quoteChar('"');
    tokenizer.whitespaceChars(' ',  ' ');
    tokenizer.whitespaceChars('\r', '\r');
    tokenizer.whitespaceChars('\n', '\n');
    tokenizer.whitespaceChars('\t', '\t');
    tokenizer.lowerCaseMode(false);
    tokenizer.commentChar('#');
    return tokenizer;
  } 

  void read(Reader in) throws IOException {
    StreamTokenizer t = mkTokenizer(in);
    int count = 0;
    Vector vLines = new Vector();
    // count rises once per loop pass, and each pass normally consumes one line (a pattern line up
    // to its TT_EOL, or a lone TT_EOL), so it serves as the line number in error messages.
    while (t.ttype != t.TT_EOF) {
      count++;
      String pattern;
      int first = t.nextToken();
      switch (first) {
      case StreamTokenizer.TT_EOF: 
        break;
      case StreamTokenizer.TT_WORD: 
        // Because '/' is a word character here, a "//" comment arrives as a word instead of being
        // skipped by the tokenizer, so the rest of its line is discarded by hand.
        if (t.sval.startsWith("//")) {
          while (t.ttype != t.TT_EOL && t.ttype != t.TT_EOF) t.nextToken();
          break;
        }
        pattern = t.sval;
        Vector vLine = new Vector();
        int w = t.nextToken();
        // Collects option words and quoted strings until the line ends; the TT_EOL or EOF that
        // stops this loop is already consumed for the next pass.
        while (w == StreamTokenizer.TT_WORD || w == '"') {
          vLine.addElement(t.sval);
          w = t.nextToken();
        }
        Options lineOpts = (Options) template.clone((Options) null);
        String[] args = new String[vLine.size()];
        vLine.copyInto(args);
        // Unrecognized arguments are reported, but the line is still kept with whatever options
        // did parse.
        String[] unparsed = lineOpts.parseArgs(args);
        if (unparsed.length > 0) {
          for (int x = 0; x < unparsed.length; x++) {
            err("unrecognized option("+unparsed[x]+") on line "+count+" of "+in);
          }
        }
        vLines.addElement(new Line(pattern, lineOpts));
        break;
      default:
        break;
      }
    }
    lines = new Line[vLines.size()];
    for (int x = 0; x < lines.length; x++) {
      lines[x] = (Line) vLines.elementAt(x);
    }
    sort(lines);
  }

  /**
   * Each row is (pattern, option, value), and rows sharing a pattern build up one Options. A null
   * value means the option is parsed alone as a flag, so ("a.*", "-opt", null) parses just "-opt".
   */
  void read(ResultSet in) throws SQLException {
    Hashtable optionMap = new Hashtable();
    while (in.next()) {
      String pattern = in.getString(1);
      String option  = in.getString(2);
      String value   = in.getString(3);
      Options pOpts = (Options) optionMap.get(pattern);
      if (pOpts == null) {
        pOpts = (Options) template.clone((Options) null);
        optionMap.put(pattern, pOpts);
      }
      String[] unrec;
      if (value == null) unrec = pOpts.parseArgs(new String[] { option });
      else               unrec = pOpts.parseArgs(new String[] { option, value });
      if (unrec != null && unrec.length > 0) err("unrecognize option " + option + " in table");
    }

    // Hashtable order is arbitrary; the sort below fixes the order except among patterns of equal
    // length and kind.
    Iterator keys = optionMap.keySet().iterator();
    int x = 0;
    lines = new Line[optionMap.size()];
    while (keys.hasNext()) {
      String pattern = (String) keys.next();
      lines[x] = new Line(pattern, (Options) optionMap.get(pattern));
      x++;
    }
    sort(lines);
  }

  /** sort into increasing precedence order: */
  void sort(Line[] lines) {
    Comparator c = new Comparator() {
      public int compare(Object o1, Object o2) {
        Line line1 = (Line) o1;
        Line line2 = (Line) o2;
        // Star patterns rank below exact ones regardless of length, then shorter below longer,
        // using the length after the '*' is stripped; "a.b.*" (stored as "a.b.") precedes exact
        // "a".
        if (line1.star && !line2.star) return -1;
        if (line2.star && !line1.star) return  1;
        if (line1.pattern.length() < line2.pattern.length()) return -1;
        if (line1.pattern.length() > line2.pattern.length()) return  1;
        return 0;
      }
    };
    // Arrays.sort on objects is stable, so text lines of equal rank keep file order, and a later
    // one takes precedence in getOptionsFor.
    Arrays.sort(lines, c);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    for (int x = 0; x < lines.length; x++) {
      buf.append(lines[x]).append(' ');
    }
    return buf.toString();
  }

  /**
   * Loads the option file named by argv[0], then prints its sorted lines and the options resolved
   * for class argv[1].
   */
  static void test_main(String[] argv) throws IOException {

    String fileName  = argv[0];
    String className = argv[1];

    FileInputStream in = new FileInputStream(fileName);
    LoadJavaOptions ljOpts = new LoadJavaOptions();
    ljOpts.set("-synonym", Boolean.FALSE);
    LoadJavaState state = new LoadJavaState(ljOpts);
    OptionFile o = new OptionFile(state, in);
    in.close();

    System.out.println("sorted lines of OptionFile");
    for (int x = 0; x < o.lines.length; x++) {
      System.out.println("    " + o.lines[x]);
    }

    System.out.println("lookup for " + className + ": " + o.getOptionsFor(className, ljOpts));

  }

  void err(String msg) {
    state.err(msg);
  }
}
