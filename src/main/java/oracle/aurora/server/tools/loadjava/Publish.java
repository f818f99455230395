package oracle.aurora.server.tools.loadjava;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.aurora.util.classfile.Dig;
import oracle.aurora.util.classfile.Raw;
import oracle.aurora.util.msg.Msg;
import oracle.aurora.util.tools.ToolException;

/**
 * PL/SQL call specs for the methods of loaded classes (-publish package).
 * Loading, each public static method whose parameters and result have SQL
 * types becomes a procedure or function of that name in the package (upper
 * case unless -casesensitivepub); with -pubmain name, main(String[]) becomes
 * the procedure of that name, with 0 to MAIN_ARGS VARCHAR2 arguments. The
 * package is created again with each class that adds to it; the methods are
 * counted in ld_published.  Dropping, add notes the package and
 * dropPackages drops the noted packages.
 */
class Publish
{
  /**
   * A method is published only if both of these access flags are set.
   */
  private static final int ACC_PUBLIC = 0x0001;
  private static final int ACC_STATIC = 0x0008;

  /** overloads of the -pubmain procedure: 0 to MAIN_ARGS arguments */
  private static final int MAIN_ARGS = 4;

  /** field descriptor, SQL type */
  private static final String[] sqlTypes = {
    "I", "NUMBER", "J", "NUMBER", "S", "NUMBER", "B", "NUMBER", "F", "NUMBER", "D", "NUMBER",
    "Z", "BOOLEAN",
    "Ljava/lang/String;", "VARCHAR2", "Ljava/math/BigDecimal;", "NUMBER",
    "Ljava/lang/Integer;", "NUMBER", "Ljava/lang/Long;", "NUMBER", "Ljava/lang/Short;", "NUMBER",
    "Ljava/lang/Float;", "NUMBER", "Ljava/lang/Double;", "NUMBER", "Ljava/lang/Boolean;", "BOOLEAN",
    "Loracle/sql/NUMBER;", "NUMBER", "Loracle/sql/CHAR;", "VARCHAR2",
    "Loracle/sql/BLOB;", "BLOB", "Ljava/sql/Blob;", "BLOB", "[B", "RAW" };

  /**
   * Pairs of descriptor and Java name, used only by javaName.
   */
  private static final String[] primitives = {
    "I", "int", "J", "long", "S", "short", "B", "byte", "F", "float", "D", "double",
    "Z", "boolean", "C", "char", "V", "void" };

  private Msg mkMsg = MkMsg.mkMsg;
  private LoadJavaState state;
  /** dropping: the packages to drop */
  private Vector packages = new Vector();
  /** loading: package -> the Vector of its call specs */
  private Hashtable specs = new Hashtable();

  Publish(LoadJavaState state)
  {
    this.state = state;
  }

  void add(InputStream classBytes, LoadJavaOptions opts) throws IOException, ToolException
  {
    boolean cased = opts.getBoolean("-casesensitivepub");
    String pkg = opts.getString("-publish");
    // The package name is upper-cased unless -casesensitivepub is set, and it is not quoted. The
    // load schema prefix is added after that.
    pkg = opts.loadSchemaAsPrefix(cased ? pkg : pkg.toUpperCase());
    // When dropping, the package name is only noted, once, and the class is not read.
    if (state.getOpts() instanceof DropJavaOptions)
    {
      if (!packages.contains(pkg)) packages.addElement(pkg);
      return;
    }
    // The bytes are read once and parsed twice: once for the class name and once for its methods.
    byte[] bytes = classBytes.readAllBytes();
    String className;
    try
    {
      className = new ClassFileReader(pkg, new ByteArrayInputStream(bytes)).fullyQualifiedClassName();
    }
    catch (ToolsException ex)
    {
      throw new ToolException(ex.getMessage(), ex);
    }
    Dig.Member[] methods = new Dig(new Raw.Class(new ByteArrayInputStream(bytes))).getClazz().getMethods();
    // Specs are kept per package across classes, so each time the package is re-created it still
    // holds the earlier classes' procedures and functions.
    Vector pkgSpecs = (Vector) specs.get(pkg);
    if (pkgSpecs == null) specs.put(pkg, pkgSpecs = new Vector());
    String main = opts.getString("-pubmain");
    int published = 0;
    for (int x = 0; x < methods.length; x++)
    {
      String name = methods[x].getName();
      String desc = methods[x].getDescriptor();
      if ((methods[x].getModifiers() & (ACC_PUBLIC | ACC_STATIC)) != (ACC_PUBLIC | ACC_STATIC)) continue;
      boolean added = false;
      // With -pubmain run, all MAIN_ARGS + 1 headings call the same main method.
      if (main != null && name.equals("main") && desc.equals("([Ljava/lang/String;)V"))
      {
        String args = "";
        for (int n = 0; n <= MAIN_ARGS; n++)
        {
          added |= addSpec(pkgSpecs, "procedure " + sqlName(main, cased) + args,
                           className + ".main(java.lang.String[])");
          // Each pass builds the next heading. After n=0 args is "(ARG1 VARCHAR2)"; after n=1 it
          // is "(ARG1 VARCHAR2, ARG2 VARCHAR2)". The value left after the last pass is never used.
          args = (n == 0 ? "(" : args.substring(0, args.length() - 1) + ", ")
            + "ARG" + (n + 1) + " VARCHAR2)";
        }
      }
      else
      {
        String[] types = types(desc);
        String params = "";
        String javaParams = "";
        boolean ok = true;
        // The last element of types is the result type, so it is left out of the parameters.
        for (int t = 0; t < types.length - 1; t++)
        {
          // An unmapped parameter still adds text, but ok turns false, so that text is thrown away
          // below.
          ok &= sqlType(types[t]) != null;
          params += (t == 0 ? "(" : ", ") + "ARG" + (t + 1) + " " + sqlType(types[t]);
          javaParams += (t == 0 ? "" : ", ") + javaName(types[t]);
        }
        if (types.length > 1) params += ")";
        String result = types[types.length - 1];
        // A void result is allowed; any other result or parameter without an SQL type leaves the
        // method unpublished.
        if (!ok || !result.equals("V") && sqlType(result) == null)
        {
          state.msg(mkMsg.m("not published: {0}.{1}{2}", className, name, desc));
          continue;
        }
        // For example, static int f(String) gives: function "F"(ARG1 VARCHAR2) return NUMBER,
        // mapped to f(java.lang.String) return int.
        String java = className + "." + name + "(" + javaParams + ")";
        if (result.equals("V"))
          added = addSpec(pkgSpecs, "procedure " + sqlName(name, cased) + params, java);
        else
          added = addSpec(pkgSpecs, "function " + sqlName(name, cased) + params + " return " + sqlType(result),
                          java + " return " + javaName(result));
      }
      // added is false when the heading is already taken. For example, f(int) and f(long) both map
      // to NUMBER, so only the first of them is published.
      if (added)
      {
        published++;
        state.msg(mkMsg.m("published: {0}.{1} in {2}", className, name, pkg));
      }
    }
    // When a class adds nothing new, no DDL is sent.
    if (published == 0) return;
    // Only a package specification is created; the whole package is rebuilt from every spec stored
    // for it.
    StringBuffer sql = new StringBuffer("create or replace package " + pkg + " as\n");
    for (int x = 0; x < pkgSpecs.size(); x++)
      sql.append("  ").append(pkgSpecs.elementAt(x)).append(";\n");
    sql.append("end;");
    try
    {
      state.getJdbc().executeDDL(sql.toString());
    }
    catch (SQLException ex)
    {
      // ld_published is not increased when the package creation fails.
      throw new ToolException(mkMsg.m("creating package {0}", pkg), ex);
    }
    state.ld_published += published;
  }

  /** adds the call spec unless the package has a subprogram of that heading */
  private boolean addSpec(Vector pkgSpecs, String heading, String java)
  {
    // The trailing " as " keeps the heading procedure "X" from matching the longer heading
    // procedure "X"(ARG1 VARCHAR2).
    for (int x = 0; x < pkgSpecs.size(); x++)
      if (((String) pkgSpecs.elementAt(x)).startsWith(heading + " as ")) return false;
    pkgSpecs.addElement(heading + " as language java name '" + java + "'");
    return true;
  }

  private static String sqlName(String name, boolean cased)
  {
    return JdbcOperations.doubleQuote(cased ? name : name.toUpperCase());
  }

  private static String sqlType(String descriptor)
  {
    // sqlTypes holds descriptor and SQL type pairs at even and odd indexes, so it must keep an
    // even length. char is absent, so methods using it are not published.
    for (int x = 0; x < sqlTypes.length; x += 2)
      if (sqlTypes[x].equals(descriptor)) return sqlTypes[x + 1];
    return null;
  }

  /** the Java name of a field descriptor: int, java.lang.String, byte[] */
  private static String javaName(String descriptor)
  {
    // Arrays recurse on their element type, so "[[I" becomes int[][]. Descriptors that are not
    // recognised are returned unchanged.
    if (descriptor.charAt(0) == '[') return javaName(descriptor.substring(1)) + "[]";
    if (descriptor.charAt(0) == 'L')
      return descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
    for (int x = 0; x < primitives.length; x += 2)
      if (primitives[x].equals(descriptor)) return primitives[x + 1];
    return descriptor;
  }

  /** the field descriptors of a method descriptor's parameters, then its result */
  private static String[] types(String desc)
  {
    Vector types = new Vector();
    // The loop starts at 1 to skip '('. For example, "(I[Ljava/lang/String;)J" gives I,
    // [Ljava/lang/String; and J.
    for (int x = 1; x < desc.length(); x++)
    {
      if (desc.charAt(x) == ')') continue;
      int start = x;
      while (desc.charAt(x) == '[') x++;
      if (desc.charAt(x) == 'L') x = desc.indexOf(';', x);
      types.addElement(desc.substring(start, x + 1));
    }
    String[] result = new String[types.size()];
    types.copyInto(result);
    return result;
  }

  void dropPackages()
  {
    // A failed drop is reported and the loop continues; the list is cleared afterwards either way.
    for (int x = 0; x < packages.size(); x++)
      state.getJdbc().executeDDL("drop package " + packages.elementAt(x),
                                 mkMsg.m("dropping package {0}", (String) packages.elementAt(x)));
    packages.removeAllElements();
  }
}
