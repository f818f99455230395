/*
 * Stores option values in a hashtable layered over an optional chain of default Options, so get
 * falls through to the defaults for any key not set locally. Command-line arguments are recognized
 * through four tables: oneList flags set to TRUE, twoList options that take the next argument,
 * substList pairs that rename an option, and expandList triples that map a short option to a
 * property name and value. Subclasses may also claim arguments through parseArg. getOptionsFor and
 * map rebuild the default chain from the bottom up, cloning a level only when its default changed,
 * and getOptionsFor lets an attached OptionFile add per-class layers on top.
 */
package oracle.aurora.server.tools.loadjava;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Options implements Cloneable {
  private Hashtable      hashtable;
  private Options        defaultOpts;
  private OptionFile     optionFile;
  private String[]       oneList;
  private String[]       twoList;
  private String[]       substList;
  private Object[]       expandList;
  /**
   * Sentinel stored by unset. Because the key is then present locally, get stops at this level and
   * returns null instead of consulting the defaults.
   */
  private Object unsetValue = 
    new Object() { public String toString() { return "***UNSET***"; }};

  /**
   * As a Java artifact, all properties have one & only one
   * default. In the presence of a default options object, the default
   * is obtained from it, and is thus recursively linked to as many 
   * levels as are necessary.
   */

  public
  Options(String[] oneList, String[] twoList, String[] substList,
          Object[] expandList, Options defaultOpts) 
  {
    this.defaultOpts = defaultOpts;
    this.hashtable   = null;
    // Null lists become empty arrays, so the lookup loops need no null checks.
    this.oneList     = oneList == null ? new String[0] : oneList;
    this.twoList     = twoList == null ? new String[0] : twoList;
    this.substList   = substList == null ? new String[0] : substList;
    this.expandList  = expandList == null ? new Object[0] : expandList;
  }

  public
  Options(String[] oneList, String[] twoList, String[] abbrevList, Object[] expandList) {
    this(oneList, twoList, abbrevList, expandList, (Options) null);
  }

  public
  Options(Options defaultOpts) {
    this(new String[0], new String[0], new String[0], new Object[0], defaultOpts);
  }

  public
  Options() {
    this((Options) null);
  }

  /**
   * Shallow copy: the hashtable is cloned so later set calls on the copy don't touch this one, but
   * the option lists, defaultOpts and optionFile are shared.
   */
  public Object clone() {
    try {
      Options copy = (Options) super.clone();
      if (hashtable != null) {
        copy.hashtable = (Hashtable) hashtable.clone();
      }
      return copy;
    }
    catch (CloneNotSupportedException ex) {
      throw new ToolsError(ex.toString());
    }
  }

  /** install new default, return the clone */
  public Options clone(Options defaultOpts) {
    Options copy = (Options) clone();
    copy.defaultOpts = defaultOpts;
    return copy;
  }

  public void setOptionFile(OptionFile optionFile) {
    this.optionFile = optionFile;
  }

  /**
   * Specializes the defaults first, then this level. When the defaults come back unchanged, no
   * clone is made and this object itself is handed to the OptionFile, whose layers are new clones
   * with this object as their default.
   */
  public Options getOptionsFor(String className) {
    Options newDefault = defaultOpts;
    if (newDefault != null) newDefault = newDefault.getOptionsFor(className);
    Options copy = this;
    if (newDefault != defaultOpts) {
      copy = (Options) copy.clone(newDefault);
    }
    Options specialized = copy;
    if (optionFile != null) {
      specialized = optionFile.getOptionsFor(className, copy);
    }
    return specialized;
  }

  public Object get(String key) {
    Object result;
    if (key == null)                                       result = null;
    else if (hashtable != null && hashtable.containsKey(key)) result = hashtable.get(key);
    else if (defaultOpts != null)                              result = defaultOpts.get(key);
    else                                                       result = null;
    if (result == unsetValue) result = null;
    return result;
  }

  public String getString(String prop) {
    Object obj = get(prop);
    String result;
    if (obj == null) result = null;
    else             result = obj.toString();
    return result;
  }

  /**
   * Absent or unset gives false and a Boolean gives its own value; any other object counts as
   * true, so a String value "false" yields true.
   */
  public boolean getBoolean(String prop) {
    Object obj = get(prop);
    boolean result;
    if (obj == null) result = false;
    else if (obj instanceof Boolean) result = ((Boolean) obj).booleanValue();
    else                             result = true;
    return result;
  }

  /** null cl matches any class */
  public Object getObject(String prop, Class cl) {
    Object obj = get(prop);
    if (cl != null && !cl.isInstance(obj)) obj = null;
    return obj;
  }

  private boolean inOptionList(String s, String[] optionList) {
    if (s == null) return false;
    for (int xOpt = 0; xOpt < optionList.length; xOpt++) {
      if (s.equals(optionList[xOpt])) return true;
    }
    return false;
  }

  private String checkSubst(String option) {
    String replacement = option;
    // Scans every (from, to) pair, so the last matching pair wins. An odd trailing entry is
    // ignored, and the result is not substituted again.
    for (int xAbbrv = 0; xAbbrv + 1 < substList.length; xAbbrv += 2) {
      if (substList[xAbbrv].equals(option)) replacement = substList[xAbbrv + 1];
    }
    return replacement;
  }

  /** expand a short option, returns index of option in expandList */
  private int checkExpand(String option) {
    int found = -1;
    // Triples are (short option, property name, value). The first matching triple wins, and a
    // trailing incomplete triple is skipped.
    for (int xOpt = 0; xOpt+2 < expandList.length && found == -1; xOpt += 3) {
      if (expandList[xOpt].equals(option)) found = xOpt;
    }
    return found;
  }

  /** override me! */
  protected int parseArg(String[] argv, int xArg) {
    return 0;
  }

  void clear() {
    // Replaces the local values with an empty table; the default chain is untouched, so the
    // defaults become visible again.
    hashtable = new Hashtable();
  }

  public void set(String option) {
    option = checkSubst(option);
    int xExpand = checkExpand(option);
    // An expansion stores its value under the triple's property name, not the short option: with
    // ("-v", "verbose", X), "-v" stores X under "verbose". Any other option is stored as
    // Boolean.TRUE.
    if (xExpand >= 0) set((String) expandList[xExpand + 1], expandList[xExpand + 2]);
    else set(option, Boolean.TRUE);
  }

  public void set(String option, Object value) {
    // A null value turns into unset, which stores the sentinel so the key masks any default; a
    // null option stores nothing.
    if (hashtable == null) hashtable = new Hashtable();
    option = checkSubst(option);
    if (option != null && value != null) hashtable.put(option, value);
    else if (option != null) unset(option);
  }

  void unset(String option) {
    set(option, unsetValue);
  }

  public String[] parseArgs(String[] argv) {
    Args args = new Args(argv);
    parseArgs(args);
    return args.unused();
  }

  public int parseOne(String[] args) { return parseOne(args, 0); }

  public int parseOne(String[] argv, int xArg) {
    // The substituted name drives the list lookups, while the raw argument is passed to set, which
    // substitutes again.
    String option = checkSubst(argv[xArg]);
    int incr = parseArg(argv, xArg);
    if (incr == 0 && inOptionList(option, oneList)) { set(argv[xArg]); incr = 1;}
    if (incr == 0 && inOptionList(option, twoList)) {
      // A two-argument option at the end of argv consumes nothing, so it falls through to the
      // expansion check and otherwise stays unrecognized.
      if (xArg+1 < argv.length) { set(argv[xArg], argv[xArg+1]); incr = 2;}
      else incr = 0;
    }
    if (incr == 0) {
      int xExpand = checkExpand(option);
      if (xExpand >= 0) { set((String) expandList[xExpand + 1], expandList[xExpand + 2]); 
                          incr = 1; }
    }
    return incr;
  }

  public void parseArgs(Args args) {
    Vector vUnrecognized = new Vector();
    String[] argv = args.argv();
    int xArg = 0;
    // Unrecognized arguments are skipped one at a time and left unmarked in args, which is how
    // parseArgs(String[]) reports them through unused(). For example, a twoList option given
    // without a value comes back unused.
    while (xArg < argv.length) {
      int incr = parseOne(argv, xArg);
      args.markUsed(xArg, xArg+incr);
      if (incr == 0) {
        vUnrecognized.addElement(argv[xArg]);
        incr = 1;
      }
      xArg += incr;
    }
  }

  public String toString() {
    String result;
    if (hashtable == null) result = "{ }";
    else                   result = hashtable.toString();
    if (defaultOpts != null) result = result + "->" + defaultOpts.toString();
    return result;
  }

  public boolean isParseArg(String option) {
    option = checkSubst(option);
    boolean is = inOptionList(option, oneList) || inOptionList(option, twoList)
                 || checkExpand(option) >= 0;
    return is;
  }

  /**
   * Unlike isParseArg, compares the raw name with no substitution, and matches expandList property
   * names instead of short options, so it tells whether a name can be a stored key.
   */
  public boolean isProperty(String option) {
    boolean is = inOptionList(option, oneList) || inOptionList(option, twoList);
    if (!is) {
      int xOpt = 0;
      while (xOpt + 2 < expandList.length && !is) {
        is = expandList[xOpt + 1].equals(option);
        xOpt += 3;
      }
    }
    return is;
  }

  public static void printArgs(String what, String[] argv) {
    System.out.print(what + ": ");
    for (int x = 0; x < argv.length; x++) {
      System.out.print(argv[x]+" ");
    }
    System.out.println();
  }

  /** @return enumeration of property names */
  Enumeration allSetProperties() {
    // Returns only this level's keys, including keys masked with the sentinel, and none from the
    // defaults.
    if (hashtable == null) hashtable = new Hashtable();
    return hashtable.keys();
  }

  interface Mapper {
    Options map(Options opts);
  }

  /**
   * Copy of an argument array with a parallel used flag per entry. markUsed ignores indices
   * outside the array, so parseArgs can mark xArg to xArg+incr without bounds checks.
   */
  public static class Args {
    String[] argv_;
    boolean[] used;

    public Args(String[] argv) {
      if (argv == null) argv = new String[0];
      argv_ = new String[argv.length];
      System.arraycopy(argv, 0, argv_, 0, argv.length);
      used = new boolean[argv.length];
    }

    public String get(int x) { return argv_[x]; }

    public String[] argv() { return argv_; }

    public int length() { return argv_.length; }

    public boolean isUsed(int x) { return used[x]; }

    public void markUsed(int beg, int end) {
      for (int x = beg; x < end; x++) {
        if (x >= 0 && x < used.length) used[x] = true;
      }
    }

    public void markUsed(int x) { markUsed(x, x + 1); }

    public String[] unused() {
      Vector vStrings = new Vector();
      for (int xArg = 0; xArg < length(); xArg++) {
        if (!isUsed(xArg)) vStrings.addElement(get(xArg));
      }
      String[] strings = new String[vStrings.size()];
      vStrings.copyInto(strings);
      return strings;
    }

    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("<");
      for (int xArg = 0; xArg < length(); xArg++) {
        buf.append("\'").append(get(xArg)).append("\'");
        if (isUsed(xArg)) buf.append('*');
        if (xArg + 1 < length()) buf.append(',');
      }
      return buf.toString();
    }
  }

  /**
   * Applies mapper to every level from the deepest default upward, cloning a level with its mapped
   * default only if that default changed. The mapper receives this level or its clone, and its
   * result replaces that level in the chain.
   */
  Options map(Mapper mapper) {
    Options d = defaultOpts;
    if (d != null) d = d.map(mapper);
    Options copy = this;
    if (d != defaultOpts) copy = clone(d);
    return mapper.map(copy);
  }
}
