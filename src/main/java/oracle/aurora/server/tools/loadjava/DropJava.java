package oracle.aurora.server.tools.loadjava;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import oracle.aurora.util.IOCopy;
import oracle.aurora.util.msg.Msg;

/**
 * Uses LoadJavaState to drop classes, sources, resources and jars
 * from the database.
 *
 * @see SchemaObject
 * @see LoadJavaState
 */
public class DropJava implements LoadJavaConstants
{
    private Msg mkMsg = MkMsg.mkMsg;
    private IOCopy ioCopy   = new IOCopy();
    private int    usageErrorCount = 0;
    private ClassifyFiles classifier;
    private LoadJavaState state;

    private SchemaObject currentJar;

// Constructors

    /**
     * Cannot do very much here, since the options must be
     * parsed before much can be done.
     */
    public DropJava()
    {
        this(new DropJavaOptions());
    }

    /**
     * Cannot do very much here, since the options must be
     * parsed before much can be done.
     * @param opts passed options
     */
    public DropJava(DropJavaOptions opts)
    {
        this(opts, null, null);
    }

    /**
     * Cannot do very much here, since the options must be
     * parsed before much can be done.
     * @param opts passed options
     */
    public DropJava(DropJavaOptions opts, DatabaseOptions database,
                    LoadJavaLog log)
    {
        // A ToolsException from initialize, such as a missing schema, is swallowed here; the error
        // has already been reported through err before the throw.
        try
        {
            // The state is created on first use by getState(); the database and log are set
            // before initialize so that the schema checks can use them.
            getState().setDatabase(database);
            getState().setLog(log);
            initialize(opts);
        }
        catch (ToolsException e) {}
    }
    
    /**
     * Initializes
     * @param opts  passed options
     */
    void initialize(DropJavaOptions opts) throws ToolsException
    {
        // Clearing the count lets command() be run again on the same instance without carrying
        // over earlier usage errors.
        usageErrorCount = 0;
        classifier = new ClassifyFiles(opts);

        LoadJavaOptions ljOpts = new LoadJavaOptions(opts);
        // Both the load schema and the table schema are checked, and a null schema is skipped, so
        // only names that were actually given must exist.
        checkUserExists(ljOpts.getLoadSchema());
        checkUserExists(ljOpts.getTableSchema());
    }
    
    /**
     * Raises an exception if the user does not exist
     */
    void checkUserExists(String schema) throws ToolsException
    {
        // The state is fetched through getState(), so it is created here if not yet set.
        if (schema != null && !getState().getJdbc().userExists(schema))
        {
            String e = mkMsg.m("schema {0} does not exist ", schema);
            err(e);
            throw new ToolsException(e);
        }
    }
    
    /**
     * Resets this Object.   Tries to clean up any potential loops
     * in the data structure.
     */
    void reset()
    {
        // Only statements are reset; the state object itself is kept for later calls.
        if (state != null) state.resetStmts();
    }
    
    /**
     * Fetches the `state' variable, creating it if necessary.
     * @return state of load
     */
    LoadJavaState getState()
    {
        if (state == null) state = new LoadJavaState();

        return state;
    }

    /**
     * Fetches the `classifier' variable, creating it if necessary.
     *
     * @return object to classify files
     */
    ClassifyFiles getClassifier()
    {
        // The classifier is built lazily from the current options, so options set before the first
        // lookup take effect.
        if (classifier == null) classifier = new ClassifyFiles(getOpts());

        return classifier;
    }

    void err(Exception ex, String when)
    {
        getState().err(ex, when);
    }

    void err(String msg)
    {
        getState().err(msg);
    }

    void msg(String what)
    {
        getState().msg(what);
    }

    void warn(String what)
    {
        getState().warn(what);
    }

// Interface methods

    public DropJavaOptions getOpts()
    {
        return (DropJavaOptions)getState().getOpts();
    }

    public Options getGenericOpts()
    {
        return (Options)getOpts();
    }

    /*
     * Set a single option.  Assumes that the option takes no arguments.
     */
    public void set(String option)
    {
        set(option, Boolean.TRUE);
    }
    
    /*
     * Set an option.
     */
    public void set(String option, Object value)
    {
        getOpts().set(option, value);
    }

    public void setOutput(PrintWriter output)
    {
        getState().getLog().setWriter(output);
    }

    public void setLog(LoadJavaLog log)
    {
        getState().setLog(log);
    }

    public void setConnection(Connection conn)
    {
        getState().setConnection(conn);
    }

    public void setDatabase(DatabaseOptions db)
    {
        if (db != null) getState().setDatabase(db);
    }

    void dropName(String name, DropJavaOptions opts)
    {
        // A null opts falls back to the instance options; the per-name Opts below is used only for
        // the proxy setting.
        if (opts == null) opts = getOpts();

        Options Opts = getOpts();

        if (getOpts().getBoolean("-optionfile") ||
            getOpts().getBoolean("-optiontable"))
        {
            // With an option file or table, the per-name options replace the global ones for this
            // name.
            Opts = getOpts().getOptionsFor(name);
        }

/**
 * If the file being loaded is actually a URL, then try to open the
 * URL as a stream and process it.
 */
        if (getClassifier().isURL(name))
        {
            InputStream in = null;
            URL u          = null;
            java.net.Proxy proxy = null;
            URLConnection uc    = null;

            try
            {
                u = new URL(name);
                if (Opts.getBoolean("-proxy"))
                {
                    String spec = Opts.getString("-proxy");
                    // The proxy spec must look like host:port, for example "proxyhost:8080" gives
                    // host "proxyhost" and port 8080. A missing colon is rejected, and a
                    // non-numeric port throws NumberFormatException, which is not caught here.
                    int index = spec.indexOf(':');
                    if (index == -1)
                    {
                        throw new IllegalArgumentException("Proxy address incorrectly " +
                                                           " specified " + spec);
                    }
                    String host = spec.substring(0, index);
                    int port = Integer.parseInt(spec.substring(index+1));
                    proxy = new java.net.Proxy(
                        java.net.Proxy.Type.HTTP,
                        new java.net.InetSocketAddress(host, port));
                    uc = u.openConnection(proxy);
                }
                else
                {
                    uc = u.openConnection();
                }

                // A 3000 ms connect timeout keeps an unreachable host from stalling the whole run.
                uc.setConnectTimeout(3000);
                in = uc.getInputStream();
                
                // A content length of 0 means an empty resource; an unknown length (-1) still goes
                // on to drop.
                if (uc.getContentLength() == 0) warn(name + " is empty");
                else drop(in, u.getPath(), opts);
            }
            catch (MalformedURLException mue)
            {
                err(mue, "malformed url: " + name);
            }
            catch (UnknownHostException uhe)
            {
                // u is set as the first step in the try, so it is non-null whenever this handler
                // is reached.
                err(uhe, "host not found for url " + u.toString());
            }
            catch (IOException ex)
            {
                err(ex, "opening url " + u.toString());
            }

            // URLs never fall through to the file or schema-name handling below.
            return;
        }

        File file = getClassifier().mkFile(name);
        boolean exists = false;
        
        try {
            exists = file.exists();
        } catch (SecurityException  sex) {
            err(sex, mkMsg.m("opening file {0}", file.getPath()));
            // A security failure while checking the file is fatal for the whole run and is turned
            // into a ToolsError.
            if (sex instanceof AccessControlException)
                throw new ToolsError(file.getPath() + " access permissions failure.");
            else
                throw new ToolsError(mkMsg.m("opening file {0}", file.getPath()));
        }

        // A name that is not an existing file is treated as a schema object name and tried against
        // every object type.
        if (exists) drop(file, opts);
        else dropAll(classifier.transformName(name), opts);
    }
    
    /**
     * Drops each file, URL or schema object named in the input.
     */
    void dropNames(String[] names, DropJavaOptions opts)
    {
        /*
         * Filter out UNC pathnames
         */
        for (int xName = 0; xName < names.length; xName++) {
            // On Windows, names starting with two backslashes are reported and skipped. The check
            // reads charAt(0) and charAt(1), so it assumes names of at least two characters.
            if (File.separatorChar == '\\' &&
                names[xName].charAt(0) == '\\' &&
                names[xName].charAt(1) == '\\') {
                String tmp = "Ignoring UNC path name: " + names[xName];
                err(tmp);
            }
            else dropName(names[xName], opts);
        }
    }

    void drop(File file, DropJavaOptions opts)
    {
        try
        {
            FileInputStream in = new FileInputStream(file);
            drop(in, file.getPath(), opts);
        }
        catch (IOException ex)
        {
            err(ex, mkMsg.m("opening file {0}", file.toString()));
            // If the file cannot be opened, the name is still dropped as a schema name, so an
            // unreadable local copy does not stop the drop.
            dropAll(classifier.transformName(file.getPath()), opts);
        }
    }

    void drop(InputStream in, String name, DropJavaOptions opts)
    {
        int type = classifier.typeFromName(name);

        drop(type, in, name, opts);
    }
    
    /**
     * Drops the named file specified by type.
     * Used to drop Java classes, source, resources and jars.
     *
     * @param type       type of this schema object, determined by file
     *                   name extension or filetype
     * @param name       external name
     */
    void drop(int type, InputStream in, String name, DropJavaOptions opts)
    {
        // A jar is treated as a single resource when -jarasresource is set or when the database
        // already holds it as a JAVA RESOURCE.
        if (type == JAR_OBJ &&
            (opts.getBoolean("-jarasresource") ||
             jarIsResource(name))) type = RESOURCE_OBJ;

        in = ioCopy.toBuffered(in);

        // Types 28, 29 and 30 become single schema objects and 1002 is handled as a jar; any other
        // type is ignored without a message.
        switch (type)
        {
          case SOURCE_OBJ:
          case CLASS_OBJ:
          case RESOURCE_OBJ:
            Options Opts = opts;

            String sName = classifier.transformName(name);

            if (opts.getBoolean("-optionfile") ||
                opts.getBoolean("-optiontable"))
            {
                // The per-object option lookup uses the transformed schema name, not the external
                // file name.
                Opts = opts.getOptionsFor(sName);
            }

            SchemaObject object =
                SchemaObject.mk(type, getState(),
                                new LoadJavaOptions(Opts), in, sName);
                drop(object);
            break;

          case JAR_OBJ:
            dropJar(in, name, opts);
            break;
        }
    }

    /**
     * Drops the object.
     * @param object    to be dropped
     * @return <code>true</code> is this operation succeeded, otherwise
     *   <code>false</code>.
     */
    boolean drop(SchemaObject object)
    {
        // With -install, system objects are skipped and counted as success.
        if (object.getOpts().getBoolean("-install") &&
            object.isSysObj()) return true;

        // Inside a jar, each entry is recorded on the jar object rather than dropped on its own.
        if (currentJar != null) currentJar.noteContainedObject(object);

        msg(mkMsg.m("dropping: {0}", object.toString()));

        if (object.getOpts().getString("-publish") != null)
        {
            object.addPublish();
        }

        // The MD5 entry is deleted and committed before the object is dropped, so the deletion
        // stands even if the drop fails.
        if (!getState().MD5TableIsObsolete())
        {
            object.deleteMD5();
            getState().getJdbc().executeDDL("COMMIT", "commiting MD5 table for " + object);
        }

        boolean ok;                       // flag set to `true' when successful drop

        // Entries inside a jar are reported as dropped without an individual drop call.
        if (currentJar != null) ok = true;
        else if (object.status() == 3)
        {
            ok = true;
            warn("not found: " + object);
        }
        else
        {
            ok = object.drop();

            // The synonym is dropped only after a successful drop of the object itself.
            if (object.getOpts().getBoolean("-synonym") && ok)
            {
                if (object.getType() == CLASS_OBJ ||
                    object.getType() == RESOURCE_OBJ)
                {
                    msg(mkMsg.m("dropping: synonym for {0}", object.toString()));
                }
                if (object.getType() == SOURCE_OBJ)
                {
                    msg(mkMsg.m("dropping: dependent class synonym for {0}", object.toString()));
                }
                object.dropSynonym();
            }
        }
        return ok;
    }

    void dropJar(InputStream in, String name, DropJavaOptions opts)
    {
	ZipInputStream jar = new ZipInputStream(in);

        // The classifier and current jar are saved here and restored in the finally block, so
        // nested jars cannot leak their settings to the caller.
        ClassifyFiles oldClassifier = classifier;
        SchemaObject  oldCurrentJar = currentJar;

/**
 * Check to see if jars should be processed recursively
 */
        if (!getOpts().getBoolean("-recursivejars"))
        {
            LoadJavaOptions jarOpts = new LoadJavaOptions(getOpts());
            jarOpts.set("-jarasresource");
            classifier = new ClassifyFiles(jarOpts);
        }

/**
 * Drop each entry of the jar file
 */
	try
	{
            // The options are copied so that an option file found inside the jar affects only this
            // jar.
            opts = new DropJavaOptions(opts);

            if (opts.getBoolean("-optionfile") ||
                opts.getBoolean("-optiontable")) {
                opts = (DropJavaOptions)opts.getOptionsFor(name);
            }

            int count = 0;
            String oen = "META-INF/loadjava-options";

            SchemaObject newCurrentJar =
                (SchemaObject.mk(JAR_OBJ, getState(),
                                 new LoadJavaOptions(opts), in, name));

            newCurrentJar.setPrepend(getOpts().getBoolean("-prependjarnames"));

            // Only a top-level jar is looked up and dropped as a server object. Its entries are
            // attributed to it only if it exists there; otherwise each entry is dropped on its
            // own.
            boolean nested = (currentJar != null);
            newCurrentJar.setNested(nested);
            boolean jarExistsAsServerObject = false;
            if (!nested) {
                jarExistsAsServerObject =
                    newCurrentJar.status() != 3;
                if (jarExistsAsServerObject) {
                    drop(newCurrentJar);
                }
            }
            if (nested || jarExistsAsServerObject) {
                currentJar = newCurrentJar;
            }
            
            ZipEntry currentEntry = getNextEntry(jar);

	    while (currentEntry != null)
	    {
                if (!currentEntry.isDirectory())
                {
                    // The options entry in the jar switches options and classifier for the entries
                    // that follow it; entries already processed keep the earlier settings, which
                    // is why the warning below is given.
                    if (currentEntry.getName().equals(oen))
                    {
                        OptionFile newOptionFile =
                            new OptionFile(getState(), jar);
                        opts.setOptionFile(newOptionFile);
                        opts.set("-optionfile", oen);
                        classifier = new ClassifyFiles(opts);
                        if (count > 0) warn("Processed " + oen +
                                            " in " + name +
                                            " after some entries had already " +
                                            "been processed. Some options may " +
                                            "not be effective " );
                    }
                    else
                    {
                        count++;

                        // With -jdkready, the entry is dropped by name alone and its content is
                        // not read.
                        if (getOpts().getBoolean("-jdkready"))
                        {
                            drop(null, currentEntry.getName(), opts);
                        }
                        else
                        {
                            drop(jar, currentEntry.getName(), opts);
                        }
                    }
                }
                // The entry is closed even for directories and the options file so that the stream
                // moves on to the next entry.
                jar.closeEntry();

                currentEntry = getNextEntry(jar);
            }
	}
	catch (IOException ioex)
	{
	    err(ioex, mkMsg.m("reading {0}", name));
        }
        finally
        {
            classifier = oldClassifier;
            currentJar = oldCurrentJar;
        }
    }
    
    private ZipEntry getNextEntry(ZipInputStream jar) throws IOException, ZipException {
	ZipEntry entry;
	try {
	    entry = jar.getNextEntry();
	} catch (EOFException eof) {
            // An empty archive may raise an EOFException; treat it as
            // having no more entries.
	    entry = null;
	}
	return entry;
    }

    /**
     * Drop the schema object named by type and external name.  This
     * method creates a schema object for the requested type, then drops it
     * and (if synonym or public are set) drops the corresponding synonym
     * or public.
     */
    boolean tryDrop(int type, String name, DropJavaOptions opts)
    {
        SchemaObject object = SchemaObject.mk(type, getState(),
                                              new LoadJavaOptions(opts),
                                              null, name);

        boolean done = false;
        
        // Objects that do not exist are skipped silently here; status 3 warnings come only from
        // drop(SchemaObject).
        if (object.status() != 3)
            done = drop(object);

        return done;
    }

    /**
     * Drop all of the objects named by a single external name.  This is the
     * method of last resort.
     */
    boolean dropAll(String name, DropJavaOptions opts)
    {
        boolean found = false;
        
/**
 * First check if the name corresponds to a class or source.
 */
        found = tryDrop(SOURCE_OBJ, name, opts) || found;
        
        if (!found)
            found = tryDrop(CLASS_OBJ, name, opts) || found;

        found = tryDrop(RESOURCE_OBJ, name, opts) || found;
        found = tryDrop(JAR_OBJ, name, opts) || found;

        if (found) return true;

        // A dotted name such as "a.b.C" is retried as "a/b/C".
        String slashName = name.replace('.', '/');
        if (!name.equals(slashName))
	{
            found = tryDrop(CLASS_OBJ, slashName, opts);
            found = tryDrop(SOURCE_OBJ, slashName, opts) || found;
        }

/**
 * Delete any old MD5 entries by running any object through the drop
 * machine.  `deleteMD5()' is about the only operation of an
 * ErrorSchemaObject that will do anything.
 */
	if (!found)
	{
            if (!name.equals(slashName))
            {
                SchemaObject.mkError(getState(), new LoadJavaOptions(opts),
                                     slashName, "looking up").deleteMD5();
            }

            drop(SchemaObject.mkError(getState(), new LoadJavaOptions(getOpts()),
                                      name, "looking up"));
        }

        return found;
    }

    /**
     * Runs dropjava with a String[] simulating the command line
     * in argv.
     *
     * @param argv           arguments
     * @exception ToolsException during the operation
     */
    public void command(String[] argv) throws ToolsException
    {
        try
        {
            Options.Args args = new Options.Args(argv);

/**
 * Parse the options that are local to DropJava
 */
            DropJavaOptions djOpts = new DropJavaOptions();
            djOpts.parseArgs(args);

/**
 * And those options that are local to LoadJavaState.
 */
            getState().parseArgs(args, djOpts);
            // initialize runs after the state has parsed its arguments, because the schema checks
            // need the database connection.
            initialize(djOpts);

            String[] files = args.unused();

/**
 * Count any usage errors in the remaining arguments
 */
            for (int xFile = 0; xFile < files.length; xFile++)
            {
                // An empty argument or one starting with '-' that is still left after parsing
                // counts as a usage error; no names are dropped when any usage error is found.
                if (files[xFile].length() == 0)
                {
                    usageErr(mkMsg.m("an empty argument was supplied"));
                }
                else if (files[xFile].charAt(0) == '-')
                {
                    usageErr(mkMsg.m("unrecognized or badly formed option {0}",
                                    files[xFile]));
                }
            }

            if (getOpts().getBoolean("-help")) {
                err("dropjava: " + DropJavaOptions.helpMessage());
            }
            else if (files.length == 0 && !getOpts().getBoolean("-nousage") &&
                     !getOpts().getBoolean("-listfile"))
                usageMessage();
            else if (usageErrorCount > 0)
                usageMessage();
            else
            {
                try
                {
/**
 * Install the OptionFile, read any options files.
 */
                    getOpts().setOptionFile(getState().getOptionFile());
/**
 * Now call the loader machinery.
 */
                    if (getOpts().getBoolean("-l") ||
                        getOpts().getBoolean("-listfile")) {
/**
 * Each name is dropped as a schema object; with -listfile the names
 * are read from the list file.
 */
                        if(getOpts().getBoolean("-listfile")) {
                            files = processList(getOpts().getString("-listfile"));
                        }
                        for (int i = 0; i < files.length; i++) {
                            // List mode drops schema names only; jar names are rejected with a
                            // warning.
                            if (getClassifier().isJarFile(files[i])) {
                                getState().warn("-list does not support dropping jars");
                            }
                            else {
                                dropAll(classifier.transformName(files[i]),
                                        getOpts());
                            }
                        }
                    }
                    else {
/**
 * Note that each file is classified separately
 */
                        dropNames(files, getOpts());
                    }
                    // Published packages are dropped once, after all names have been processed.
                    getState().getPublish().dropPackages();
                }
                catch (ToolsError ex)
                {
                    // Errors are turned into ToolsException so that callers handle a single
                    // exception type; the finally block below always resets the statements.
                    throw new ToolsException(ex.getMessage(), ex);
                }
                catch (SchemaObject.SchemaObjectError ex)
                {
                    throw new ToolsException(ex.getMessage(), ex);
                }
            }
        }
        finally
        {
            reset();
        }
    }

    void usageErr(String msg)
    {
        err(msg);
        usageErrorCount++;
    }
    
    void usageMessage()
    {
	err("dropjava: " + DropJavaOptions.usageMessage());
    }

    /**
     * Processes the list file and returns a String Array of its contents
     */
     String[] processList(String name) throws ToolsException {
         Vector lstrings = new Vector();

         try {
             BufferedReader lf =
               new BufferedReader(new InputStreamReader(new FileInputStream(name)));
             String line;             
             while((line = lf.readLine()) != null) {
                 // Each line is trimmed, and blank lines are kept as empty names. The reader is
                 // not closed in this method.
                 lstrings.addElement(line.trim());
             }
         }
         catch (IOException ioe) {
             err(ioe,"while reading listfile " + name);
             throw new ToolsException(ioe);
         }
         String[] strings = new String[lstrings.size()];
         lstrings.copyInto(strings);
         return strings;
     }

    boolean jarIsResource(String name)
    {
        String shortname = null;
        boolean result = false;

        PreparedStatement pstmt = null;

        try 
        {
            pstmt = getState().getShortFromLongnameStmt();
            pstmt.setString(1, name);
            ResultSet rs = pstmt.executeQuery();
            // If the long name has no short-name mapping, the name itself is used below.
            if (rs.next()) shortname = rs.getString(1);
        }
        catch (SQLException e)
        {
            err(e, mkMsg.m("computing shortname of {0}", name));
        }
        
        if (shortname == null) shortname = name;

        Enumeration rs = null;
        
        try {
            rs = getState().getJdbc().executeSelect("OBJECT_NAME",
                      "USER_OBJECTS",
                      "OBJECT_NAME = '" + shortname.replace("'", "''") +
                      "' AND OBJECT_TYPE = 'JAVA RESOURCE'");
            // Any match means the jar is stored as a JAVA RESOURCE; a SQL error is reported and
            // the result is false.
            if (rs.hasMoreElements()) result = true;
        }
        catch (SQLException sqe)
        {
            err(sqe, mkMsg.m("Error while checking object type {0}", shortname));
        }

        return result;
    }
}
