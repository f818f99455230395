/*
 * Loads JDK-generated classes by name through native lookups. findClass sorts names by prefix into
 * bound-method-handle species names and Nashorn script-object names, checks the suffix, and calls
 * the matching native finder; anything else ends in ClassNotFoundException. A species suffix is
 * first expanded into a plain type-letter string. A script-object name is passed whole, together
 * with a JavaScript engine that is kept in a static field and created on first use. One shared
 * instance comes from getInstance.
 */
package oracle.aurora.rdbms;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import oracle.aurora.vm.IUClassLoader;
import oracle.aurora.vm.IUHandle;

/**
 * This class loader loads "private" shared classes created
 * internally by JDK. Currently, it loads two types classes
 * <ul>
 * <li>BoundMethodHandle species classes:
 * <pre><code>
 * java.lang.invoke.BoundMethodHandle$Species_L
 * java.lang.invoke.BoundMethodHandle$Species_LL
 * java.lang.invoke.BoundMethodHandle$Species_LLL
 * java.lang.invoke.BoundMethodHandle$Species_LLLL
 * </code></pre>
 * </li>
 * <li>JavaScript Class:
 * <pre><code>
 * jdk.nashorn.internal.scripts.JO<id FieldCount>P<id ParameterCount>
 * </code></pre>
 * For example, the names of such classes can be
 * <pre><code>
 * jdk.nashorn.internal.scripts.JO1
 * jdk.nashorn.internal.scripts.JO2
 * jdk.nashorn.internal.scripts.JO3P1
 * jdk.nashorn.internal.scripts.JO4P2
 * </code></pre>
 * </li>
 */

public class OracleSharedPrivateClassLoader extends IUClassLoader
{
  /**
   * Shared instance, created with a null parent on the first getInstance call.
   */
  private static OracleSharedPrivateClassLoader _opscl = null;

  ////////////////////////////////////////////////////////////////////////
  // JS classes
  ////////////////////////////////////////////////////////////////////////

  private static final String JS_OBJECT_PREFIX_EXTERNAL = "jdk.nashorn.internal.scripts.JO";

  static private final int JS_OBJECT_PREFIX_EXTERNAL_LENGTH =
      JS_OBJECT_PREFIX_EXTERNAL.length();

  /**
   * Separates the field count from the parameter count in a script-object suffix, as in "3P1".
   */
  private static final String SCOPE_MARKER = "P";

  ////////////////////////////////////////////////////////////////////////
  // Member variables
  ////////////////////////////////////////////////////////////////////////

  private static ScriptEngine  jsEngine = null;

  public static OracleSharedPrivateClassLoader getInstance()
  {
    if (_opscl == null)
      _opscl = new OracleSharedPrivateClassLoader(null);
    return _opscl;
  }

  protected OracleSharedPrivateClassLoader(ClassLoader parent)
  {
    super(parent);
  }

  /*
   * This loader provides no class handles by name.
   */
  public IUHandle findClassHandle(String name)
  {
    return null;
  }

  /*
   * Records that the given class has been loaded by this loader.
   */
  protected final native void noteLoadedClass(Class clazz);

  /*
   * Terminal implementation of findLoadedClass.  Iff the class has
   * been loaded, this returns the corresponding direct mirror.
   */
  private final native Class findLoadedClassNormalizeForm(String name);

  /*
   * Loads the named class from the given schema and notes it as
   * loaded by this loader.
   */
  public Class findClassHandle(String name, String schema_name)
       throws ClassNotFoundException
  {
    Schema     user_schema = Schema.lookup(schema_name);
    ClassHandle ref = Handle.lookupClass(name, user_schema, false);
    try
      {
        // A null reference or a null class lands in the catch below, which rethrows with only the
        // name, so the "(no associated class)" text is dropped.
        Class clazz = ref.loadClass();
        if (clazz == null)
	  throw new ClassNotFoundException(name + " (no associated class)");
        noteLoadedClass(clazz);
        return clazz;
      }
    catch (Exception ex)
      {
        throw new ClassNotFoundException(name);
      }
  }

  ////////////////////////////////////////////////////////////////////////
  // JS classes
  ////////////////////////////////////////////////////////////////////////

  private final native Class findJSClass_(String name, Object engine);

  /**
   * Creates the engine once. If no engine is registered under "JavaScript", the field stays null
   * and creation is tried again on the next call.
   */
  private void ensureJSInitialized() {
   if (jsEngine == null) {
     ScriptEngineManager manager = new ScriptEngineManager();
     jsEngine = manager.getEngineByName("JavaScript");
   }
  }

  private Class findJSClass(String name) throws ClassNotFoundException {
    ensureJSInitialized();
    Class ret = findJSClass_(name, jsEngine);
    if (ret == null) throw new ClassNotFoundException(name);
    return ret;
  }

  /**
   * Accepts "<fields>" or "<fields>P<params>", with fields at least 1 and params at least 0. "3P1"
   * passes, while "0", "P1", "1P2P3" and non-numeric parts fail.
   */
  private static boolean isValidJSSuffix(String suffix) {
    if (suffix.length() == 0) return false;

    String[] counts = suffix.split(SCOPE_MARKER);
    if (counts.length > 2) return false;

    try {
      int fieldCount = Integer.valueOf(counts[0]);
      if (fieldCount <= 0) return false;

      // Also reached by "3P", since split drops trailing empty strings.
      if (counts.length <= 1) return true;
      int parmCount = Integer.valueOf(counts[1]);
      if (parmCount < 0) return false;
    } catch (NumberFormatException nfe) {
      return false;
    }
    return true;
  }

  ////////////////////////////////////////////////////////////////////////
  // BMH classes
  ////////////////////////////////////////////////////////////////////////

  private final native Class findBMHClass_(String types);

  private static final String BMHS_PREFIX = "java.lang.invoke.BoundMethodHandle$Species_";

  private static final int BMHS_PREFIX_LENGTH = BMHS_PREFIX.length();

  /**
   * Receives the expanded type string rather than the class name.
   */
  private Class findBMHClass(String name) throws ClassNotFoundException {
    Class ret = findBMHClass_(name);
    if (ret == null) throw new ClassNotFoundException(name);
    return ret;
  }

  /**
   * Expands each digit run into repeats of the preceding letter, the number giving that letter's
   * total count. "L3I" becomes "LLLI" (two extra L's appended), while "L1" and "L0" both give "L".
   * A leading digit, or a run too large for int, returns null, and findClass then skips the
   * species path. An empty suffix yields "" and still reaches the native lookup.
   */
  private static String suffixToBMHTypes(String suffix) {
    StringBuffer sb = new StringBuffer();
    int len = suffix.length();
    char last = 0;

    for (int i = 0; i < len; i++) {
      char c = suffix.charAt(i);
      if ((c >= '0') && (c <= '9')) {
        if (last == 0) return null;
        int start = i;
        while (++i < len) {
          c = suffix.charAt(i);
          if ((c >= '0') && (c <= '9')) continue;
          break;
        }
        String num = suffix.substring(start, i);
        int count = 0;
        try {
          count = Integer.parseInt(num);
        } catch (NumberFormatException nfe) {
          return null;
        }
        for (int j = 0; j < (count - 1); j++) {
          sb.append(last);
        }
      }
      // After a digit run, c holds the first non-digit, which is appended here unless the run
      // reached the end.
      if (i < len) {
        sb.append(c);
        last = c;
      }
    }
    return sb.toString();
  }

  @Override
  protected Class findClass(String name) throws ClassNotFoundException
  {
    // If the suffix does not expand, control falls through; the script-object prefix cannot match
    // either, so the name ends in ClassNotFoundException.
    if (name.startsWith(BMHS_PREFIX)) {
      String suffix = name.substring(BMHS_PREFIX_LENGTH);
      String types = suffixToBMHTypes(suffix);
      if (types != null) return findBMHClass(types);
    }

    if (name.startsWith(JS_OBJECT_PREFIX_EXTERNAL)) {
      String suffix = name.substring(JS_OBJECT_PREFIX_EXTERNAL_LENGTH);
      if (isValidJSSuffix(suffix))
        return findJSClass(name);
    }

    throw new ClassNotFoundException(name);
  }
}
