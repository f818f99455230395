/*
 * Runs a JavaScript file stored as a resource of the current database schema through the Nashorn
 * engine, and exposes Nashorn's ScriptUtils helpers and a mirror wrapper to callers. run checks a
 * runtime permission, looks up the engine by name, and hands the path to eval, which turns it into
 * a jserver schema resource URL, opens it and feeds it to the engine through URLReader.
 * ObjectMirror wraps a ScriptObjectMirror so that values passed into Nashorn are unwrapped and
 * mirror values coming back are wrapped again. ScriptResourceCS checks such URLs and splits them
 * into schema name and path, and Debug gates diagnostic output on a system property.
 */
package oracle.aurora.rdbms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.CodeSigner;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;
import jdk.nashorn.internal.runtime.Context;
import org.openjdk.nashorn.internal.runtime.ScriptFunction;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

import oracle.sql.CHAR;

public final class DbmsJavaScript
{
  public static void run(String path) throws IOException, ScriptException
  {
    // The permission check comes first, so a caller without the permission fails before any engine
    // is created or resource is read.
    checkPermissions();
    // Yields null when no engine named nashorn is registered; eval turns that into an Error.
    ScriptEngine engine = getScriptEngine();
    eval(engine, path);
  }

  public static String parse(String code,
                             String name,
                             boolean includeLoc)
  {
    // Always throws, whatever the arguments.
    throw new UnsupportedOperationException("parse");
  }

  public static String format(String format, Object[] args)
  {
    return ScriptUtils.format(format, args);
  }

  public static Object makeSynchronizedFunction(ScriptFunction func,
                                                Object sync)
  {
    return ScriptUtils.makeSynchronizedFunction(func, sync);
  }

  public static ScriptObjectMirror wrap(ScriptObject obj)
  {
    return ScriptUtils.wrap(obj);
  }

  public static Object unwrap(Object obj)
  {
    return ScriptUtils.unwrap(obj);
  }

  public static Object[] wrapArray(Object[] args)
  {
    return ScriptUtils.wrapArray(args);
  }

  public static Object[] unwrapArray(Object[] args)
  {
    return ScriptUtils.unwrapArray(args);
  }

  public static Object convert(Object obj, Object type)
  {
    return ScriptUtils.convert(obj, type);
  }

  public static boolean isJSObject(Object obj)
  {
    return obj instanceof JSObject;
  }

  public static boolean isScriptObjectMirror(Object obj)
  {
    return obj instanceof ScriptObjectMirror;
  }

  public static ObjectMirror mirror(Object obj)
  {
    // Any value that is not a ScriptObjectMirror, including null, gives null rather than a mirror.
    return isScriptObjectMirror(obj)?
      new ObjectMirror((ScriptObjectMirror)obj):
      null;
  }

  /**
   * Every mirror-valued result is returned as a fresh ObjectMirror through maybeWrap, and every
   * argument that may be an ObjectMirror is reduced to its ScriptObjectMirror through maybeUnwrap
   * before it reaches Nashorn.
   */
  public static final class ObjectMirror
    extends AbstractJSObject
    implements Bindings
  {
    public boolean       equals(Object other)
    {
      // Two ObjectMirror wrappers are equal when their wrapped mirrors are; any other value is
      // compared directly against the wrapped mirror.
      if (other instanceof ObjectMirror)
      {
        return m.equals(((ObjectMirror)other).m);
      }

      return m.equals(other);
    }

    public int           hashCode()
    {
      return m.hashCode();
    }

    public String        toString()
    {
      return m.toString();
    }

    public Object        call(Object thiz, Object... args)
    {
      // Both the receiver and the argument array are unwrapped, so an ObjectMirror receiver
      // reaches Nashorn as its underlying object.
      return maybeWrap(m.call(maybeUnwrap(thiz), maybeUnwrapArray(args)));
    }

    public Object        newObject(Object... args)
    {
      return maybeWrap(m.newObject(maybeUnwrapArray(args)));
    }

    public Object        eval(String s)
    {
      return maybeWrap(m.eval(s));
    }

    public Object        callMember(String functionName, Object... args)
    {
      return maybeWrap(m.callMember(functionName, maybeUnwrapArray(args)));
    }

    public Object        getMember(String name)
    {
      return maybeWrap(m.getMember(name));
    }

    public Object        getSlot(int index)
    {
      return maybeWrap(m.getSlot(index));
    }

    public boolean       hasMember(String name)
    {
      return m.hasMember(name);
    }

    public boolean       hasSlot(int slot)
    {
      return m.hasSlot(slot);
    }

    public void          removeMember(String name)
    {
      m.removeMember(name);
    }

    public void          setMember(String name, Object value)
    {
      m.setMember(name, maybeUnwrap(value));
    }

    public void          setSlot(int index, Object value)
    {
      m.setSlot(index, maybeUnwrap(value));
    }

    public       void    setIndexedPropertiesToExternalArrayData(ByteBuffer buf)
    {
      m.setIndexedPropertiesToExternalArrayData(buf);
    }

    public       boolean isInstance(Object obj)
    {
      return m.isInstance(maybeUnwrap(obj));
    }

    public       boolean isInstanceOf(Object clazz)
    {
      return m.isInstanceOf(clazz);
    }

    public       String  getClassName()
    {
      return m.getClassName();
    }

    public       boolean isFunction()
    {
      return m.isFunction();
    }

    public       boolean isStrictFunction()
    {
      return m.isStrictFunction();
    }

    public       boolean isArray()
    {
      return m.isArray();
    }

    public       double  toNumber()
    {
      return m.toNumber();
    }

    // Delegate Bindings methods to Nashorn implementation
    public       void    clear()
    {
      m.clear();
    }

    public       boolean containsKey(Object key)
    {
      return m.containsKey(maybeUnwrap(key));
    }

    public       boolean containsValue(Object value)
    {
      return m.containsValue(maybeUnwrap(value));
    }

    public Set<Map.Entry<String,Object>>
                         entrySet()
    {
      // A LinkedHashSet keeps the order in which the wrapped map yields its entries; each copied
      // entry is immutable and holds a wrapped value, so the returned set does not write through
      // to the script object.
      Set<Map.Entry<String,Object>> result =
        new LinkedHashSet<Map.Entry<String, Object>>();

      for (Map.Entry<String,Object> entry : m.entrySet())
      {
        String key       = entry.getKey();
        Object value     = maybeWrap(entry.getValue());

        result.add(new AbstractMap.SimpleImmutableEntry<String,Object>
                      (key, value));
      }

      return result;
    }

    public       Object  get(Object key)
    {
      return m.get(maybeUnwrap(key));
    }

    public       boolean isEmpty()
    {
      return m.isEmpty();
    }

    public       Set<String>
                         keySet()
    {
      return m.keySet();
    }

    public       Object  put(String key, Object value)
    {
      return m.put(key, maybeUnwrap(value));
    }

    public       void    putAll(Map<? extends String, ? extends Object> map)
    {
      m.putAll(map);
    }

    public       Object  remove(Object key)
    {
      return m.remove(maybeUnwrap(key));
    }

    public       boolean delete(Object key)
    {
      return m.delete(maybeUnwrap(key));
    }

    public       int     size()
    {
      return m.size();
    }

    public       Collection<Object>
                         values()
    {
      // Values are copied with mirror values wrapped, and the result is read-only, so changes must
      // go through put or remove.
      Collection<Object> m_vals = m.values();
      List<Object> values       = new ArrayList<Object>(m_vals.size());

      for (Object elt : m_vals)
      {
        values.add(maybeWrap(elt));
      }

      return Collections.unmodifiableList(values);
    }

    // Wrapped Nashorn methods
    public       Object  getProto()
    {
      return maybeWrap(m.getProto());
    }

    public       void    setProto(Object proto)
    {
      m.setProto(maybeUnwrap(proto));
    }

    public       Object  getOwnPropertyDescriptor(String key)
    {
      return maybeWrap(m.getOwnPropertyDescriptor(key));
    }

    public       String[]
                         getOwnKeys(boolean all)
    {
      return m.getOwnKeys(all);
    }

    public       ObjectMirror
                         preventExtensions()
    {
      // Returns this rather than a new wrapper so calls can be chained on the same mirror.
      m.preventExtensions();
      return       this;
    }

    public       boolean isExtensible()
    {
      return m.isExtensible();
    }

    public       ObjectMirror
                         seal()
    {
      m.seal();
      return       this;
    }

    public       boolean isSealed()
    {
      return m.isSealed();
    }

    public       ObjectMirror
                         freeze()
    {
      m.freeze();
      return       this;
    }

    public       boolean isFrozen()
    {
      return m.isFrozen();
    }

    public static boolean isUndefined(Object obj)
    {
      return ScriptObjectMirror.isUndefined(obj);
    }

    public <T> T         to(Class<T> type)
    {
      return m.to(type);
    }

    public static Object wrap(Object obj, Object homeGlobal)
    {
      // The value Nashorn returns is wrapped again, so a script object comes back as an
      // ObjectMirror instead of a bare ScriptObjectMirror.
      return maybeWrap(ScriptObjectMirror.wrap(obj, homeGlobal));
    }

    public static Object unwrap(Object obj, Object homeGlobal)
    {
      // An ObjectMirror is first reduced to its ScriptObjectMirror so Nashorn sees its own mirror
      // type.
      return ScriptObjectMirror.unwrap(maybeUnwrap(obj), homeGlobal);
    }

    public static Object[] wrapArray(Object[] args, Object homeGlobal)
    {
      return ScriptObjectMirror.wrapArray(
        maybeWrapArray(args), homeGlobal);
    }

    public static Object[] unwrapArray(Object[] args, Object homeGlobal)
    {
      return ScriptObjectMirror.unwrapArray(
        maybeUnwrapArray(args), homeGlobal);
    }

    public static boolean identical(Object obj1, Object obj2)
    {
      // Both sides are unwrapped first, so two ObjectMirror wrappers around the same script object
      // compare as identical.
      return ScriptObjectMirror.identical(
        maybeUnwrap(obj1), maybeUnwrap(obj2));
    }

    /**
     * Shared by all instances: only the first construction runs the permission check, and later
     * ones skip it.
     */
    private static boolean checked = false;

    private                  ObjectMirror(ScriptObjectMirror m)
    {
      if (!checked)
      {
        checkPermissions(); checked = true;
      }

      this.m = m;
    }

    private ScriptObjectMirror       m;

    private static Object maybeWrap(Object val)
    {
      if (val instanceof ScriptObjectMirror)
        return new ObjectMirror((ScriptObjectMirror)val);
      else
        return val;
    }
    
    private static Object maybeUnwrap(Object val)
    {
      if (val instanceof ObjectMirror)
        return ((ObjectMirror)val).m;
      else
        return val;
    }

    private static Object[] maybeWrapArray(Object[] args)
    {
      // Null or empty input is returned as the same array; otherwise a new array is built and the
      // caller's array is left unchanged.
      if (args == null || args.length == 0)
      {
        return       args;
      }
      else
      {
        Object[] newArgs = new Object[args.length];
        int      index   = 0;
        for (Object obj: args)
        {
          newArgs[index++] = maybeWrap(obj);
        }

        return       newArgs;
      }
    }

    private static Object[] maybeUnwrapArray(Object[] args)
    {
      // Same contract as maybeWrapArray: null or empty comes back unchanged, anything else is
      // copied with each ObjectMirror replaced by its wrapped mirror.
      if (args == null || args.length == 0)
      {
        return       args;
      }
      else
      {
        Object[] newArgs = new Object[args.length];
        int      index   = 0;
        for (Object obj: args)
        {
          newArgs[index++] = maybeUnwrap(obj);
        }

        return       newArgs;
      }
    }
  }

  private DbmsJavaScript()
  {
    // To prevent instantiation
  }

  private static ScriptEngine getScriptEngine()
  {
    ScriptEngineManager factory = new ScriptEngineManager();
    // ScriptEngineManager returns null when no registered engine has this name.
    return factory.getEngineByName("nashorn");
  }

  private static Object eval(final ScriptEngine engine, String path)
    throws IOException, ScriptException
  {
    // A missing engine is an Error, but a null path simply evaluates nothing and yields null.
    if (engine == null)
    {
      throw new Error("No engine");
    }
    else if (path == null)
    {
      return null;
    }

    // Set filename to path
    engine.put("javax.script.filename", path);

    // Convert to resource
    if (path.startsWith("/"))
    {
      // An absolute path becomes relative to a ROOT directory: "/a/b.js" becomes "ROOT/a/b.js",
      // and ScriptResourceCS strips the ROOT part again when it parses the URL.
      path  = "ROOT" + path;
    }

    // Get URL speced based on current schema
    ClassLoader jsResLoader = Thread.currentThread().getContextClassLoader();
    // Debug
    if (Debug.on())
    {
      System.out.println("DbmsJavaScript loader: " + jsResLoader);
    }

    Schema    currentSchema       = Schema.currentSchema();
    if (currentSchema == null)
    {
      throw new Error("No current schema");
    }

    CHAR      currentSchemaName   = currentSchema.name();
    if (currentSchemaName == null)
    {
      throw new Error("No current schema name");
    }

    String    currentSchemaNameStr= currentSchemaName.toString();
    if (currentSchemaNameStr == null)
    {
      throw new Error("Bad current schema name");
    }

    // Do not allow schema names with "/" in them
    if (currentSchemaNameStr.indexOf("/") > -1)
    {
      throw new Error("DbmsJavaScript unsupported " +
                      "for schemas with names " +
                      "containing '/'");
    }

    // Locate resource from class loader
    String    URLString  = "jserver:/resource/schema/" +
                           currentSchemaNameStr +
                           "/" + path;
    URL       url        = jsResLoader.getResource(URLString);
    // Debug
    if (Debug.on())
    {
      System.out.println("DbmsJavaScript url: " + url);
    }

    if (url == null)
    {
      throw new Error("No such resource found");
    }

    // Evaluate script in engine
    return engine.eval(new URLReader(new BufferedReader
      (new InputStreamReader(url.openStream())), url));
  }

  /**
   * A Reader that forwards reads and close to the wrapped reader and also carries the URL the text
   * came from; the reader methods never use the URL.
   */
  final static class URLReader
    extends Reader
  {
    final URL url;
    private final Reader reader;

    public URLReader(Reader reader, URL url)
    {
      this.reader = reader;
      this.url = url;
    }

    public int read(char[] cbuf, int off, int len)
      throws IOException
    {
      return this.reader.read(cbuf, off, len);
    }

    public void close() throws IOException
    {
      this.reader.close();
    }
  }

  private static void checkPermissions()
  {
    // The check runs only when a SecurityManager is installed; with none, every caller passes.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
    {
      sm.checkPermission(new RuntimePermission
        ("oracle.DbmsJavaScriptUser"));
    }
  }

  /**
   * Turns a jserver resource URL into the schema name and path it names; make must validate and,
   * where needed, rewrite the URL before the constructor parses it.
   */
  final static class ScriptResourceCS
    extends Context.ScriptResourceCS
  {
    public static final String PREFIX     = "jserver:/resource/";
    public static final String PREFIX_SC  = "jserver:/resource/schema/";
    public static final String PREFIX_DYN = "jserver:/resource/dynamic/";

    private final String schemaName;
    private final String path;

    static ScriptResourceCS make(URL url)
    {
      url = validateTransformUrl(url);

      return new ScriptResourceCS(url);
    }

    private ScriptResourceCS(URL url)
    {
      // No location URL or code signers are passed to the superclass; the parsed schema name and
      // path are kept in this subclass.
      super(null, (CodeSigner[])null);

      String locationStr = url.toString();

      if (locationStr == null ||
        !locationStr.startsWith(PREFIX_SC))
      {
        throw new Error("URL is not legal schema resource: " + url);
      }
      else
      {
        // Eat PREFIX_SC
        locationStr = locationStr.substring(PREFIX_SC.length());

        // e.g.,
        //
        // SYS/f.js
        // SYS/ROOT/f.js (converted to this by DbmsJavaScript.run)
        // OTHERSC/f.js
        // OTHERSC/ROOT/f.js (converted to this by DbmsJavaScript.run)

        // First, split off the schema name
        int slash_idx = -1;

        // A result below 1 rejects both a remainder with no slash (-1) and one that starts with a
        // slash (0), which would leave an empty schema name.
        if ((slash_idx = locationStr.indexOf('/')) < 1)
        {
          // E.g., f.js
          throw new Error("URL is not legal schema resource: " + url);
        }

        // Example: "SYS/ROOT/f.js" gives slash_idx 3, schema name "SYS", then "ROOT/f.js", and
        // after the four ROOT characters are removed the path is "/f.js".
        schemaName = locationStr.substring(0, slash_idx);

        // Now, leave the root, if any
        locationStr = locationStr.substring(slash_idx + 1);
        if (locationStr.startsWith("ROOT"))
        {
          locationStr = locationStr.substring(4);
        }

        // The rest is what is left
        this.path = locationStr;
      }
    }

    public String getSchemaName()
    {
      return schemaName;
    }

    public String getPath()
    {
      return path;
    }

    private static URL validateTransformUrl(URL url)
    {
      if (url == null)
      {
        throw new Error("URL of script resource must not be null");
      }

      String locationStr = url.toString();

      // The URL must use the jserver protocol, lie under the resource prefix and end in ".js";
      // anything else is rejected as an Error.
      if (locationStr == null || 
        !url.getProtocol ().equals("jserver") ||
        !locationStr.startsWith(PREFIX) ||
        !locationStr.endsWith (".js"))
      {
        throw new Error("URL is not legal schema resource: " + url);
      }

      // The following must be true of the URL:
      //
      // jserver:/resource/dynamic/...
      // jserver:/resource/schema/SYS/...
      //
      // The first must be changed to use current schema,
      // and the second must be checked against current
      // schema.

      if (locationStr.startsWith(PREFIX_DYN))
      {
        // A dynamic URL is moved into the current schema: "jserver:/resource/dynamic/x.js" becomes
        // "jserver:/resource/schema/" followed by the current schema's string form, then "/x.js".
        try
        {
          locationStr = PREFIX_SC +
            Schema.currentSchema().toString () + "/" +
            locationStr.substring(PREFIX_DYN.length());
          url = new URL(locationStr);
        }
        catch (MalformedURLException e)
        {
          throw new Error("URL is not legal schema resource: " +
                          locationStr);
        }
      }
      else if (locationStr.startsWith(PREFIX_SC))
      {
        // A schema URL is accepted only when it names the current schema; the trailing slash stops
        // one schema name from matching another that starts with the same letters.
        if (!locationStr.startsWith(PREFIX_SC +
          Schema.currentSchema().toString() + "/"))
        {
          throw new Error("URL is not local schema resource: " + url);
        }
      }

      // URLs under the resource prefix that are neither dynamic nor schema URLs pass through
      // unchanged.
      return url;
    }
  }

  private static final class Debug
  {
    private static String  debug;
    private static boolean debug_set = false;

    /**
     * The property is read once and cached. A value of "all" or any value containing the keyword
     * turns output on; with no property set, output stays off.
     */
    private static boolean on(String kwd)
    {
      if (!debug_set)
      {
        debug     = 
          System.getProperty("oracle.aurora.javascript.debug");
        debug_set = true;
      }

      return (debug != null &&
              (debug.equals("all") || debug.indexOf(kwd) > -1));
    }

    private static boolean on()
    {
      // Because indexOf("") is 0, this is true whenever the property is set to any value.
      return on("");
    }
  }
}
