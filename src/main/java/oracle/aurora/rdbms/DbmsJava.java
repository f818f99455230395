package oracle.aurora.rdbms;

import java.io.InputStream;
import java.sql.SQLException;

import oracle.aurora.vm.ClassNotResolvedException;

/**
 * Static entry points into the kernel's Java support: roles, short names, jars and the
 * session's language. Answers the classes of this package can give are computed here; the rest
 * come from the host.
 */
public class DbmsJava
{
  private DbmsJava() {}

  /**
   * The text of the kernel's last error while loading or dropping a jar.
   */
  public static String jarLoadingRdbmsErrorMessage;

  /**
   * Owner numbers of the roles granted to the owner; with enabledOnly, only those enabled in
   * the session.
   */
  public static native int[] grantedRoles(int ownerNumber, boolean enabledOnly);

  public static native boolean hasRole_(int schemaNumber, int roleNumber);

  /**
   * The class of this name stored in the schema, loaded; a name "SCHEMA:name" gives the class
   * of that schema.
   *
   * @exception ExecutePermissionException if the current schema may not execute it.
   * @exception ClassNotResolvedException if it is there but could not be loaded.
   */
  public static Class classForNameAndSchema(String name, Schema schema)
    throws ClassNotFoundException
  {
    // colon > 0, so a leading colon is not a schema prefix. The part after the first colon is
    // looked up in the named schema; if that schema is unknown, the null schema fails below.
    int colon = name.indexOf(':');
    if (colon > 0)
      return classForNameAndSchema(name.substring(colon + 1), Schema.lookup(name.substring(0, colon)));
    if (schema == null)
      throw new ClassNotFoundException(name + ": no such schema");
    // The schema keeps class names with slashes, e.g. "a.b.C" is looked up as "a/b/C".
    ClassHandle h = Handle.lookupClass(name.replace('.', '/'), schema);
    // A class missing from SYS or PUBLIC is loaded by this class's own loader, without
    // initialising it.
    if (h == null && (schema.ownerNumber() == Schema.SYSTEM_OWNER_NUMBER
                      || schema.ownerNumber() == Schema.PUBLIC_OWNER_NUMBER))
      return Class.forName(name, false, DbmsJava.class.getClassLoader());   // the VM's own classes are SYS's, with PUBLIC synonyms
    if (h == null)
      throw new ClassNotFoundException(name + " not found in " + schema);
    Class c;
    try {
      // A schema's own classes need no grant; any other current schema needs execute privilege.
      Schema current = Schema.currentSchema();
      if (!current.equals(schema) && !h.hasExecutePrivilege(current))
        throw new ExecutePermissionException(name + " in " + schema
                                             + " has not granted execute privilege to "
                                             + current);
      c = h.loadClass();
    }
    catch (ObjectTypeChangedException e) {
      throw new ClassNotFoundException(name + " (class changed)");
    }
    if (c == null) throw new ClassNotResolvedException(name + " in " + schema);
    return c;
  }

  /**
   * @exception IllegalArgumentException if there is no schema of that name.
   */
  public static Class classForNameAndSchema(String name, String schemaName)
    throws ClassNotFoundException
  {
    // Unlike the Schema overload, an unknown schema name is an argument error, not
    // ClassNotFoundException.
    Schema schema = Schema.lookup(schemaName);
    if (schema == null)
      throw new IllegalArgumentException(schemaName + ": no such schema");
    return classForNameAndSchema(name, schema);
  }

  /**
   * The owner number of the schema the class was loaded from, or -1.
   */
  public static int ownerID(Class c)
  {
    ClassHandle h = ClassHandle.lookup(c);
    return h == null ? -1 : h.schema().ownerNumber();
  }

  /**
   * The jar the class was loaded from, or null.
   */
  public static String jarName(Class c)
  {
    ClassHandle h = ClassHandle.lookup(c);
    return h == null ? null : h.jarName();
  }

  /**
   * While a jar is being loaded, its name, which prefixes the names of its members.
   */
  public static native String jarNameToPrepend();

  /**
   * The full name of an object from its short name in the dictionary; names that were never
   * shortened come back as they are.
   */
  public static native String longName(String name);

  /**
   * The name under which the dictionary keeps an object of this full name.
   */
  public static native String shortName(String name);

  /**
   * The session's NLS language and territory, into langAndTerr[0] and [1].
   */
  public static native void getLangAndTerr(String[] langAndTerr);

  public static native String rjbcNormalize(String name);

  public static native InputStream getRJBCStream(String name) throws SQLException;

  /**
   * The contents of the jar loaded under this name into the schema.
   */
  public static native InputStream getJarStream(String name, Schema schema) throws SQLException;

  /**
   * Starts loading the jar: the kernel keeps it and, until finishLoadingJar, creates its members
   * with names prefixed by the jar's. Gives a status; on failure the text is in
   * jarLoadingRdbmsErrorMessage.
   */
  public static native int startLoadingJar(String name, Schema schema, String path, int flags,
                                           InputStream contents);

  public static native int finishLoadingJar(int flags);

  public static native int jarStatus(String name, Schema schema);

  public static native int dropJar(String name, Schema schema);
}
