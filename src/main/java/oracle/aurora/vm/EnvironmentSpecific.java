/*
 * A static facade that forwards environment-dependent operations to one lazily created subclass
 * instance. On first use, impl() reads the system property oracle.aurora.vm.environment.name and
 * loads the class oracle.aurora.<name>.EnvironmentSpecificImpl by reflection. If that class is
 * missing or cannot be instantiated, impl stays null and most public static methods fall back to a
 * fixed default: null, -1, true, false or the unchanged argument. Subclasses override the
 * protected ...Impl methods, and the non-abstract ones supply defaults of their own. The security
 * manager and the bootstrap resource class path are cached after their first lookup, and
 * connection checks are skipped until setDoneBootStrap has been called.
 */
package oracle.aurora.vm;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Member;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Hashtable;
import java.util.Locale;

import jdk.internal.loader.Resource;
import sun.net.www.protocol.jar.Handler;
import sun.reflect.misc.ReflectUtil;

public abstract class EnvironmentSpecific {
    /**
     * The single delegate; it stays null until impl() succeeds, and it is never reset once set.
     */
    static protected EnvironmentSpecific impl=null;
    /**
     * Stays false until setDoneBootStrap is called; while it is false, both checkConnect methods
     * do nothing.
     */
    private static boolean donebootstrapping = false;
    public static Object dontCopyConstructor=null;
    public static String environmentName;
    /**
     * A sentinel distinct from null, so that a null security manager returned by the subclass is
     * cached as well and is not looked up again.
     */
    private static final Object theUninitializedSecurityManager = "notyet";
    private static Object theSecurityManager = theUninitializedSecurityManager;
    /**
     * Caches the first non-null result; a null result is not cached, so the lookup is repeated on
     * the next call.
     */
    private static String[] thebootstrapResourceClassPath = null;

    /**
     * environmentName must be set before safeNewInstance runs, because safeForName builds the
     * class name from it. If the lookup fails, impl stays null, so every later call repeats the
     * property read and the reflection.
     */
    private static EnvironmentSpecific impl() {
        if (impl == null) {
            environmentName =
                System.getProperty("oracle.aurora.vm.environment.name",
                                   "oracle.aurora.vm.environment.name_PROPERTY_NOT_SET");
            if (impl == null)
                impl = (EnvironmentSpecific)safeNewInstance("EnvironmentSpecificImpl");
        }
        return impl;
    }

    /**
     * Builds the name from environmentName; for example, an environment name "x" with name
     * "EnvironmentSpecificImpl" gives "oracle.aurora.x.EnvironmentSpecificImpl". Returns null when
     * no such class exists.
     */
    private static Class safeForName(String name) {
        try {
            return Class.forName("oracle.aurora." + environmentName + "." + name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Uses the no-argument constructor. Access and instantiation failures yield null, and so does
     * a missing class; any exception thrown by the constructor itself propagates through
     * Class.newInstance.
     */
    private static Object safeNewInstance(String name) {
        Class c = safeForName(name);
        if (c != null) {
            try {
                return c.newInstance();
            } catch (IllegalAccessException e) {
            } catch (InstantiationException e) {
            }
        }
        return null;
    }

    // only implement these in subclass to override them ...
    protected String normalizeFileEncodingImpl(String unnormalized) {
        return unnormalized;
    }
    /**
     * Without a delegate, the argument comes back unchanged.
     */
    public static String normalizeFileEncoding(String unnormalized) {
        String result = unnormalized;
        if (impl() != null)  result = impl.normalizeFileEncodingImpl(unnormalized);
        return result;
    }

    protected abstract IUHandle lookupIUHandleImpl(String className, int type,
                                                   Class requestingClass, Object loader);
    public static IUHandle lookupIUHandle(String className, int type, Class requestingClass,
                                          Object loader) {
        // Without a delegate, the lookup yields null rather than throwing.
        return (impl() == null) ? null : impl.lookupIUHandleImpl(className, type, requestingClass, loader);
    }
    public static IUHandle lookupIUHandle(String className, int type, Class requestingClass) {
        // Same as the four-argument form, with the loader passed as null.
        return (impl() == null) ? null : impl.lookupIUHandleImpl(className, type, requestingClass, null);
    }
    protected abstract int lookupIUHandleForCompilerImpl(String className, boolean pathOK, boolean findSource, IUHandle refHandle, IUHandle[] jc$loadedHandles);
    public static int lookupIUHandleForCompiler(String className, boolean pathOK, boolean findSource, IUHandle refHandle, IUHandle[] jc$loadedHandles) {
        // Returns -1 when there is no delegate.
        return (impl() == null) ? -1 : impl.lookupIUHandleForCompilerImpl(className, pathOK, findSource, refHandle, jc$loadedHandles);
    }

    protected abstract SecurityManager securityManagerImpl();
    /**
     * The first call decides the value for the whole VM, whether it is null or the subclass's
     * manager; later calls return that cached object.
     */
    public static SecurityManager securityManager() {
        if (theSecurityManager == theUninitializedSecurityManager)
            theSecurityManager = (impl() == null) ? null : impl.securityManagerImpl();
        return ((SecurityManager)theSecurityManager);
    }

    protected Policy getPolicyTableImpl(Policy staticPermissions) {
        return staticPermissions;
    }
    public static Policy getPolicyTable(Policy staticPermissions) {
        // Without a delegate, the given policy is returned as is.
        return (impl() == null) ? staticPermissions :
            impl.getPolicyTableImpl(staticPermissions);
    }
    protected void setStaticPermissionFlagImpl(Policy staticPermission) {
    }
    public static void setStaticPermissionFlag(Policy table) {
        if (impl() != null) impl.setStaticPermissionFlagImpl(table);
    }
    protected void checkCanDebugImpl() {
    }
    public static void checkCanDebug() {
        if (impl() != null) impl.checkCanDebugImpl();
    }

    protected InputStream sourceInputStreamImpl(Class cl) throws IOException {
        throw (new IOException("sourceInputStream not implemented"));
    }
    /**
     * Returns null when there is no delegate, but a subclass that does not override
     * sourceInputStreamImpl throws IOException instead.
     */
    public static InputStream sourceInputStream(Class cl) throws IOException {
        return (impl() == null) ? null : impl.sourceInputStreamImpl(cl);
    }

    protected Locale getDefaultLocaleImpl() {
        return null;
    }
    public static Locale getDefaultLocale() {
        return (impl() == null) ? null : impl.getDefaultLocaleImpl();
    }
    protected void setDefaultLocaleImpl(Locale locale) { }
    public static void setDefaultLocale(Locale locale) {
        if (impl() != null)
            impl.setDefaultLocaleImpl(locale);
    }
    protected abstract String[] bootstrapResourceClassPathImpl();
    /**
     * The subclass is asked again only while the cached array is null.
     */
    public static String[] bootstrapResourceClassPath() {
        if (thebootstrapResourceClassPath == null)
            thebootstrapResourceClassPath = (impl() == null) ? null : impl.bootstrapResourceClassPathImpl();
        return thebootstrapResourceClassPath;
    }

    protected Class classFromURLResourceImpl(Resource res) throws ClassNotFoundException {
        return null;
    }
    public static Class classFromURLResource(Resource res) throws ClassNotFoundException {
        return (impl() == null) ? null : impl.classFromURLResourceImpl(res);
    }
    protected ClassLoader assignClassLoaderImpl(Class cl) {
        return null;
    }
    private static ClassLoader assignClassLoader(Class cl) {
        return (impl() == null) ? null : impl.assignClassLoaderImpl(cl);
    }
    protected ClassLoader getSystemClassLoaderImpl(ClassLoader jc$thisClassLoader, ClassLoader jc$parentClassLoader){
        return null;
    }
    public static ClassLoader getSystemClassLoader(ClassLoader jc$thisClassLoader, ClassLoader jc$parentClassLoader){
        return (impl() == null) ? null : impl.getSystemClassLoaderImpl(jc$thisClassLoader,jc$parentClassLoader);
    }
    protected ClassLoader getDefaultClassLoaderImpl(){
        return null;
    }
    public static ClassLoader getDefaultClassLoader(){
        return (impl() == null) ? null : impl.getDefaultClassLoaderImpl();
    }
    /**
     * Does not consult the delegate; it asks the given loader directly, so the loader must be
     * non-null.
     */
    public static IUHandle findClassHandle(String name, IUClassLoader loader){
        return loader.findClassHandle(name);
    }

    // FABRICATION --------------
    protected Class ownerProtectionDomainImpl(){
          return null;
    }

    public static Class ownerProtectionDomain(){
          return (impl() == null) ? null : impl.ownerProtectionDomainImpl();
    }

    protected Class fabricateProtectionDomainImpl(){
          return null;
    }

    public static Class fabricateProtectionDomain(){
          return (impl() == null) ? null : impl.fabricateProtectionDomainImpl();
    }

    protected String instructionsForImpl(ProtectionDomain pd, Permission p){
        return null;
    }

    public static String instructionsFor(ProtectionDomain pd, Permission p){
        return (impl() == null) ? null : impl.instructionsForImpl(pd, p);
    }

    /**
     * The default ignores the schema name and resolves the class by name alone through
     * ReflectUtil.forName.
     */
    protected Class classForNameAndSchemaImpl(String s, String schemaName) throws ClassNotFoundException{
        return ReflectUtil.forName(s);
    }

    public static Class classForNameAndSchema(String s, String schemaName) throws ClassNotFoundException{
        // When there is no delegate, this returns null instead of loading the class by name.
        return (impl() == null) ? null : impl.classForNameAndSchemaImpl(s, schemaName);
    }

    protected Class classForNameAndSchemaImpl(String s, int schemaIndicator) throws ClassNotFoundException{
        return ReflectUtil.forName(s);
    }

    /**
     * The int form follows the same fallbacks as the String form: null without a delegate, and
     * name-only loading in the default Impl.
     */
    public static Class classForNameAndSchema(String s, int schemaIndicator) throws ClassNotFoundException{
        return (impl() == null) ? null : impl.classForNameAndSchemaImpl(s, schemaIndicator);
    }

    protected Class classForNameAndSchemaImpl(String s, int iu2StartingSchema,
                                              int iu2NextSchema) throws ClassNotFoundException {
        return ReflectUtil.forName(s);
    }

    /**
     * Both schema numbers are passed through unchanged; the default Impl ignores them.
     */
    public static Class classForNameAndSchema(String s, int iu2StartingSchema, int iu2NextSchema)
      throws ClassNotFoundException{
        return (impl() == null) ? null :
            impl.classForNameAndSchemaImpl(s, iu2StartingSchema, iu2NextSchema);
    }

    public static final int LoginSchema = -3;
    public static final int CurrentSchema = -2;
    public static final int PublicSchema = 1;

    /**
     * The same -1 is also returned by ownerID when there is no delegate.
     */
    protected int ownerIDImpl(Class cl){
        return -1; // a non-privileged user
    }

    public static int ownerID(Class cl){
        return (impl() == null) ? -1 : impl.ownerIDImpl(cl);
    }

    protected String ownerImpl(Class cl){
        return "";        // A non-privleged user NAME.
    }

    static public String owner(Class cl){
        return (impl() == null) ? "" : impl.ownerImpl(cl);
    }

    protected Hashtable CLDKeyGetRootImpl(String keyname, int schema){ return null; }
    static public Hashtable CLDKeyGetRoot(String keyname, int schema){
        return (impl() == null) ? null : impl.CLDKeyGetRootImpl(keyname, schema);
    }

    protected boolean CLDKeySaveImpl(String name, int schema, Hashtable attribs) { return true; }
    static public boolean CLDKeySave(String name, int schema, Hashtable attribs) {
        // Without a delegate, saving reports success even though nothing is stored.
        return (impl() == null) ? true : impl.CLDKeySaveImpl(name, schema, attribs);
    }

    protected boolean CLDKeyRemoveImpl(String name, int schema) { return true; }
    static public boolean CLDKeyRemove(String name, int schema) {
        // Without a delegate, removal likewise reports success.
        return (impl() == null) ? true : impl.CLDKeyRemoveImpl(name, schema);
    }

    // Picks the handle of a method to jit; the default environment has none.
    protected IUHandle getMethodToJitImpl(int candidateLimit,int[] kinds,Member[] members) { return null; }
    /**
     * The first argument is passed through as the Impl's candidateLimit.
     */
    static public IUHandle getMethodToJit(int i,int[] kinds,Member[] members) {
        return (impl() == null) ? null : impl.getMethodToJitImpl(i,kinds,members);
    }

    // URL handling
    protected void populateURLHandlersImpl(Hashtable handlers) {}
    /**
     * The given table is left untouched when there is no delegate.
     */
    static public void populateURLHandlers(Hashtable handlers) {
        if (impl() != null) impl.populateURLHandlersImpl(handlers);
    }

    protected void initForHotLoadingImpl() {}
    static public void initForHotLoading() {
        if (impl() != null) impl.initForHotLoadingImpl();
    }

    // does whatever's needed to initialize as appropriate to be an Oracle JDBC driver.
    protected void initializeOracleDriverImpl() {}
    static public void initializeOracleDriver() {
        if (impl() != null) impl.initializeOracleDriverImpl();
    }


    protected String rjbcNormalizeImpl(String unnormalized) {
        return unnormalized;
    }
    public static String rjbcNormalize(String unnormalized) {
    return (impl() != null) ? impl.rjbcNormalizeImpl(unnormalized) : unnormalized;
    }

    protected boolean initSecurityFromResourceImpl() {
        return false;
    }
    public static boolean initSecurityFromResource() {
        return (impl() != null) ? impl.initSecurityFromResourceImpl() : false;
    }

    /**
     * These three overloads read the impl field directly, without impl(), so an earlier successful
     * impl() call is required; otherwise they throw NullPointerException.
     */
    public static CachedLocales getCachedLocales() {
        return impl.cachedLocalesData();
    }
    public static CachedLocales getCachedLocales(String language) {
        return impl.cachedLocalesData(language);
    }
    public static CachedLocales getCachedLocales(String language, String country) {
        return impl.cachedLocalesData(language, country);
    }
    abstract public CachedLocales cachedLocalesData();
    abstract public CachedLocales cachedLocalesData(String language);
    abstract public CachedLocales cachedLocalesData(String language, String country);

    /**
     * Returns true until setDoneBootStrap has run.
     */
    public static boolean getInBootStrap() {
        return !donebootstrapping;
    }
    public static void setDoneBootStrap() {
        donebootstrapping = true;
    }
    abstract protected URL getPerhapsTransformedURLImpl(Resource res,boolean isBootstrapping);
    public static URL getPerhapsTransformedURL(Resource res,boolean isBootstrapping) {
        // Without a delegate, the resource's own URL is used untransformed.
        return (impl() == null) ? res.getURL() : impl.getPerhapsTransformedURLImpl(res,isBootstrapping);
    }

    public static Object localClassReferences(Object thing) {
        return (impl() == null) ? null : impl().localClassReferences_(thing);
    }
    abstract protected Object localClassReferences_(Object thing);

    public static Object asVMClass(VMClassHandle thing) {
        return (impl() == null) ? null : impl().asVMClass_(thing);
    }
    abstract protected Object asVMClass_(VMClassHandle thing);

    public static void startJMX() {
        // Like getCachedLocales, this dereferences the field directly and needs an earlier
        // successful impl() call.
        impl._startJMX();
    }
    abstract public void _startJMX();

    protected abstract void setPerhapsNonStandardPropsImpl(boolean status);
    public static void setPerhapsNonStandardProps(boolean status) {
        // Checks the field rather than calling impl(), so it does nothing if no other method has
        // created the delegate yet.
        if (impl != null) impl.setPerhapsNonStandardPropsImpl(status);
    }

    protected abstract CodeSource scriptCSImpl(URL scriptURL,Reader rc);
    public static CodeSource scriptCS(URL scriptURL,Reader rc){
        // The default code source covers the script URL with no signers; the reader is not read.
        return (impl()==null) ? new CodeSource(scriptURL,(CodeSigner[])null) : impl.scriptCSImpl(scriptURL,rc) ;
    }


    protected abstract void checkConnectImpl( URL url, URLStreamHandler origHandler,boolean isUseSTCHandler );
    /**
     * The third argument passed on is true only when the original handler is the JDK jar protocol
     * Handler. Nothing is checked during bootstrap.
     */
    public static void checkConnect( URL url, URLStreamHandler origHandler ){
        if ((impl()!=null) && donebootstrapping)
          impl.checkConnectImpl( url, origHandler,origHandler instanceof Handler);
    }


    protected abstract void checkConnectImpl(String s, int port,int comeFromWhere);
    /**
     * Also skipped until bootstrapping is done.
     */
    public static void checkConnect(String whom,int port, int comeFrom){
        if ((impl()!=null) && donebootstrapping)
          impl.checkConnectImpl(whom,port,comeFrom);
    }

    protected abstract boolean checkNetworkLockdownImpl(String host, int port, short type);
    /**
     * Reports false when there is no delegate.
     */
    public static boolean checkNetworkLockdown(String host, int port, short type){
          if(impl() != null )
             return impl.checkNetworkLockdownImpl(host, port, type);
          else return false;
    }

    protected abstract void checkFileAccessImpl(String filePath);
    /**
     * Without a delegate, no check is made and the call returns normally.
     */
    public static void checkFileAccess(String filePath){
          if(impl() != null )
             impl.checkFileAccessImpl(filePath);
    }

}
