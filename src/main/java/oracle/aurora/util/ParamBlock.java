package oracle.aurora.util;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Properties;

import sun.reflect.misc.FieldUtil;
import sun.reflect.misc.ReflectUtil;

/** A simple-minded command-line argument processing package.
  * Arguments are processed by setting the values in a subclass instance
  * with field names and documentation. The documentation is printed
  * if a help request is made or if incorrect arguments are given.
  * <p>
  * The computation is accomplished via reflection and hence is easy to 
  * work with but not entirely speedy. There are also some odd permissions
  * requirements.
  * <p>
  * Each argument is given as <tt>-fieldName value</tt>. If a field 
  * <tt>FooDoc</tt> is given, it will be printed as documentation for the
  * field <tt>Foo</tt>.
  */

public class ParamBlock {

  /** Process a command-line argument array using the current ParamBlock
    * instance fields for defaults and the current instance fields to hold
    * the results.
    */
  public boolean processArguments(String utlName, String[] args) {
    // Fields are gathered fresh on each call, so subclasses only need to declare public instance
    // fields; defaults are whatever those fields hold before parsing.
    Field[] fields = getInstanceFields();
    return processArguments(utlName, args, fields);
  }

  /**
   * Only byte, short, int, long, float, double, String and boolean fields are assigned; any other
   * type falls through and still reports success. A parse failure such as "-count abc" prints a
   * stack trace and returns false.
   */
  protected boolean setField(Field field,String value) {
    try {
      Class cls = field.getType();
      if (cls == byte.class) {
        field.setByte(this, Byte.parseByte(value));
      } else if (cls == short.class) {
        field.setShort(this, Short.parseShort(value));
      } else if (cls == int.class) {
        field.setInt(this, Integer.parseInt(value));
      } else if (cls == long.class) {
        field.setLong(this, Long.parseLong(value));
      } else if (cls == float.class) {
        field.setFloat(this, Float.valueOf(value).floatValue());
      } else if (cls == double.class) {
        field.setDouble(this, Double.valueOf(value).doubleValue());
      } else if (cls == String.class) {
        field.set(this, value);
      } else if (cls == boolean.class) {
        // Boolean.valueOf yields true only for "true" ignoring case, so "-verbose yes" sets false.
        field.set(this, Boolean.valueOf(value));
      }
      return true;
    } catch (Exception ex) {
      System.err.print("Problem processing args:\n");
      ex.printStackTrace();
      return false;
    }
  }


  /**
   * Every flag must be followed by a value; boolean flags are not switches. "-help", or any name
   * not in fields, prints usage and returns false.
   */
  protected boolean processArguments(String utlName,String[] args,Field[] fields){
    System.out.println ( ) ;
    for (int idx = 0; idx < args.length; idx++) {
      // substring(1) strips the first character without checking it is '-', so "xcount" matches
      // field "count". An empty argument throws StringIndexOutOfBoundsException.
      int fidx = findField(args[idx].substring(1), fields);
      if (fidx < 0) {
        if (!args[idx].equals("-help"))
          System.err.println(args[idx] + " unexpected");
        usage(utlName, fields);
        return false;
      }
      Field field = fields[fidx];
      Class cls = field.getType();
        // Advances idx past the value, so the loop's own increment moves to the next flag.
        if (args.length <= ++idx) {
          System.err.println("-" + field.getName() + " expected " +
            role(fields, fidx));
          usage(utlName, fields);
          return false;
        }
        if (!setField(field, args[idx]))
          return false;
    }
    // postProcess runs only after every argument was applied; a failed argument returns before it.
    postProcess();
    return true;
  }

  /** Set the values from a property list (from a command file, say) */
  public boolean processProperties(String utlName,Properties props){
    Field[] fields = getInstanceFields();
    Enumeration keys = props.keys();
    while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        int fidx = findField(key, fields);
        if (fidx < 0) {
          usage(utlName, fields);
          return false;
        }
        // A value that fails to parse is reported but does not stop processing, unlike
        // processArguments.
        setField(fields[fidx],props.getProperty(key));
    }
    postProcess();
    return true;
  }


  public void printParameters(PrintStream ps) {
    ps.print("Arguments:\n");
    Field[] fields = getInstanceFields();
    for (int i = 0; i < fields.length; i++) {
      try {
        ps.print("  -" + fields[i].getName() + " " + fields[i].get(this) + "\n");
      } catch (IllegalAccessException ex) {
        // should not happen
        throw new RuntimeException("assertion violated");
      }
    }
  }

  /**
   * Linear search by exact, case-sensitive name; the first match wins, so with duplicate names
   * across the hierarchy the subclass field is used.
   */
  protected int findField(String arg, Field[] fields) {
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      if (arg.equals(field.getName())) 
        return i;
    }
    return -1;
  }

  /**
   * Looks only in the field's declaring class for a String field named name+"Doc"; absence or a
   * non-String type yields null rather than an error.
   */
  protected String getDocField(Field field) {
    String docName = field.getName() + "Doc";
    Field docField = null;
    try {
      Class cls = field.getDeclaringClass();
      ReflectUtil.checkPackageAccess(cls);
      docField = cls.getDeclaredField(docName);
    } catch (Exception e) {
      return null;
    }
    if (!String.class.isAssignableFrom(docField.getType())) {
      return null;
    }
    try {
      return (String)(docField.get(this));
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("assertion violation");
    }
  }


  /**
   * Doc fields are String instance fields, so they are listed as parameters themselves unless
   * named with a leading underscore.
   */
  protected void usage(String utlName,Field[] fields){
    System.err.print("usage: java " + utlName + "\n");
    System.err.println("  [-help]\n"+
                       "  Display this message");
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      System.err.print("  [-" + field.getName());
      Class cls = field.getType();
        System.err.print(" <" + cls.getName() + ">");
      System.err.print("]");
      String doc = getDocField(field);
      if (doc != null) {
        System.err.println("\n  " + doc);
      }
      System.err.println();
    }
  }


  /**
   * Walks from the concrete class up to Object, collecting non-static String and primitive (except
   * char) fields whose names do not start with '_'. Fields are pushed in reverse declaration order
   * per class, subclass first; the resulting order is what usage and printParameters show.
   */
  protected Field[] getInstanceFields() {
    OrderedCollection oc = new OrderedCollection();
    Class cls = getClass();
    SecurityManager s = System.getSecurityManager();
    // XXX following depends on implicit knowledge of superclass order
    for ( ; cls != null; cls = cls.getSuperclass()) {
      if (s != null)
        s.checkPermission(new RuntimePermission("accessDeclaredMembers"));
      Field[] fields = cls.getDeclaredFields();
      for (int i = fields.length - 1; i >= 0; i--) {
        if (!Modifier.isStatic(fields[i].getModifiers()) &&
             fields[i].getName().charAt(0) != '_') {
          Class fcls = fields[i].getType();
          if (fcls.isPrimitive() && fcls != char.class || fcls == String.class)
            oc.push(fields[i]);
        }
      }
    }
    return (Field[])oc.getObjects(Field.class);
  }


  /**
   * Builds the "<type>  --  doc" text shown when a flag lacks its value.
   */
  protected String role(Field[] fields, int idx) {
    String doc = getDocField(fields[idx]);
    return "<" + fields[idx].getType().getName() + ">" +
           (doc != null ? "  --  " + doc : "");
  }


  /** Called after all values are set. */
  protected void postProcess() {
  }

}
