/*
 * Implements the environment hooks of a database-resident JVM, routing class, resource, locale,
 * class-loader and security requests to schema-aware handles (Handle, ClassHandle, Schema),
 * DbmsJava, OracleClassLoader and native methods. Locale state lives in static fields:
 * getDefaultLocaleImpl lazily derives a locale from the session's language and territory,
 * setDefaultLocaleImpl pushes one into the session with ALTER SESSION, and both record it through
 * setLocaleProperties. Class and resource loading maps jserver and jar:jserver URLs back to stored
 * handles so classes can be loaded straight from them. Security hooks build grant instructions for
 * denied permissions and pass connection, network and file checks to native code.
 */
package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Member;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import oracle.aurora.rdbms.security.SchemaProtectionDomain;
import oracle.aurora.rdbms.url.jserver.Handler;
import oracle.aurora.rdbms.url.jserver.JserverURLConnection;
import oracle.aurora.util.SeekableBufferedInputStream;
import oracle.aurora.vm.CachedLocaleData;
import oracle.aurora.vm.CachedLocales;
import oracle.aurora.vm.ClassNotResolvedException;
import oracle.aurora.vm.EnvironmentSpecific;
import oracle.aurora.vm.HotLoader;
import oracle.aurora.vm.IUHandle;
import oracle.aurora.vm.OracleRuntime;
import oracle.aurora.vm.VMClassHandle;
import oracle.aurora.zephyr.vm.VMClassReference;
import oracle.gss.util.NLSLocale;
import oracle.i18n.text.OraMapTable;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.CHAR;

import jdk.internal.loader.Resource;

public class EnvironmentSpecificImpl extends EnvironmentSpecific {
 
  // Trigger the error for non-standard security properties
  static {
    // The flag lives in EnvironmentSpecificImplReadOnly, which setPerhapsNonStandardPropsImpl also
    // writes, so a value set before this class initializes is acted on here exactly once.
    if (EnvironmentSpecificImplReadOnly.perhapsNonStandardProps)
      OracleRuntime.noteNonStandardSecurityProperties();
  }

  /**
   * Stores a new instance in the shared static EnvironmentSpecific.impl field, making it the
   * active implementation.
   */
  private static void install ()
  { EnvironmentSpecific.impl =  new EnvironmentSpecificImpl(); }

  /**
   * Returned as is by bootstrapResourceClassPathImpl; its single entry is the SYS schema's
   * resource root under the jserver protocol.
   */
  private static final String bootstrapResourceClassPath[] = {
      "jserver:/resource/schema/SYS/" };

  private static final OraMapTable dummyOraMapTable 
    = EnvironmentSpecificImplReadOnly.dummyOraMapTable;

  private static native String getDefaultFileEncoding();

  /**
   * Maps the name through the NLS charset table; when that gives null or the empty literal, the
   * native default file encoding is used instead.
   */
  protected String normalizeFileEncodingImpl (String unnormalized) {
    String enc = nlslocale.getJavaCharset(unnormalized);
    if (enc == null || enc == "")
      enc = getDefaultFileEncoding();
    return enc;
  }

  /**
   * The switch turns the IUHandle kind into the internal handle type code, and any other kind
   * yields null. A class handle for forClass gives a first lookup in that class's schema; on a
   * miss, extra picks the schema.
   */
  protected IUHandle lookupIUHandleImpl (String name, 
                                         int type,
                                         Class forClass,
                                         Object extra)
  { int ourType = 0;
    // Map the requested kind to the handle type
    switch (type) {
    case IUHandle.SOURCE:
      ourType = 28;
      break;
    case IUHandle.CLASS:
      ourType = 29;
      break;
    case IUHandle.RESOURCE:
      ourType = 30;
      break;
    default:
      return null;
    }
    if (forClass != null) {
      ClassHandle h = ClassHandle.lookup(forClass);
      if (h != null) {
        Handle rh = Handle.lookup(name, h.schema(), ourType);
        if (rh != null)
           return rh;
      }
    }
    // A String or CHAR extra names the schema; null or any other type uses the lookup without a
    // schema. Example: type CLASS, forClass null, extra "SCOTT" gives Handle.lookup(name,
    // Schema.lookup("SCOTT"), 29).
    return extra == null
           ? Handle.lookup(name, ourType)
           : extra instanceof String
             ? Handle.lookup(name, Schema.lookup((String) extra), ourType)
             : extra instanceof CHAR
               ? Handle.lookup(name, Schema.lookup((CHAR) extra), ourType)
               : Handle.lookup(name, ourType);
  }

  protected int lookupIUHandleForCompilerImpl(String fullname, boolean derived, boolean ignoreCase, IUHandle from, IUHandle[] results)  
  { return Handle.lookupHandleForCompiler(fullname, derived, ignoreCase, (Handle) from, results);
  }

  protected SecurityManager securityManagerImpl () {
    return new SecurityManagerImpl();
  }

  /**
   * Only an installed SecurityManagerImpl supplies its own policy table; with any other manager or
   * none, the passed policy comes back unchanged.
   */
  protected Policy getPolicyTableImpl (Policy p) {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null && sm instanceof SecurityManagerImpl) 
    { p = ((SecurityManagerImpl) sm).getPolicyTable();
    }
    return p;
  }

  protected void setStaticPermissionFlagImpl (Policy p) {
  }

  /**
   * System properties are fetched inside doPrivileged so the read runs with this class's
   * permissions rather than the caller's. Caching the locale in defaultLocale means later
   * getDefaultLocaleImpl calls skip the session query.
   */
  private void setLocaleProperties (final Locale locale) {
    Properties p = 
      (Properties)
      AccessController.doPrivileged 
        (new PrivilegedAction() {
              public Object run() { return System.getProperties(); } });
    p.put("user.language", locale.getLanguage());
    p.put("user.region", locale.getCountry());
    defaultLocale = locale;
  }

  /**
   * The debug check exists only on SecurityManagerImpl; with any other manager or none, this does
   * nothing.
   */
  protected void checkCanDebugImpl () {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null && sm instanceof SecurityManagerImpl) 
    { ((SecurityManagerImpl) sm).checkCanDebug(); }
  }

  /**
   * Returns null when cl is null, has no class handle, or has no source it was derived from.
   */
  protected InputStream sourceInputStreamImpl (Class cl)
    throws IOException
  { InputStream input = null;
    if (cl != null) {
      ClassHandle classHandle = ClassHandle.lookup(cl);
      if (classHandle != null) {
        try { 
 	  SourceHandle sourceHandle = classHandle.derivedFrom();
	  if (sourceHandle != null)
	    input = sourceHandle.inputStream();
	}
	// We treat source changed like source does not exist.
        catch (ObjectTypeChangedException oe) { } 
      }
    }
    return input;
  }

  /**
   * Maps between database language/territory names and Java locales and charsets.
   */
  private static NLSLocale nlslocale = NLSLocale.getInstance();

  /**
   * Null until resolved by getDefaultLocaleImpl or set through setLocaleProperties.
   */
  private static Locale defaultLocale = null;

  /**
   * Reentrancy guard, true only while the default locale is being computed.
   */
  private static boolean settingDefaultLocale = false;

  protected Locale getDefaultLocaleImpl() {
    if (defaultLocale == null)
    {
      // Before the NLS table exists, or during a nested call made while computing, Locale.US is
      // returned and nothing is cached, so a later call tries again.
      if (nlslocale == null || settingDefaultLocale)
       // bootup state
       return Locale.US;
      try {
        // Set before the session query so any nested call takes the US fallback instead of
        // recursing; the finally clears it even if the lookup throws.
        settingDefaultLocale = true;
        String[] LangAndTerr = new String[2];
        DbmsJava.getLangAndTerr(LangAndTerr);
        defaultLocale = nlslocale.getJavaLocale(LangAndTerr[0],LangAndTerr[1]);
        setLocaleProperties(defaultLocale);
      }
      finally {
        settingDefaultLocale = false;   
      } 
    }
    return defaultLocale;
  }

  /**
   * Each ALTER SESSION is issued only when the NLS mapping yields a name for the locale.
   */
  protected void setDefaultLocaleImpl (Locale locale) {

    Connection connection = null;
    Statement stmt = null;


    // Any SQLException, including one from closing the statement, is logged and rethrown as an
    // InternalError carrying the cause, so setLocaleProperties runs only after the session changes
    // succeed.
    try {
      try {
        connection = new OracleDriver().defaultConnection();
        stmt = connection.createStatement();	

        String lang = (String)nlslocale.getNLSLanguage(locale);
        if (lang != null) {
          lang = "ALTER SESSION SET NLS_LANGUAGE = '" + lang + "'";
          stmt.execute(lang);
        }
        String terr = (String) nlslocale.getNLSTerritory(locale);
        if (terr != null) {
          terr = "ALTER SESSION SET NLS_TERRITORY = '" + terr + "'";
          stmt.execute(terr);
        }
      }
      finally {
        if (stmt != null) stmt.close();
      }   
    }     
    catch (SQLException ex) {
      String msg = "Unexpected exception "+ex+"in EnvironmentSpecificImpl.setDefaultLocaleImpl("+locale+")";
      System.err.println(msg);
      ex.printStackTrace();
      InternalError err = new InternalError(msg);
      err.initCause(ex);
      throw err;
    }

    setLocaleProperties(locale);
  }

  protected String[] bootstrapResourceClassPathImpl () {
    return bootstrapResourceClassPath;
  }

  /**
   * Tries to load the class directly from a stored handle instead of from raw bytes, returning
   * null when no direct route applies.
   */
  protected Class classFromURLResourceImpl (Resource res) 
    throws ClassNotFoundException 
  { 
    Class c = null;
    URL   resu = res.getURL();

    String protocol = resu.getProtocol();
    // For jar: URLs whose code source is a jserver URL, only class-path jars not marked for
    // private loading are resolved here; any exception in this branch just leaves c null.
    if (protocol.equals("jar")) {
     // Avoid a search of the class path when res is an entry
     // of a loaded jar file.
      URL  csu = res.getCodeSourceURL();
      if (csu.getProtocol().equals("jserver")) {
        try {
          JserverURLConnection conn = (JserverURLConnection) csu.openConnection();
	  conn.connect();
          int kind = conn.getKind();
          if (kind == 31) {
            if (conn.classPathURL()
                && !conn.loadPrivate()) {
	      String entryName = ((JarURLConnection) resu.openConnection()).getEntryName();
	      // Classes are looked up without the .class extension.
	      if (entryName.endsWith(".class"))
                  entryName = entryName.substring(0, entryName.length() - 6);
	      // The class is looked up by entry name in the schema that holds the jar.
	      c = Handle.lookupClass(
	           entryName,
	           conn.getSchema())
	         .loadClass();
	    }
	  }
        }
        catch(Exception e) {
  	  // Fall back gracefully.
        }	
      }
    }
    else
      if (protocol.equals("jserver")) {
	try {
          JserverURLConnection conn = (JserverURLConnection) resu.openConnection();
	  conn.connect();
          if (!conn.rjbc()) {
	     // Expects the resource stream to be a SeekableBufferedInputStream over a HandleInput; any
	     // other stream raises ClassCastException, which is not caught here.
	     c =  ((HandleInput) ((SeekableBufferedInputStream) res.getInputStream())
	                             .getInternalStream())
                     .getHandle()
                     .loadClass();
          }
        }
	catch (IOException ioe) { throw new ClassNotFoundException(res.getURL().toString(), ioe); }
        catch (ObjectTypeChangedException otce) {
          throw new ClassNotFoundException(res.getURL().toString(), otce);
        }
      }
    return c;
  }

  protected ClassLoader assignClassLoaderImpl (Class c) {
    return OracleClassLoader.assignClassLoader(c);
  }

  protected ClassLoader getSystemClassLoaderImpl (ClassLoader scl, ClassLoader pscl) {
    return OracleClassLoader.getSystemClassLoader(scl,pscl);
  }

  protected ClassLoader getDefaultClassLoaderImpl () {
    return OracleClassLoader.get(Resolver.defaultResolver(), null, false, false, null);
  }

  protected Class ownerProtectionDomainImpl () {
    return SchemaProtectionDomain.theClass;
  }

  protected Class fabricateProtectionDomainImpl () {
    return SchemaProtectionDomain.theClass;
  }

  /**
   * True only for a non-null domain whose code source is a DbmsJavaScript script resource code
   * source.
   */
  private boolean isScriptPD (ProtectionDomain pd) {
    return pd != null &&
	   (Object) pd.getCodeSource() instanceof DbmsJavaScript.ScriptResourceCS;
  }	

  /**
   * Builds the denial message and, when the domain maps to a schema, appends a ready-to-run grant
   * call. The full message goes to native tracking, and only the grant text, or null, is returned.
   * Example: SCOTT denied FilePermission "/tmp/x" "read" whose class is in SYS gives
   * dbms_java.grant_permission( 'SCOTT', 'SYS:java.io.FilePermission', '/tmp/x', 'read' ).
   */
  protected String instructionsForImpl (ProtectionDomain pd, Permission perm) {
    String addendum = null;
    String schemaName = null;
    StringBuffer gMessage = new StringBuffer();
    String message = 
      "the Permission " + perm + " has not been granted to " + pd + ". ";
    if (pd instanceof SchemaProtectionDomain)
      schemaName = "" +((SchemaProtectionDomain) pd).getSchema();
    else if (isScriptPD(pd)) {
      DbmsJavaScript.ScriptResourceCS scs = (DbmsJavaScript.ScriptResourceCS) (Object) pd.getCodeSource();
      gMessage.append(scs.getSchemaName() + " resource " + scs.getPath() + ". ");
      schemaName = scs.getSchemaName();
    }
    if (schemaName != null) {
      gMessage.append(
        "The PL/SQL to grant this is " + 
          "dbms_java.grant_permission( ");
      gMessage.append("'").append(schemaName).append("', ");
      Class pClass = perm.getClass();	
      // The grant names the permission class qualified by the schema that owns it, as
      // "schema:class".
      Schema pSchema = ClassHandle.lookup(perm.getClass()).schema();
      gMessage.append("'").append(pSchema).append(":");
      gMessage.append(pClass.getName()).append("', ");
      String target = perm.getName();
      if (target == null) gMessage.append("null, ");
      else gMessage.append("'").append(target).append("', "); 
      String action = perm.getActions();
      if (action == null) gMessage.append("null ");
      else gMessage.append("'").append(action).append("' ");
      gMessage.append(")");
      addendum = gMessage.toString();
      message = message + addendum;
    }
    trackSecurityException(message);
    return addendum;
  }

  private native void trackSecurityException(String message);

  protected Class classForNameAndSchemaImpl(String className, String schemaName)
    throws ClassNotFoundException {
    return DbmsJava.classForNameAndSchema(className,schemaName);
  }

  protected Class classForNameAndSchemaImpl(String className, int schemaIndicator)
    throws ClassNotFoundException {
    return DbmsJava.classForNameAndSchema(className,Schema.lookup(schemaIndicator));
  }

  /**
   * Only a plain ClassNotFoundException from the primary schema leads to a lookup in the alternate
   * schema. ExecutePermissionException and ClassNotResolvedException are rethrown with their stack
   * traces refilled here, so they end the search.
   */
  protected Class classForNameAndSchemaImpl(String className, 
                                            int schemaIndicator, 
                                            int alternateSchemaIndicator)
   throws ClassNotFoundException 
  { Class cl = null;

    try  
    { cl =  classForNameAndSchemaImpl(className, schemaIndicator); 
    }
    catch(ExecutePermissionException e) 
    { throw (ExecutePermissionException) e.fillInStackTrace(); }
    catch(ClassNotResolvedException e) 
    { throw (ClassNotResolvedException) e.fillInStackTrace(); }
    catch(ClassNotFoundException e) 
    { cl = classForNameAndSchemaImpl(className, alternateSchemaIndicator); }

    return cl;    
  }

  protected int ownerIDImpl (Class cl) {
    return DbmsJava.ownerID(cl);
  }

  /**
   * Returns the empty string when the owner id is -1 or matches no schema.
   */
  protected String ownerImpl (Class cl) {
    int ownerID = ownerIDImpl(cl); 
    if (ownerID == -1) return "";
    Schema schema = Schema.lookup(ownerID);
    if (schema == null)
      return "";
    else 
      return schema.toString();
  }

  /**
   * Returns the Hashtable stored as shared data under name in the owner's schema, or null when
   * none exists or its stored class cannot be found.
   */
  protected Hashtable CLDKeyGetRootImpl (String name, int ownerID) {
    Hashtable hash = null;
    Schema schema = Schema.lookup(ownerID);
    SharedDataHandle sdh = Handle.lookupSharedData(name, schema);
    if (sdh != null)
      try { hash = (Hashtable) sdh.access(); }
      catch (ClassNotFoundException e) { }
    return hash;
  }

  /**
   * The entry is stored with a flag telling whether HotLoader is initializing; any failure becomes
   * an InternalError, so a normal return always reports true.
   */
  protected boolean CLDKeySaveImpl (String name, int ownerID, Hashtable hash) {
    boolean success = false;
    Schema schema = Schema.lookup(ownerID);
    try {
        SharedDataHandle.create(name, 
                                schema, 
                                hash,
                                HotLoader.isIniting(),
                                true);
      success = true;
    }
    catch (Exception e) {
      String msg = "Unexpected exception "+e+"in EnvironmentSpecificImpl.CLDKeySaveImpl("+name+", "+ownerID+", "+hash+")";
      System.err.println(msg);
      e.printStackTrace();
      InternalError err = new InternalError(msg);
      err.initCause(e);
      throw err;
    }
    return success;
  }

  /**
   * Returns false only when no entry exists; a failed drop becomes an InternalError.
   */
  protected boolean CLDKeyRemoveImpl (String name, int ownerID) {
    boolean success = false;
    Schema schema = Schema.lookup(ownerID);
    SharedDataHandle sdh = Handle.lookupSharedData(name, schema);
    if (sdh != null) {
      try { sdh.drop(); success = true; }
      catch (Exception e) {
	      String msg = "Unexpected exception "+e+"in EnvironmentSpecificImpl.CLDKeyRemoveImpl("+name+", "+ownerID+")";
	      System.err.println(msg);
	      e.printStackTrace();
	      InternalError err = new InternalError(msg);
	      err.initCause(e);
	      throw err;
      }
    }
    return success;
  }

  protected IUHandle getMethodToJitImpl(int methodNumber, 
                                        int [] methodIndices, 
                                        Member [] methodObjects) {
    return Handle.getMethodToJit(methodNumber, methodIndices, methodObjects);
  }

  /**
   * jserver URLs get this package's handler, and file URLs the JDK's internal file handler.
   */
  protected void populateURLHandlersImpl (Hashtable handlers) {
    handlers.put("jserver", new oracle.aurora.rdbms.url.jserver.Handler());
    handlers.put("file", new sun.net.www.protocol.file.Handler());
  }

  protected void initForHotLoadingImpl () {
    oracle.aurora.rdbms.security.PolicyTable.initForHotLoading();
  }

  protected void initializeOracleDriverImpl () {
    OracleDriver.getCompileTime();
  }

  protected String rjbcNormalizeImpl (String name) {
    return DbmsJava.rjbcNormalize(name);
  }

  protected boolean initSecurityFromResourceImpl () {
    return true;
  }

  public CachedLocales cachedLocalesData () {
    return new CachedLocaleData();
  }

  public CachedLocales cachedLocalesData (String name) {
    return new CachedLocaleData(name); 
  }

  public CachedLocales cachedLocalesData (String prefix, String name) {
    return new CachedLocaleData(prefix, name);
  }
  
  protected Object localClassReferences_ (Object ref) {
    VMClassReference classRef = (VMClassReference) ref;
    return HandleClassReference.localReferences(classRef);
  }

  protected Object asVMClass_ (VMClassHandle  clRef) {
    return HandleClassReference.vmClass((ClassHandle) clRef);
  }

  protected URL getPerhapsTransformedURLImpl (Resource res, boolean mustBeBootstrap)
  { 
    URL resurl = null;
    if (res != null)
         resurl = perhapsTransformURL(res.getURL(), mustBeBootstrap);
    return resurl;
  }

  /**
   * Rewrites the URL of an object loaded from a jar into
   * jar:jserver:/jar/schema/<schema>/<jar>!/<name>; other objects keep their URL, and null comes
   * back unchanged. Example: entry pkg/A.class of lib.jar in SCOTT gives
   * jar:jserver:/jar/schema/SCOTT/lib.jar!/pkg/A.class.
   */
  static URL perhapsTransformURL (URL url, boolean mustBeBootstrap) {
    if (url == null) return url;
    try { 
      JserverURLConnection js = (JserverURLConnection) url.openConnection();  
      // With mustBeBootstrap set, a non-bootstrap object yields null instead of a URL.
      if (!mustBeBootstrap || js.isBootstrap()) { 
        String jarname = js.jarName();	  
	if (jarname != null) { 
	  String name = js.getName();
	  String schema = js.getSchema().toString();
	  url = new URL("jar:jserver:/jar/schema/"+schema+"/"+ jarname+"!/"+name);
	}
      }
      else return null;
    }
    catch (MalformedURLException mue)
    {
      String msg = "Malformed URL from perhapsTransformURL("+url+")";
      System.err.println(msg);
      mue.printStackTrace();
      InternalError err = new InternalError(msg);
      err.initCause(mue);
      throw err;
    }
    catch (IOException ioe) {
      String msg = "Unexpected IOException "+ioe+" from perhapsTransformURL("+url+")";
      System.err.println(msg);
      ioe.printStackTrace();
      InternalError err = new InternalError(msg);
      err.initCause(ioe);
      throw err;
    }
    return url;
  }

  public void _startJMX () {
    JMXAgent.startOJVMAgent(null, null, null);
  }

  protected void setPerhapsNonStandardPropsImpl (boolean status) {
    // The static initializer reads this flag only once, at class load, so a later change here is
    // not acted on by it.
    EnvironmentSpecificImplReadOnly.perhapsNonStandardProps = status; 
  }

  /**
   * The url argument is replaced: only a DbmsJavaScript.URLReader supplies one. jserver URLs get a
   * script resource code source, which isScriptPD later recognizes; anything else, including null,
   * gets an unsigned plain CodeSource.
   */
  protected CodeSource scriptCSImpl(URL url, Reader reader) {
    if (reader instanceof DbmsJavaScript.URLReader) {
      url = ((DbmsJavaScript.URLReader) reader).url;
    } else {
      url = null;
    }
    return (url != null && url.getProtocol().equals("jserver"))          
			? (CodeSource) (Object) DbmsJavaScript.ScriptResourceCS.make(url)
			: new CodeSource(url, (CodeSigner[])null);
  }

  protected void checkConnectImpl(URL url, URLStreamHandler handler, boolean isJar) {
    if (checkConnectCanSkip()) return;
    if (url == null)
      throw new IllegalArgumentException("URL is Null");
    if (handler == null)
      throw new IllegalArgumentException("Handler is Null");
    String protocol = url.getProtocol();
    // jserver URLs served by this package's handler, and jar entries under the SYS schema, need no
    // connect check.
    if (handler instanceof Handler && "jserver".equalsIgnoreCase(protocol))
      return;
    // Jar entries loaded into the SYS schema need no check
    if (isJar)
    { String urlString = url.toString();
      if (urlString.startsWith("jar:jserver:/jar/schema/SYS/"))
        return;
    }
    int port = url.getPort();
    boolean is_https =
      "https".equals(protocol);
    if (port == -1) port = url.getDefaultPort();
    String url_string = protocol+"://"+url.getHost()+":"+port;
    checkConnect0(url_string, protocol, port, is_https);
  }

  /**
   * The host-and-port form has no protocol and is never treated as HTTPS.
   */
  protected void checkConnectImpl(String host, int port, int comeFromWhere) {
    if (checkConnectCanSkip()) return;
    checkConnect0(host, null, port, false);
  }
  private native boolean checkConnectCanSkip();
  private native void checkConnect0(String host, String protocol, int port, boolean isHttps);

  protected boolean checkNetworkLockdownImpl(String hostname, int port, short protocolNum) {
    return checkNetworkLockdown0(hostname, port, protocolNum);
  }

  private native boolean checkNetworkLockdown0(String hostname, int port, short protocolNum);

  protected void checkFileAccessImpl(String filePath)
  { checkFileAccess0(filePath); }

  private native void checkFileAccess0(String filePath);
}
