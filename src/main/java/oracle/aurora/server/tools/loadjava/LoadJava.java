/*
 * Drives one loadjava run. command parses the arguments and checks the schemas; each named file or
 * URL then passes through loadName and load. Jars are unpacked entry by entry; any other object is
 * created unless its stored MD5 matches the new one. The objects to resolve and finish collect in
 * loaded: created ones, -resolveonly ones, and unchanged ones that are still invalid.
 * Missing-class generation then runs, resolveAll and finishAll walk loaded, and a commit comes
 * last. State is kept in a lazily made LoadJavaState; classifier and currentJar are swapped while
 * a jar is read and restored afterwards, and reset clears the per-run vectors.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.aurora.util.IOCopy;
import oracle.aurora.util.msg.Msg;

/**
 * Uses LoadJavaState to load classes, sources, resources and jars into
 * the database: each object is staged in the LOB table and created, unless
 * its MD5 shows it unchanged; then the loaded objects are resolved, granted
 * and given synonyms as the options ask.
 *
 * @see SchemaObject
 * @see LoadJavaState
 * @see DropJava
 */
public class LoadJava implements LoadJavaConstants
{
  private Msg mkMsg = MkMsg.mkMsg;
  private IOCopy ioCopy = new IOCopy();
  /**
   * Incremented by usageErr during the argument scan and checked after it, so every bad argument
   * is reported before the run stops.
   */
  private int usageErrorCount = 0;
  /**
   * Made on first use from the run's options; loadJar replaces it for a jar's entries and puts the
   * old one back.
   */
  private ClassifyFiles classifier;
  private LoadJavaState state;
  private Vector fileNames = new Vector();
  /**
   * Objects waiting for resolveAll and finishAll; reset replaces the vector after each run.
   */
  private Vector loaded = new Vector();
  /**
   * The jar being loaded as a database object, or null; while it is set, load records each object
   * as a member of that jar.
   */
  private SchemaObject currentJar;

  public LoadJava() { }

  LoadJavaState getState()
  {
    // State is created with default options on first use; parseArgs fills those same options,
    // which getOpts later reads.
    if (state == null) state = new LoadJavaState(new LoadJavaOptions());
    return state;
  }

  LoadJavaOptions getOpts()
  {
    return (LoadJavaOptions) getState().getOpts();
  }

  public Options getGenericOpts()
  {
    return getOpts();
  }

  ClassifyFiles getClassifier()
  {
    if (classifier == null) classifier = new ClassifyFiles(getOpts());
    return classifier;
  }

  void err(Exception ex, String when) { getState().err(ex, when); }

  public void err(String msg) { getState().err(msg); }

  void msg(String what) { getState().msg(what); }

  void warn(String what) { getState().warn(what); }

  /** parses the options, returns the arguments that are no option */
  public String[] parseArgs(String[] argv) throws ToolsException
  {
    return getState().parseArgs(argv, getOpts());
  }

  public void addFileName(String name)
  {
    fileNames.addElement(name);
  }

  /**
   * Runs loadjava with a String[] simulating the command line in argv.
   * -help, a missing file list and bad arguments end in a ToolsException
   * whose message is "help", "usage" or "usage error".
   */
  public void command(String[] argv) throws ToolsException
  {
    try
    {
      String[] rest = parseArgs(argv);
      // A leftover argument is a file name unless it is empty or starts with '-', meaning
      // parseArgs did not take it as an option; both cases count as usage errors.
      for (int x = 0; x < rest.length; x++)
      {
        if (rest[x].length() == 0)
          usageErr(mkMsg.m("an empty argument was supplied"));
        else if (rest[x].charAt(0) == '-')
          usageErr(mkMsg.m("unrecognized or badly formed option {0}", rest[x]));
        else
          addFileName(rest[x]);
      }
      String[] files = new String[fileNames.size()];
      fileNames.copyInto(files);

      // -help is checked before usage errors and before the empty-file-list check, so it wins over
      // both.
      if (getOpts().getBoolean("-help"))
      {
        err("loadjava: " + LoadJavaOptions.helpMessage());
        throw new ToolsException("help");
      }
      if (usageErrorCount > 0)
      {
        err(LoadJavaOptions.usageMessage());
        throw new ToolsException("usage error");
      }
      if (files.length == 0)
      {
        // With -nousage an empty file list returns quietly instead of printing the usage message.
        if (getOpts().getBoolean("-nousage")) return;
        err(LoadJavaOptions.usageMessage());
        throw new ToolsException("usage");
      }
      try
      {
        getState().getConnection();
        // Each schema that is given must exist, or a ToolsException ends the run before any file
        // is read.
        checkUserExists(getOpts().getLoadSchema());
        checkUserExists(getOpts().getTableSchema());
        getOpts().setOptionFile(getState().getOptionFile());
        if (getOpts().getBoolean("-noverify")) getState().setVerifier(false);

        // All files are loaded and missing classes generated before anything is resolved, so
        // resolution sees every object; grants and synonyms follow resolution, and the commit
        // comes last.
        for (int x = 0; x < files.length; x++) loadName(files[x]);
        getState().getGenMissing().generate(this);

        resolveAll();
        finishAll();
        getState().getConnection().commit();
      }
      catch (SQLException ex)
      {
        // A SQL failure here is counted, so the statistics still print and the run then fails with
        // the generic message.
        err(ex, mkMsg.m("committing"));
        getState().errors++;
      }
      catch (ToolsError ex)
      {
        // The ToolsError thrown by failed under -stoponerror becomes the checked ToolsException,
        // and the statistics are skipped.
        throw new ToolsException(ex.getMessage(), ex);
      }
      catch (SchemaObject.SchemaObjectError ex)
      {
        throw new ToolsException(ex.getMessage(), ex);
      }
      getState().printStats();
      if (getState().errors > 0)
        throw new ToolsException(mkMsg.m("Failures occurred during processing"));
    }
    finally
    {
      // Runs on every exit, including help and usage errors, so the next command starts with no
      // files, loaded objects or usage errors.
      reset();
    }
  }

  void usageErr(String msg)
  {
    err(msg);
    usageErrorCount++;
  }

  void reset()
  {
    if (state != null)
    {
      state.closeAllGrantStmts();
      state.resetStmts();
    }
    loaded = new Vector();
    fileNames = new Vector();
    usageErrorCount = 0;
  }

  void checkUserExists(String schema) throws ToolsException
  {
    // A null schema means the connected user's own and is not checked.
    if (schema != null && !getState().getJdbc().userExists(schema))
    {
      String e = mkMsg.m("schema {0} does not exist ", schema);
      err(e);
      throw new ToolsException(e);
    }
  }

  /** counts a failure; with -stoponerror the run ends */
  void failed(SchemaObject o)
  {
    // Every failure is counted; only with -stoponerror does it also throw a ToolsError, which
    // aborts the loops and which command turns into a ToolsException.
    getState().errors++;
    if (getOpts().getBoolean("-stoponerror"))
      throw new ToolsError(mkMsg.m("stopping after the failure on {0}", o.toString()));
  }

  Options optsFor(Options opts, String name)
  {
    // Per-name options apply only when an option file or table was given; otherwise every name
    // shares opts.
    if (opts.getBoolean("-optionfile") || opts.getBoolean("-optiontable"))
      return opts.getOptionsFor(name);
    return opts;
  }

  /** a URL, a file, or with -resolveonly the name of a loaded object */
  void loadName(String name)
  {
    getState().checkCancelled();
    if (getClassifier().isURL(name))
    {
      try
      {
        // The URL is read through its connection with a 3000 ms connect timeout, and its path, not
        // the whole URL, is the name used to classify it.
        URL u = new URL(name);
        URLConnection uc = u.openConnection();
        uc.setConnectTimeout(3000);
        load(uc.getInputStream(), u.getPath());
      }
      catch (IOException ex)
      {
        err(ex, mkMsg.m("opening url {0}", name));
        getState().errors++;
      }
      return;
    }
    File file = getClassifier().mkFile(name);
    // A missing file is counted and skipped, and the remaining names are still loaded.
    if (!file.exists())
    {
      err(mkMsg.m("file not found: {0}", file.getPath()));
      getState().errors++;
      return;
    }
    try
    {
      // The finally closes the file even when load throws.
      InputStream in = new FileInputStream(file);
      try
      {
        load(in, file.getPath());
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException ex)
    {
      err(ex, mkMsg.m("opening file {0}", file.getPath()));
      getState().errors++;
    }
  }

  void load(InputStream in, String name)
  {
    // The classifier decides the type from the name alone; a jar is handed to loadJar with the
    // run's options.
    int type = getClassifier().typeFromName(name);
    if (type == JAR_OBJ)
    {
      loadJar(in, name, getOpts());
      return;
    }
    // The transformed name is used both to look up per-name options and to name the object.
    String sName = getClassifier().transformName(name);
    Options opts = optsFor(getOpts(), sName);
    SchemaObject object =
      SchemaObject.mk(type, getState(), new LoadJavaOptions(opts), ioCopy.toBuffered(in), sName);
    load(object);
  }

  /** Creates the object unless it is unchanged since it was last loaded (an unchanged INVALID one is resolved again). */
  boolean load(SchemaObject object)
  {
    getState().checkCancelled();
    // Inside a jar kept as a database object, the object is named as that jar's member before
    // getBytes is called.
    if (currentJar != null)
    {
      object.setJarname(currentJar.getName(), currentJar.prependName);
      currentJar.noteContainedObject(object);
    }
    object.getBytes();
    LoadJavaOptions opts = object.getOpts();
    // -resolveonly creates nothing; the object only joins loaded so that it is resolved.
    if (opts.getBoolean("-resolveonly"))
    {
      loaded.addElement(object);
      return true;
    }
    // Without force, a stored MD5 equal to the new one, as when the same class file is loaded
    // again, means the object is skipped, though definer, resolver and publish options are still
    // applied.
    if (!opts.getForce())
    {
      byte[] oldMD5 = object.getOldMD5();
      if (oldMD5 != null && Arrays.equals(oldMD5, object.getNewMD5()))
      {
        msg(mkMsg.m("skipping : {0}", object.toString()));
        getState().ld_skipped++;
        if (opts.getDefiners() && !object.definer(true)) failed(object);
        if (opts.getResolver() != null && !object.resolver(opts.getResolver())) failed(object);
        if (opts.getString("-publish") != null) object.addPublish();
        // Resources are never resolved, so only classes and sources whose status is 0 are queued
        // again.
        if (object.getType() != RESOURCE_OBJ && object.status() == 0)
        {
          loaded.addElement(object);           // still INVALID: resolved again
          if (opts.getGenMissing()) object.genMissing();
        }
        return true;
      }
    }
    msg(mkMsg.m("loading  : {0}", object.toString()));
    // -noaction prints what would be loaded but creates nothing, records no MD5 and counts
    // nothing.
    if (opts.getBoolean("-noaction")) return true;
    boolean ok = object.create();
    // The MD5 step follows every create attempt and is told whether it succeeded.
    object.updateMD5(ok);
    if (!ok)
    {
      failed(object);
      return false;
    }
    msg(mkMsg.m("created  : {0}", object.toString()));
    // Jars and any other types are not counted here; loadJar counts jars.
    switch (object.getType())
    {
      case CLASS_OBJ:    getState().ld_classes++; break;
      case SOURCE_OBJ:   getState().ld_sources++; break;
      case RESOURCE_OBJ: getState().ld_resources++; break;
    }
    loaded.addElement(object);
    if (opts.getGenMissing()) object.genMissing();
    if (opts.getString("-publish") != null) object.addPublish();
    return true;
  }

  /**
   * Loads the entries of a jar. With -jarsasdbobjects the jar itself is kept
   * in the database too, and the entries are noted as its members.
   */
  void loadJar(InputStream in, String name, Options opts)
  {
    // Saved so the finally can restore them; nested jars save and restore their own in turn, like
    // a stack.
    ClassifyFiles oldClassifier = classifier;
    SchemaObject outerJar = currentJar;
    SchemaObject jar = null;
    boolean started = false;
    try
    {
      // The jar's own options may come from an option file or table, looked up by the jar's name.
      opts = optsFor(new LoadJavaOptions(opts), name);
      jar = SchemaObject.mk(JAR_OBJ, getState(), new LoadJavaOptions(opts), in, name);
      // The whole jar is held in memory; these bytes feed both the jar object and the entry stream
      // below.
      byte[] bytes = jar.getBytes();
      if (opts.getBoolean("-jarsasdbobjects"))
      {
        jar.setPrepend(opts.getBoolean("-prependjarnames"));
        jar.setNested(outerJar != null);
        msg(mkMsg.m("loading  : {0}", jar.toString()));
        // If the jar object cannot be created, none of its entries are loaded, and started stays
        // false so the finally does not end its loading.
        if (!jar.create())
        {
          failed(jar);
          return;
        }
        started = true;
        getState().ld_jar++;
        currentJar = jar;
      }
      // Without -recursivejars, the entries are classified under a copy of the options with
      // -jarasresource set.
      if (!opts.getBoolean("-recursivejars"))
      {
        LoadJavaOptions entryOpts = new LoadJavaOptions(opts);
        entryOpts.set("-jarasresource");
        classifier = new ClassifyFiles(entryOpts);
      }
      ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
      String oen = "META-INF/loadjava-options";
      for (ZipEntry e = nextEntry(zip); e != null; e = nextEntry(zip))
      {
        if (e.isDirectory()) continue;
        // This entry is read as an option file, not loaded. It builds on the run's options rather
        // than the jar's and affects only the entries that follow it in the jar.
        if (e.getName().equals(oen))
        {
          LoadJavaOptions jarOpts = new LoadJavaOptions(getOpts());
          jarOpts.setOptionFile(new OptionFile(getState(), zip));
          jarOpts.set("-optionfile", oen);
          classifier = new ClassifyFiles(jarOpts);
          continue;
        }
        // load reads the entry straight from the zip stream, which ends at the entry's end.
        load(zip, e.getName());
        zip.closeEntry();
      }
    }
    catch (IOException ex)
    {
      err(ex, mkMsg.m("reading {0}", name));
      getState().errors++;
    }
    finally
    {
      // Restored even after an IOException or a ToolsError from failed.
      classifier = oldClassifier;
      currentJar = outerJar;
      if (started)
      {
        // Only a jar whose creation succeeded ends its loading here; the enclosing jar, if any,
        // then resumes.
        jar.endLoading();
        if (outerJar != null) outerJar.resumeLoading();
      }
    }
  }

  private ZipEntry nextEntry(ZipInputStream zip) throws IOException
  {
    try
    {
      return zip.getNextEntry();
    }
    catch (EOFException eof)
    {
      return null;
    }
  }

  /**
   * Resolves the loaded sources, which makes their classes, then the loaded
   * classes, each if its options ask for it (-resolve, -resolveonly,
   * -nativecompile), and reports the errors of those left invalid.
   */
  void resolveAll()
  {
    resolveAll(SOURCE_OBJ);
    resolveAll(CLASS_OBJ);
  }

  void resolveAll(int type)
  {
    for (Enumeration e = loaded.elements(); e.hasMoreElements(); )
    {
      SchemaObject o = (SchemaObject) e.nextElement();
      LoadJavaOptions opts = o.getOpts();
      if (o.getType() != type || !(opts.getBoolean("-resolve") || opts.getBoolean("-resolveonly")
                                   || opts.getBoolean("-nativecompile"))) continue;
      getState().checkCancelled();
      msg(mkMsg.m("resolving: {0}", o.toString()));
      // Success needs both a resolve call that succeeds and a status of 1 afterwards; a resolve
      // that leaves the object invalid still fails.
      boolean ok = o.resolve() && o.status() == 1;
      if (!ok)
      {
        // With -unresolvedok the failure is printed as a warning with its errors but is not
        // counted.
        boolean warning = o.getOpts().getBoolean("-unresolvedok");
        String what = mkMsg.m("{0} while resolving {1}", warning ? "Warning" : "Error", o.toString());
        getState().failErr(what);
        reportErrors(o);
        if (!warning) failed(o);
      }
    }
  }

  /** prints the lines of user_errors (all_errors with -schema) for the object */
  void reportErrors(SchemaObject o)
  {
    String schema = o.getSchema();
    // The second statement also binds the object's schema as its second parameter.
    PreparedStatement stmt =
      schema == null ? getState().getReportErrorsStmt1() : getState().getReportErrorsStmt2();
    try
    {
      stmt.setString(1, o.getShortname());
      if (schema != null) stmt.setString(2, schema);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) getState().failErr("    " + rs.getString("text"));
    }
    catch (SQLException ex)
    {
      // A failure here is reported but not counted as an error.
      err(ex, mkMsg.m("reporting errors of {0}", o.toString()));
    }
  }

  /** grants, revokes and synonyms of the loaded objects */
  void finishAll()
  {
    for (Enumeration e = loaded.elements(); e.hasMoreElements(); )
    {
      SchemaObject o = (SchemaObject) e.nextElement();
      LoadJavaOptions opts = o.getOpts();
      // The grantee list is taken from each object's own options.
      String[] grantees = opts.getGrantNamesAsStrings(getState().getLog());
      // -cleargrants revokes all existing grantees before the new grants, so an old grantee that
      // is also listed is granted again.
      if (opts.getBoolean("-cleargrants"))
      {
        Enumeration old = o.allGrants();
        // A null from allGrants means there is nothing to revoke.
        while (old != null && old.hasMoreElements())
        {
          String g = (String) old.nextElement();
          msg(mkMsg.m("revoking : execute on {0} from {1}", o.toString(), g));
          if (!o.revoke(g)) failed(o);
        }
      }
      for (int x = 0; x < grantees.length; x++)
      {
        msg(mkMsg.m("granting : execute on {0} to {1}", o.toString(), grantees[x]));
        if (!o.grant(grantees[x])) failed(o);
      }
      // Resources never get synonyms.
      if (opts.getCreateSynonym() && o.getType() != RESOURCE_OBJ)
      {
        msg(mkMsg.m("synonym  : {0}", o.toString()));
        if (!o.synonym()) failed(o);
      }
    }
  }
}
