/*
 * Resolves a "jserver:" URL to an object stored in the database repository and serves its bytes.
 * connect() runs once: parsePath splits the path into name, kind, schema or resolver and flags,
 * then getHandle finds a JserverURLHandle through Handle.lookup or through jar and RJBC streams
 * from DbmsJava. getInputStream, getContentType, jarName and isBootstrap each call connect first
 * and then read the stored handle. The inner Parser walks the path token by token, and all URL
 * errors are raised as MalformedURLException.
 */
package oracle.aurora.rdbms.url.jserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.sql.SQLException;

import oracle.aurora.rdbms.ClassHandle;
import oracle.aurora.rdbms.DbmsJava;
import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.InvalidResolverPatternException;
import oracle.aurora.rdbms.ObjectTypeChangedException;
import oracle.aurora.rdbms.Resolver;
import oracle.aurora.rdbms.ResolverTerm;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SchemaNotFoundException;

public class JserverURLConnection extends URLConnection
{
    String name;
    JserverURLHandle handle;
    Schema schema;
    Resolver resolver;
    /**
     * Set by parsePath from the path's kind token, or to LOCATION or RJBC; a classpath LOCATION is
     * later narrowed to the "class" or "resource" kind once the name is known.
     */
    int kind;
    boolean connected;
    boolean classPathURL;
    boolean loadPrivate;

    /**
     * Shared by all connections and built on first use by publicResolver.
     */
    static Resolver publicResolver_;

    private static final Class stopClass =
	ClassLoader.class;

    /**
     * Kind used only while parsing a classpath path, before the name shows whether it is a class
     * or a resource.
     */
    private static final int LOCATION = 52;
    private static final int RJBC = 666;

    JserverURLConnection(URL u)
    {
	super(u);
    }

    public String getName()
    {
	return name;
    }

    public int getKind()
    {
	return kind;
    }

    public Schema getSchema()
    {
	return schema;
    }

    public boolean classPathURL()
    {
	return classPathURL;
    }

    public boolean loadPrivate()
    {
	return loadPrivate;
    }

    public boolean rjbc()
    {
	return kind == RJBC;
    }

    /**
     * True only when connect succeeds, the kind is 29, 30 or 56, and the handle reports
     * classesBinP(); any exception gives false instead of propagating.
     */
    public boolean isBootstrap()
    {
	try
	{
	    connect();
	    if (kind != 29 &&
		kind != 30 &&
		kind != 56)
		    return false;
	    Handle h = (Handle) getHandle();
	    if (h == null || !h.classesBinP())
		return false;
	    return true;
	}
	catch (Exception e)
	{
	    return false;
	}
    }

    /**
     * connected is set only after both parsing and lookup succeed, so a failed connect throws and
     * a later call parses again.
     */
    public void connect() throws IOException
    {
	if (!connected)
	{
	    parsePath(getURL().getFile());
	    handle = getHandle();
	    connected = true;
	}
    }

    public Permission getPermission()
    {
	return null;
    }

    public InputStream getInputStream() throws IOException
    {
	// A null handle means the lookup found nothing; that is reported as a MalformedURLException
	// naming the path.
	connect();
	if (handle == null)
	    throw exception("lookup failed for "+name);
	return handle.inputStream();
    }

    /**
     * The handle's own type wins over the parsed kind. For kinds with no fixed type, the stream is
     * sniffed, then the name is used, and "content/unknown" is the result when both fail and there
     * is no name.
     */
    public String getContentType()
    {
	String type = null;
	int k = kind;
	InputStream s = null;
	try {s = getInputStream();} catch (IOException e) {}
	if (handle != null) k = handle.type();
	switch (k)
	{
	case 29:
	    type = "application/java-vm";
	    break;
	case 28:
	    type = "text/plain";
	    break;
	case 31:
	    type = "x-java/jar";
	    break;
	default:
	    if (s != null) try {type = guessContentTypeFromStream(s);} catch (IOException e){}
	    if (type == null)
	    {
		if (name != null)
		    type = guessContentTypeFromName(name);
		else type = "content/unknown";
	    }
	    break;
	}
	return type;
    }

    public String jarName()
    {
	try
	{
	    connect();
	    // handle can be null after a failed lookup, and this call then returns null.
	    return handle == null ? null : handle.jarName();
	}
	catch (IOException ioe)
	{
	    return null;
	}
    }

    /**
     * RJBC and jar kinds read streams from DbmsJava and wrap SQLException as the IOException's
     * cause. A jar needs a schema, or the result is null. Other kinds look up by schema first,
     * then by resolver, and give null when neither is set.
     */
    private JserverURLHandle getHandle (String name, int kind) throws IOException
    {
	JserverURLHandle h = null;
	if (kind == RJBC)
	{
	    try
	    {
		InputStream s = DbmsJava.getRJBCStream(name);
		h = new RJBCHandle(s);
	    }
	    catch (SQLException e)
	    {
		IOException ioe = new IOException();
		ioe.initCause(e);
		throw ioe;
	    }
	}	
	else if (kind == 31)
	{
	    if (schema != null)
	    {
		try
		{
		    InputStream s = DbmsJava.getJarStream(name,schema);
		    h = new JarHandle(s, schema.toString() + ':'+ name);
		}
		catch (SQLException e)
		{
		    IOException ioe = new IOException();
		    ioe.initCause(e);
		    throw ioe;
		}
	    }
	}
	else if (schema != null)
	    h = Handle.lookup(name,schema,kind);
	else if (resolver != null)
	    h = Handle.lookup(name,resolver,kind);

	return h;
    }

    private JserverURLHandle getHandle () throws IOException
    {
	JserverURLHandle h = null;
	h = getHandle(name, kind);
	// For a resource that was not found, a name ending in ".class" is retried without the suffix
	// as kind 29. For example, "a/B.class" becomes "a/B". Names ending in ".java" or ".sqlj" are
	// retried as kind 28.
	if (h == null && kind == 30 && name.endsWith(".class"))
	{
	    String classname = name.substring(0, name.length() - 6);
	    h = getHandle(classname, 29);
	}
	if (h == null && kind == 30 && name.endsWith(".java"))
	{
	    String classname = name.substring(0, name.length() - 5);
	    h = getHandle(classname, 28);
	}
	if (h == null && kind == 30 && name.endsWith(".sqlj"))
	{
	    String classname = name.substring(0, name.length() - 5);
	    h = getHandle(classname, 28);
	}
	return h;
    }

    /**
     * Parses an optional classpath prefix, then a kind token, then a location, then the name. For
     * example, "/class/schema/SCOTT/a/b/C" gives kind 29, schema SCOTT and name "a/b/C".
     * "CP/schema/SCOTT/a/B.class" gives a classpath kind 29 with name "a/B".
     */
    private void parsePath(String path) throws IOException
    {
	Parser parser = new Parser(path);
	String token = parser.getNext();
	classPathURL = false;
	char delim = '/';
	char c;
	// Only the first two letters are checked, in either case. A third character becomes the
	// delimiter for the rest of the path: with "CP;", the delimiter becomes ';' and resetDelimiter
	// re-reads "CP" alone.
	if (token.length() > 1 &&
	    ((c=token.charAt(0)) == 'C' || c == 'c') &&
	    ((c=token.charAt(1)) == 'P' || c == 'p'))
	{
	    // Recognized as path for classpath
	    classPathURL = true;
	    if (token.length() > 2)
		parser.resetDelimiter(delim=token.charAt(2));
	    token = parser.getNext();
	    // For example, "CP/RJBC/x/y" takes everything after the RJBC token, "x/y", as the name
	    // with no further parsing.
	    if (token.equals("RJBC"))
	    {
		kind = RJBC;
		loadPrivate = true;  // required by RJBC loader
		name = path.substring(parser.endPos()+1);
		return;
	    }
	}
	boolean schemaSeen = false;
	if (!classPathURL && token.equals("class"))
	    kind = 29;
	else if (!classPathURL && token.equals("source"))
	    kind = 28;
	else if (classPathURL && token.equalsIgnoreCase("schema"))
	{
	    kind = LOCATION;
	    schemaSeen = true;
	    // In a classpath path with a non-slash delimiter, the last '/' in the path also ends a
	    // token.
	    if (delim != '/')
		parser.noteSlashDelimiter();
	    schema = schemaFor(parser.getNext());
	}
	else if (classPathURL && token.equalsIgnoreCase("private"))
	{
	    kind = LOCATION;
	    loadPrivate = true;
	    if (delim != '/')
		parser.noteSlashDelimiter();
	}
	else if (token.equalsIgnoreCase("resource"))
	    kind = 30;
	else if (token.equalsIgnoreCase("shared_data"))
	    kind = 56;
	else if (token.equalsIgnoreCase("jar"))
	    kind = 31;
	else throw exception(
	    token+" not a recognized kind");
	// A classpath path may have "private" and must then have "schema", matched in any case. Other
	// paths match exactly, and a jar requires a schema.
	if (!schemaSeen)
	{
	    /* look ahead to next token */
	    token = parser.getNext();
	    if (classPathURL && !loadPrivate && token.equalsIgnoreCase("private"))
	    {
		loadPrivate = true;
		token = parser.getNext();
	    }
	    if (classPathURL ? token.equalsIgnoreCase("schema") : token.equals("schema"))
	        schema = schemaFor(parser.getNext());
	    else if (classPathURL)
		throw exception(token+" appears where \"schema\" expected");
	    else if (kind == 31)
		throw exception(token+" is not a recognized location for a jar");
	    else if (token.equals("resolver"))
		resolver = resolverFor(parser.getNext());
	    else if (token.equals("dynamic"))
		resolver = dynamicResolver();
	    else throw exception(token+" is not a recognized location");
	}
	// A LOCATION path with nothing after the schema names only a location, so name stays null.
	if (kind == LOCATION && !parser.more())
	    name = null;
	else
	{
	    // next() moves past the delimiter to the start of the name; remaining() then returns the
	    // rest with its delimiters and case unchanged.
	    parser.next();  // no trim or lowercase
	    name = parser.remaining();
	}
	/* if kind is LOCATION then we don't know yet if name refers to
		a java class string or a resource string */
	if (kind == LOCATION && name != null)
	    if (name.endsWith(".class"))
	    {
		kind = 29;
		name = name.substring(0,name.length()-6);  // trim off ".class"
	    }
	    else
		kind = 30;
    }

    Schema schemaFor(String schemaName)
    {
	Schema s;
	// "sys" and "public", in any case, map to fixed schemas; any other name goes to Schema.lookup.
	if (schemaName.equalsIgnoreCase("sys"))
	    s = Schema.systemSchema;
	else if (schemaName.equalsIgnoreCase("public"))
	    s = Schema.publicSchema;
	else s = Schema.lookup(schemaName);
	return s;
    }

    /**
     * Resolver construction failures are rethrown as MalformedURLException that carries the
     * original exception's text.
     */
    Resolver resolverFor(String resolverSpec)
	throws IOException
    {
	try
	{
	    Resolver resolver =
		new Resolver(resolverSpec);
	    return resolver;
	}
	catch (SchemaNotFoundException ex)
	{
	    throw exception(ex,"creating resolver");
	}
	catch (InvalidResolverPatternException ex)
	{
	    throw exception(ex,"creating resolver");
	}
    }

    Resolver dynamicResolver()
	throws IOException
    {
	// A single term that matches "*" against the dynamic schema.
	ResolverTerm[] terms =
	    new ResolverTerm[1];
	try
	{
	    terms[0] =
		new ResolverTerm("*",Schema.dynamicSchema);
	    Resolver r = new Resolver(terms);
	    return r;
	}
	catch (SchemaNotFoundException ex)
	{
	    throw exception(ex,"creating resolver");
	}
	catch (InvalidResolverPatternException ex)
	{
	    throw exception(ex,"creating resolver");
	}
    }

    Resolver systemResourceResolver()
	throws IOException
    {
	Class[] stack = getStack();
	int x;
	// Starting from index 0, the first loop finds the first frame that is exactly ClassLoader and
	// the second skips ClassLoader subclasses after it; the caller is the frame after the
	// following one. For the stack [A, ClassLoader, MyLoader, B, C], x stops at B (3), x++ gives
	// 4, and the caller is C.
	for (x=0; x < stack.length && stack[x] != stopClass; x++);
	for (; x < stack.length && stopClass.isAssignableFrom(stack[x]); x++);
	x++;
	if (x >= stack.length)
	    throw exception("ClassLoader not in caller stack");
	Class caller = stack[x];
	ClassHandle callerHandle = ClassHandle.lookup(caller);
	Resolver r;
	// A caller class with no ClassHandle gets the public resolver.
	if (callerHandle == null)
	    r = publicResolver();
	else
	{
	    try
	    {
		r = makeConcrete(callerHandle.resolver(),callerHandle);
	    }
	    catch (ObjectTypeChangedException ex)
	    {
		throw new IOException(
		    "exception "+ex.toString());
	    }
	}
	return r;
    }

    /* a missing resolver becomes the public resolver; the default
       resolver becomes the handle's schema followed by public */

    Resolver makeConcrete(Resolver r, Handle h)
    {
	// If building the replacement for the default resolver fails, the exception is printed and the
	// default resolver is returned unchanged.
	Resolver result = r;
	if (r == null)
	    result = publicResolver();
	else if (r == Resolver.defaultResolver())
	{
	    try
	    {
		ResolverTerm[] terms =
		    {
			new ResolverTerm("*",h.schema()),
			new ResolverTerm("*",Schema.publicSchema)
		    };
		result = new Resolver(terms);
	    }
	    catch (SchemaNotFoundException ex)
	    {
		ex.printStackTrace();
	    }
	    catch (InvalidResolverPatternException ex)
	    {
		ex.printStackTrace();
	    }
	}
	return result;
    }

    /**
     * If construction fails, publicResolver_ stays null, so the next call tries again and this
     * call returns null.
     */
    Resolver publicResolver()
    {
	/* created once and cached */
	if (publicResolver_ == null)
	{
	    try
	    {
		ResolverTerm[] terms =
		    {
			new ResolverTerm("*",Schema.publicSchema)
		    };
		publicResolver_ = new Resolver(terms);
	    }
	    catch (InvalidResolverPatternException ex)
	    {
		ex.printStackTrace();
	    }
	    catch (SchemaNotFoundException ex)
	    {
		ex.printStackTrace();
	    }
	}
	return publicResolver_;
    }

    Class[] getStack()
    {
	// The subclass exposes the protected getClassContext(). It is constructed inside doPrivileged
	// because SecurityManager's constructor checks a permission when a security manager is
	// installed.
	class MySecurityManager extends SecurityManager
	{
	    Class[] getStack ()
	    {
		return getClassContext();
	    }
	}
	MySecurityManager m = (MySecurityManager)
	    AccessController.doPrivileged(new PrivilegedAction()
	    {
		public Object run ()
		{
		    return new MySecurityManager();
		}
	    });
	Class[] stack = m.getStack();
	return stack;
    }

    IOException exception(String msg)
    {
	// The URL is appended to the message; callers throw the returned exception.
	return new MalformedURLException(msg+" ("+getURL()+")");
    }

    IOException exception(Exception ex, String when)
    {
	return new MalformedURLException(
	    "exception "+ex.toString()+" while "+when);
    }

    /**
     * A cursor over the path in which [xBegin, xEnd) is the current token; part caches its
     * substring until the cursor moves.
     */
    class Parser
    {
	String path;
	int plen;
	String part;
	int xBegin = -1;
	int xEnd = -1;
	/**
	 * An extra delimiter position; it defaults to plen, so it has no effect until
	 * noteSlashDelimiter sets it.
	 */
	int slashDelimiterPos;
	char delim = '/';
	Parser(String path)
	{
	    this.path = path;
	    this.plen = path.length();
	    slashDelimiterPos = plen;
	}
	void next() throws IOException
	{
	    // Throws once the cursor is at the end. Runs of delimiters are skipped, and a token ends
	    // at the next delimiter or at slashDelimiterPos when that lies inside it.
	    xBegin = xEnd+1;
	    if (xBegin >= plen) throw
		exception("not enough components in path");
	    while (xBegin < plen &&
		   (path.charAt(xBegin) == delim ||
		    xBegin == slashDelimiterPos))
		xBegin++;
	    xEnd = path.indexOf(delim,xBegin);
	    if (xEnd < 0)
		xEnd = plen;
	    if (xEnd > slashDelimiterPos && xBegin < slashDelimiterPos)
		xEnd = slashDelimiterPos;
	    part = null;
	}
	boolean more()
	{
	    // Only checks that characters follow the current token's end, even if they are all
	    // delimiters.
	    return xEnd+1 < plen;
	}
	String get()
	{
	    if (part == null)
	    {
		part = path.substring(xBegin,xEnd);
	    }
	    return part;
	}
	String getNext()
	    throws IOException
	{
	    next(); return get();
	}
	void resetDelimiter(char c)
	    throws IOException
	{
	    // Rewinds to just before the current token, so the next call re-reads it with the new
	    // delimiter.
	    xEnd = xBegin-1;
	    delim = c;
	    next();
	}
	void noteSlashDelimiter()
	{
	    slashDelimiterPos = path.lastIndexOf("/");
	    if (slashDelimiterPos == -1)
		slashDelimiterPos = plen;
	}
	int startPos()
	{
	    return xBegin;
	}
	int endPos()
	{
	    return xEnd;
	}
	String remaining()
	{
	    // Moves the cursor to the end so that more() becomes false afterwards.
	    String r = path.substring(xBegin);
	    xBegin = plen;
	    xEnd = plen;
	    return r;
	}
    }

    /**
     * Wraps a jar stream; getHandle passes a name of the form "schema:name".
     */
    private class JarHandle implements JserverURLHandle
    {
	private JarHandle(InputStream s, String jarname)
	{
	    stream = s;
	    jname = jarname;
	}
	public int type()
	{
	    return 31;
	}
	public InputStream inputStream()
	{
	    return stream;
	}
	public String jarName()
	{
	    // Returns the jar name given to the constructor.
	    return jname;
	}
	InputStream stream;
	String jname;
    }

    /**
     * Wraps the RJBC stream; it has no jar name.
     */
    private class RJBCHandle implements JserverURLHandle
    {
	private RJBCHandle(InputStream s)
	{
	    stream = s;
	}
	public int type()
	{
	    return RJBC;
	}
	public InputStream inputStream()
	{
	    return stream;
	}
	public String jarName()
	{
	    return null;
	}
	InputStream stream;
    }
}
