/*
 * Holds the state of one loading run: parsed options, the database connection, the log, counters
 * of what was loaded, and a cache of JDBC statements prepared on demand. Most getters build their
 * object on first use and keep it, so callers reach the connection, JDBC helper, log and
 * statements through them. Prepared statements are reused until resetStmts closes them, while
 * reset clears the table-existence cache, the counters and the key of this state's row in the LOB
 * staging table. Before the jar and MD5 statements are built, getSupportingPackage probes the
 * server for a handleMd5 function. That probe picks between an MD5 lookup table and the function,
 * and names the package whose procedures load, query and drop jars.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.aurora.util.msg.Msg;
import oracle.jdbc.internal.OracleResultSet;
import oracle.sql.BLOB;

/**
 * SQL failures in the helpers below go to the log's err or warn methods and are not rethrown here,
 * so a getter may return whatever its field held when preparation failed.
 */
class LoadJavaState
{

  /**
   * This class is a repository for state information, a kind of central
   * register, that may be related to other classes, or sub states.
   */

  private Msg mkMsg = MkMsg.mkMsg;

  private Options        opts;
  /**
   * Replaced by getConnection whenever it is null or the log reports a connection failure.
   */
  private Connection     connection;
  /**
   * True only after setConnection received a non-null connection; parseArgs then skips creating
   * default DatabaseOptions, and setDatabase clears it again.
   */
  private boolean        connSet;
  private DatabaseOptions    database;
  private LoadJavaLog    log;
  private PrintWriter    output;
  private JdbcOperations jdbcOperations;
  private GenMissing     genMissing;
  private GenMissingOptions genMissingOpts;
  private Publish        publish;
  private OptionFile     optionFile;

  /**
   * Cache from table name to Boolean existence, filled by tableExists and the create and drop
   * helpers, and replaced with an empty table by reset.
   */
  private Hashtable jdbcTables;
  private boolean verifierOn = true;

  /**
   * Set from another thread through setCancelled and checked with checkCancelled; both are
   * synchronized so the update is seen across threads.
   */
  private String cancelled = null;
  private String GetMD5FunctionName = null;    // set in getSupportingPackage
  private String SupportingPackageName = null; // set in getSupportingPackage
  
  // when the MD5 table is obsolete we use the handleMd5 function rather than the MD5 table
  
  private static final int MD5TableIsObsoleteUninitialized = 0;
  private static final int MD5TableIsObsoleteTrue = 1;
  private static final int MD5TableIsObsoleteFalse = 2;
  /**
   * Three-state flag: stays Uninitialized until getSupportingPackage first runs, and after that is
   * True when a handleMd5 function was found and False otherwise.
   */
  private int      MD5TableIsObsolete = MD5TableIsObsoleteUninitialized;
    
  // there is one Lob table for each schema
  
  String NameForLobTable = null;  // has to be unique
  
  // statements, nulled out in resetStmts so that they are prepared again on demand
  
  private CallableStatement 		classCreationStmt;
  private CallableStatement 		resourceCreationStmt;
  private CallableStatement			sourceCreationStmt;
  private PreparedStatement			lobTableStmt;
  /**
   * Sentinel that no real schema argument is expected to match, so the first getLoadLOB after
   * construction or resetStmts always sets up its row and statement.
   */
  private static final String lobTableStmtSchemaInitializer = "no chance this is a real schema name";
  private String                                lobTableStmtSchema = lobTableStmtSchemaInitializer;
  /**
   * MD5Stmt1 holds either the table lookup or the two-argument handleMd5 call; MD5Stmt2 is
   * prepared only in the function case and takes a schema as well.
   */
  private PreparedStatement			MD5Stmt1, MD5Stmt2;
  private PreparedStatement                     shortFromLongnameStmt;
  private PreparedStatement                     reportErrorsStmt1;
  private PreparedStatement                     reportErrorsStmt2;
  private CallableStatement                     startLoadingJarStmt;
  private CallableStatement                     endLoadingJarStmt;
  private CallableStatement                     resumeLoadingJarStmt;
  private CallableStatement 		        jarStatusStmt;
  private CallableStatement                     dropJarStmt;
  private PreparedStatement                     userStatusStmt;
  private PreparedStatement                     allStatusStmt;
  private PreparedStatement                     userTabGranteeStmt;
  private PreparedStatement                     allTabGranteeStmt;
  
  // statistical information: how much loaded
  
  int ld_classes;
  int ld_resources;
  int ld_sources;
  int ld_published;
  int ld_genmissing;
  int ld_skipped;
  int ld_jar;
  int cr_syn;             /* synonyms created */
  int natively_compiled;  /* methods natively compiled */
  int errors;

  // other stuff

  private int LoadJavaLoc = -1; /* this is 1 if we're in the server */

  /**
   * Static, so it is filled at most once and then shared by every LoadJavaState in the JVM; it
   * maps long names to short names.
   */
  private static Hashtable shortnameTable; /* set in populateShortnameTable */

  // bits of the mask passed to printStats

  static final int LJSTATCLA = 1;
  static final int LJSTATRES = 2;
  static final int LJSTATSOU = 4;
  static final int LJSTATPUB = 8;
  static final int LJSTATGEN = 16;
  static final int LJSTATSKI = 32;
  static final int LJSTATSYN = 64;
  static final int LJSTATERR = 128;
  static final int LJSTATJAR = 4096;
  static final int LJSTATCMP = 8192;
  /**
   * Sum of every listed bit: 1+2+4+8+16+32+64+128 = 255, plus 4096 and 8192, gives 12543.
   */
  static final int LJSTATALL = 12543;

  /**
   * Tri-state values for the OracleScript field declared further down, which oracleScriptSet
   * fills.
   */
  private static final int OracleScriptUninitialized = 0;
  private static final int OracleScriptTrue = 1;
  private static final int OracleScriptFalse = 2;

// Constructors

  LoadJavaState ()
  { this(null, null, null); }

  LoadJavaState (Options opts)
  { this(opts, null, null); }

  /**
   * Any argument may be null; the getters and parseArgs create defaults later, and reset prepares
   * the caches and counters.
   */
  LoadJavaState (Options opts, DatabaseOptions database, LoadJavaLog log)
  { this.opts = opts;
    this.database = database;
    this.log = log;
    reset();
  }

  String[] parseArgs (String[] argv)
       throws ToolsException
  { return parseArgs(argv, (Options) null); }

  /**
   * Wraps argv in Options.Args, lets every option parser read from it, and returns args.unused()
   * to the caller.
   */
  String[] parseArgs (String[] argv, Options newOpts)
       throws ToolsException
  { Options.Args args = new Options.Args(argv);
    parseArgs(args, newOpts);
    return args.unused();
  }

  void parseArgs (Options.Args args)
       throws ToolsException
  { parseArgs(args, (Options) null); }

  /**
   * The order is fixed: database options first, then the main options, then the GenMissing
   * options, then the log options, all reading the same Args object.
   */
  void parseArgs (Options.Args args, Options newOpts)
       throws ToolsException
  { if (newOpts != null) opts = newOpts;
    if (opts == null) opts = new LoadJavaOptions();
    // A DatabaseOptions is created here only when none exists and no connection was handed in
    // through setConnection.
    if (database == null && !connSet) database = new DatabaseOptions();
    if (database != null) database.parseArgs(args);
    opts.parseArgs(args);
    // When the main options are already GenMissingOptions, the same object is parsed a second time
    // as genMissingOpts; otherwise a separate default GenMissingOptions is built and parsed.
    if (opts instanceof GenMissingOptions)
      genMissingOpts = (GenMissingOptions) opts;
    else
      genMissingOpts = new GenMissingOptions();
    genMissingOpts.parseArgs(args);
    if (log == null) log = new LoadJavaLog();
    LogOptions logOpts = log.getOpts();
    logOpts.parseArgs(args);
  }

  /**
   * A property may belong to both the main options and the log options; each object that
   * recognizes it receives the value.
   */
  void set (String property, Object value)
  { if (getOpts().isProperty(property))
    { getOpts().set(property, value);
      reset();          /* if options have changed */
    }
    if (getLog().getOpts().isProperty(property))
      getLog().getOpts().set(property, value);
  }

  /**
   * Zeroes the load counters listed below and gives this state a new LOB row key built from
   * System.nanoTime.
   */
  void reset ()
  { verifierOn = true;
    jdbcTables = new Hashtable(7);
    // This key names this state's row in the shared per-schema LOB table; getLoadLOB inserts the
    // row and resetStmts deletes it.
    NameForLobTable = Long.toString(System.nanoTime());
    ld_classes = ld_resources =
      ld_sources = ld_published = ld_genmissing =
        ld_skipped = cr_syn = natively_compiled = errors = 0;
  }

  void setOpts (Options opts)
  { this.opts = opts;
    reset();
  }

  /**
   * Creates LoadJavaOptions on first call, so it never returns null.
   */
  Options getOpts ()
  { if (opts == null) opts = new LoadJavaOptions();
    return opts;
  }

  void setConnection (Connection connection)
  { this.connection = connection;
    // A new connection may reach a different container, so the cached _oracle_script result is
    // dropped and worked out again on demand.
    OracleScript = OracleScriptUninitialized;
    this.connSet = (connection != null);
  }

  void setDatabase (DatabaseOptions database)
  { this.database = database;
    this.connSet = false;
  }

  /**
   * Uses genMissingOpts as it stands on first call, so it should come after parseArgs; otherwise
   * the GenMissing receives null options.
   */
  GenMissing getGenMissing ()
  { if (genMissing == null) genMissing = new GenMissing(genMissingOpts, this);
    return genMissing;
  }

  Publish getPublish ()
  { if (publish == null) publish = new Publish(this);
    return publish;
  }

  /**
   * Built once and cached. It returns null when neither -optionfile nor -optiontable is set, and
   * also when reading fails and err returns.
   */
  OptionFile getOptionFile ()
  { if (optionFile == null)
    { String fileName = getOpts().getString("-optionfile");
      String tableName = getOpts().getString("-optiontable");
      // When both options are set, only the file is read, after this warning.
      if (fileName != null && tableName != null)
        warn("both -optionfile and -optiontable supplied. Using -optionfile");
      if (fileName != null)
        try
        { optionFile = new OptionFile(this, new FileInputStream(fileName)); }
        catch (IOException ioex)
        { err(ioex, mkMsg.m("reading {0}", fileName)); }
      else if (tableName != null)
      { Connection conn = getConnection();
        Statement stmt = null;
        try
        { stmt = conn.createStatement();
          // The table name is upper-cased and passed to JdbcOperations.doubleQuote; for example,
          // "opts" is queried as the quoted name built from OPTS.
          String select = "SELECT pattern, option_name, value FROM " +
                          JdbcOperations.doubleQuote(tableName.toUpperCase());
          ResultSet rs = stmt.executeQuery(select);
          optionFile = new OptionFile(this, rs);
        }
        catch (SQLException sqlex)
        { err(sqlex, mkMsg.m("processing option table {0}", tableName)); }
        finally
        { getJdbc().closeStatement(stmt, "processing option table "+tableName);
        }
      }
    }
    return optionFile;
  }

  JdbcOperations getJdbc ()
  { if (jdbcOperations == null) jdbcOperations = new JdbcOperations(this);
    return jdbcOperations;
  }

  DatabaseOptions getDbs ()
  { if (database == null) database = new DatabaseOptions();
    return database;
  }

  /**
   * The message is kept, and the next checkCancelled in any thread throws a FatalError carrying
   * it.
   */
  synchronized void setCancelled (String msg)
  { cancelled = msg;
  }

  synchronized void checkCancelled ()
  { if (cancelled != null) throw new FatalError(cancelled);
  }

  void msg(String msg)
  { getLog().msg(msg); }

  void err(Exception ex, String when)
  { getLog().err(ex, when); }

  void err(String msg)
  { getLog().err(msg); }

  void failErr(String msg)
  { getLog().failErr(msg); }

  void warn(String msg)
  { getLog().warn(msg); }

  void warn(Exception ex, String when)
  { getLog().warn(ex, when); }

  /**
   * True when a connection is already held or the database options report that they were supplied.
   */
  boolean databaseSupplied()
  { boolean result = false;
    if (database != null) result = database.optionsSupplied();
    result = connection != null || result;
    return result;
  }

  /**
   * Reconnects when no connection is held or the log has flagged the current one; on success the
   * flag is cleared so later calls reuse the new connection.
   */
  Connection getConnection ()
  { // quickly open a connection if the LoadJavaLog cache has detected that
    // the old connection has a problem
    if (connection == null ||
        getLog().getConnectionFailure())
    { try
      { if (database == null)
          throw new ConnectionError("no connection was supplied");
        // Without a DatabaseOptions there is nothing to connect with, and the ConnectionError
        // thrown just above reaches the caller unchanged. Both catch blocks below log the cause
        // first and then throw ConnectionError.
        connection = database.connect();
        OracleScript = OracleScriptUninitialized; // and figure it on demand
        // With -debug, JDBC logging is started again on each new connection.
        if (getOpts().getBoolean("-debug")) getJdbc().startJDBCLogging();
        String edition = getOpts().getString("-edition");
        // Each new session gets the requested edition before any other statement runs on it.
        if (edition != null)
          getJdbc().executeDDL("alter session set edition="+edition);
      }
      catch (ToolsException ex)
      { getLog().err(ex.getMessage());
        throw new ConnectionError("could not open connection");
      }
      catch (SQLException ex)
      { getLog().err(ex, mkMsg.m("opening connection"));
        throw new ConnectionError(mkMsg.m("could not open connection"));
      }
      getLog().setConnectionFailure(false);
    }
    return connection;
  }

  void setLog (LoadJavaLog log)
  { this.log = log; }

  LoadJavaLog getLog ()
  { if (log == null) log = new LoadJavaLog();
    return log;
  }

  private PrintWriter getOutput ()
  { return getLog().getWriter(); }

  /**
   * The verifier call is made, and the change logged, only when the requested state differs from
   * the cached one, which starts as on.
   */
  void setVerifier (boolean on)
  { if (verifierOn != on)
    { if (on)  msg(mkMsg.m("verifier : on"));
      else     msg(mkMsg.m("verifier : off"));
      getJdbc().turnVerifier(on);
      verifierOn = on;
    }
  }

  /**
   * True only when the name has no cache entry and tableExists finds no such table; tableExists
   * caches the answer as it checks.
   */
  private boolean doCreateTable(String tableName)
  { return !jdbcTables.containsKey(tableName) &&
           !tableExists(tableName);
  }

  /**
   * The first lookup for a name queries the database and caches the result; later lookups use the
   * cache until reset replaces it.
   */
  boolean tableExists(String tableName)
  { boolean exists;
    if (jdbcTables.containsKey(tableName))
      exists = ((Boolean) jdbcTables.get(tableName)).booleanValue();
    else
    { exists = getJdbc().tableExists(tableName);
      jdbcTables.put(tableName, new Boolean(exists));
    }
    return exists;
  }

  private void tableCreated(String tableName)
  { jdbcTables.put(tableName, Boolean.TRUE); }

  /** create a table if necessary
   *  return the name of the created table
   */
  private String createTable(String tableName, String shape)
  { if (doCreateTable(tableName))
    { String when = mkMsg.m("creating {0}", tableName);
      // If the DDL fails but the table exists afterwards, it is recorded as created and no error
      // is reported; only a failure that leaves no table goes to err.
      try
      { getJdbc().executeDDL("create table "+tableName+" "+shape);
        tableCreated(tableName);
        msg(mkMsg.m("created  : {0}", tableName));
      }
      catch( SQLException sqlex ) 
      {  if ( getJdbc().tableExists(tableName) )
           tableCreated(tableName);
         else
           err(sqlex, when);
     }
   }
   return tableName;
  }

  /**
   * getJdbc is called before the static JdbcOperations.lobTable, which builds the name from the
   * schema; this method, getLoadLOB and createMD5Table all follow that pattern.
   */
  void createLobTable(String schema)
  { getJdbc();
    createTable(JdbcOperations.lobTable(schema), "(name varchar2(700) unique, lob blob, loadtime date)"); 
  }

  /**
   * Gives back this state's BLOB in the schema's LOB table, emptied and locked with select for
   * update, or null if a SQL error is logged and err returns.
   */
  BLOB getLoadLOB(String schema)
  { getJdbc();
    String tableName = JdbcOperations.lobTable(schema);
    try
    { createTable(tableName, "(name varchar2(700) unique, lob blob, loadtime date)");
      // The check compares String references, so the row and statement are rebuilt only when the
      // schema object differs from the last one seen here.
      if ( lobTableStmtSchema != schema )
      { lobTableStmtSchema = schema;
        // Any earlier row with this state's key is deleted before a fresh empty_blob row is
        // inserted, so the unique name column never holds two rows for the key.
        getJdbc().executeDDL("delete from " + tableName + " where name='" + NameForLobTable + "'");
        getJdbc().executeDDL("insert into " + tableName + " (name, lob, loadtime) values('" + NameForLobTable + "', empty_blob(), sysdate)");
        getJdbc().closeStatement(lobTableStmt, "prepareLobTable opening lobTableStmt");
        // Any previous statement is closed before its replacement for the new table is prepared.
        lobTableStmt = getConnection().prepareStatement("select lob from " + tableName + " where name ='" + NameForLobTable + "' for update");
      }
      // The single row inserted above is expected, so next is called without checking its result.
      OracleResultSet r = (OracleResultSet)(lobTableStmt.executeQuery());
      r.next();
      BLOB blob = r.getBLOB(1);
      // Cuts the LOB to zero length so bytes from an earlier, longer load cannot remain after a
      // shorter one.
      blob.trim(0);
      return blob;
    } catch( SQLException sqlex ) 
      { err(sqlex,"getLoadLOB " + schema);
        return null;  // this is just to keep the compiler happy 
      }
  }

  /**
   * Creates the per-schema MD5 table with name and 16-byte md5 columns if needed, and returns its
   * name in either case.
   */
  String createMD5Table (String schema)
  { getJdbc();
    return 
      createTable(JdbcOperations.md5Table(schema),
                  "(name varchar2(200) unique, md5 raw(16))");
  }

  /**
   * A drop is tried only when the name has no cache entry; tableExists then caches the answer, so
   * a later call for the same name does nothing.
   */
  private boolean doDropTable(String tableName)
  { return !jdbcTables.containsKey(tableName) &&
             tableExists(tableName);
  }

  private void tableDropped(String tableName)
  { jdbcTables.put(tableName, Boolean.FALSE); }

  /**
   * If the drop fails but the table is already gone, it is recorded as dropped instead of being
   * reported.
   */
  private void dropTable(String tableName)
  { if (doDropTable(tableName))
    { String when = mkMsg.m("dropping {0}", tableName);
      try
      { getJdbc().executeDDL("drop table "+tableName);
        tableDropped(tableName);
        msg(mkMsg.m("dropped  : {0}", tableName));
      }
      catch (SQLException sqlex)
      { if (!getJdbc().tableExists(tableName))
          tableDropped(tableName);
        else
        { err(sqlex, when);
        }
      }
    }
  }

  void dropMD5Table (String schema)
  { getJdbc();
    dropTable(JdbcOperations.md5Table(schema));
  }
  
  /**
   * The first call runs getSupportingPackage to settle the flag; later calls only read it.
   */
  boolean MD5TableIsObsolete()
  { if (MD5TableIsObsolete == MD5TableIsObsoleteUninitialized)
      getSupportingPackage();
    return MD5TableIsObsolete==MD5TableIsObsoleteTrue;
  }
  
  /**
   * Returns null when the handleMd5 function replaces the table, dropping any old MD5 table first;
   * otherwise returns the table name, creating the table if needed.
   */
  String MD5TableNameIfNotObsolete(String schema)
  { String name = null;
    if (MD5TableIsObsolete())
      dropMD5Table(schema);
    else
      name = createMD5Table(schema);
    return name;
  }
  
  /**
   * Returns the stored MD5 bytes for a name, or null when no row is found or a SQL error is
   * logged.
   */
  byte[] getOldMD5 (String classname, String schema, int type)
  { byte[] md5 = null;
    String when = mkMsg.m("getting old MD5 of {0}", classname);
    try
    { if (MD5Stmt1 == null)
      { Connection conn = getConnection();
        // The statements are built only on the first call, so the lookup mode and the table name
        // come from the schema given then.
        String tableName = MD5TableNameIfNotObsolete(schema);
        // A null name means the function is used: MD5Stmt1 calls it with name and type, and
        // MD5Stmt2 calls it with schema, name and type.
        if (tableName == null)
        { String prefix = "SELECT " + GetMD5FunctionName;
          MD5Stmt1 = conn.prepareStatement(prefix + "(?,?) from dual");
          MD5Stmt2 = conn.prepareStatement(prefix + "(?,?,?) from dual");
        }
        else
          MD5Stmt1 = conn.prepareStatement("SELECT MD5 FROM " +
                         tableName + " WHERE NAME = ?");
      }
      PreparedStatement stmt = MD5Stmt1;
      // In table mode only the name is bound. In function mode, a null schema picks the
      // two-argument call and any other schema picks the three-argument call.
      if (MD5TableIsObsolete == MD5TableIsObsoleteFalse)
        stmt.setString(1, classname);
      else if (schema == null)
      { stmt.setString(1, classname);
        stmt.setInt(2,type);
      }
      else 
      { stmt = MD5Stmt2;
        stmt.setString(1, schema); 
        stmt.setString(2, classname);
        stmt.setInt(3, type);
      }
      // Only the first row's first column is read, as raw bytes.
      ResultSet rs = stmt.executeQuery();
      if (rs.next())
        md5 = rs.getBytes(1);
    }
    catch (SQLException sql)
    { err(sql, when);
    }
    return md5;
  }

  /**
   * Every cached statement is closed and nulled, so each getter prepares it again on its next
   * call, for example on a new connection.
   */
  void resetStmts ()
  { String what = "LoadJavaState.resetStmts";
    getJdbc().closeStatement(classCreationStmt, what);
    classCreationStmt = null;
    getJdbc().closeStatement(resourceCreationStmt, what);
    resourceCreationStmt = null;
    getJdbc().closeStatement(sourceCreationStmt, what);
    sourceCreationStmt = null;
    getJdbc().closeStatement(lobTableStmt, what);
    lobTableStmt = null;
    // Restoring the sentinel makes the next getLoadLOB insert its row again, because the loop
    // below deletes it.
    lobTableStmtSchema = lobTableStmtSchemaInitializer;
    getJdbc().closeStatement(MD5Stmt1, what);
    MD5Stmt1 = null;
    getJdbc().closeStatement(MD5Stmt2, what);
    MD5Stmt2 = null;
    getJdbc().closeStatement(shortFromLongnameStmt, what);
    shortFromLongnameStmt = null;
    getJdbc().closeStatement(reportErrorsStmt1, what);
    reportErrorsStmt1 = null;
    getJdbc().closeStatement(reportErrorsStmt2, what);
    reportErrorsStmt2 = null;
    getJdbc().closeStatement(startLoadingJarStmt, what);
    startLoadingJarStmt = null;
    getJdbc().closeStatement(endLoadingJarStmt, what);
    endLoadingJarStmt = null;
    getJdbc().closeStatement(resumeLoadingJarStmt, what);
    resumeLoadingJarStmt = null;   
    getJdbc().closeStatement(jarStatusStmt, what);
    jarStatusStmt = null;
    getJdbc().closeStatement(dropJarStmt, what);
    dropJarStmt = null;
    getJdbc().closeStatement(userStatusStmt, what);
    userStatusStmt = null;
    getJdbc().closeStatement(allStatusStmt, what);
    allStatusStmt = null;
    getJdbc().closeStatement(userTabGranteeStmt, what);
    userTabGranteeStmt = null;
    getJdbc().closeStatement(allTabGranteeStmt, what);
    allTabGranteeStmt = null;    
    getJdbc();
    // Every cached table whose name ends with the lob table suffix gets this state's row deleted
    // and committed. One Statement is created lazily and shared, and failures are printed but do
    // not stop the loop.
    String lobTableName = JdbcOperations.lobTable(null);
    Enumeration e = jdbcTables.keys();
    Statement s = null;
    while (e.hasMoreElements())
    { String name = (String)e.nextElement();
      if (name.endsWith(lobTableName))
        try
        { if ( s==null )
           s = getConnection().createStatement();
          s.execute("delete from " + name + " where name='" + NameForLobTable + "'"); 
          getConnection().commit();
        } catch(SQLException ex) { ex.printStackTrace(); }
    }
    if ( s != null ) 
      getJdbc().closeStatement(s, what);
  }

  /**
   * The DDL text is put together on the server. Parameter 1 goes between "create or replace" and
   * "java class", and parameters 2 to 5 are appended in order.
   */
  CallableStatement getClassCreationStmt()
  { if ( classCreationStmt == null )
    { try
      { classCreationStmt =  getConnection().prepareCall(
                 "begin execute immediate " +
                 "  'create or replace '"+
                 "||?"+
                 "||' java class '"+
                 "||?"+
                 "||?"+
                 "||?"+
                 "||?; ? := \"NameFromLastDDL\"(0);"+
                 "end;");
        // Parameter 6 receives the VARCHAR result of "NameFromLastDDL"(0), run in the same block
        // just after the DDL.
        classCreationStmt.registerOutParameter(6,java.sql.Types.VARCHAR);
      } catch (SQLException sqlex) 
      { err(sqlex, "getClassCreationStmt"); }
    }
    return classCreationStmt;
  }

  /**
   * Parameter 1 follows "java resource named", parameter 2 is appended after it, and parameter 3
   * returns the "NameFromLastDDL"(0) result.
   */
  CallableStatement getResourceCreationStmt()
  { if ( resourceCreationStmt == null )
    { try
      { resourceCreationStmt = getConnection().prepareCall(
                "begin execute immediate " +
                "  'create or replace java resource named '"+
                "||?"+
                "||?; ? := \"NameFromLastDDL\"(0);"+
                "end;");
        resourceCreationStmt.registerOutParameter(3,java.sql.Types.VARCHAR);
      } catch (SQLException sqlex) 
      { err(sqlex, "getResourceCreationStmt"); }
    }
    return resourceCreationStmt;
  }

  /**
   * Parameter 1 is an encoding; when it is not null, dbms_java.set_compiler_option is called with
   * parameter 2 before the DDL. Parameters 3 to 7 build the DDL text.
   */
  CallableStatement getSourceCreationStmt()
  { if ( sourceCreationStmt == null )
    { try
      { sourceCreationStmt = getConnection().prepareCall(
                "declare encoding varchar2(100) := ?;begin if encoding is not null then "+
		" dbms_java.set_compiler_option(?, 'encoding', encoding); end if; "+
                "execute immediate " +
                "  'create or replace '"+
                "||?"+
                "||' java source named '"+
                "||?"+
                "||?"+
                "||?"+
                "||?; ? := \"NameFromLastDDL\"(0);"+
                "end;");
        // Parameter 8 is the output slot for the "NameFromLastDDL"(0) result.
        sourceCreationStmt.registerOutParameter(8,java.sql.Types.VARCHAR);
      } catch (SQLException sqlex) 
      { err(sqlex, "getSourceCreationStmt"); }
    }
    return sourceCreationStmt;
  }
  
  /**
   * Looks up a short name in javasnm by exact long name.
   */
  PreparedStatement getShortFromLongnameStmt()
  { if (shortFromLongnameStmt == null)
    { try
      { shortFromLongnameStmt = getConnection().prepareStatement(
                 "select short from javasnm where longname = ?");
      } catch (SQLException sqlex)
      { err(sqlex, "getShortFromLongnameStmt"); }
    }
    return shortFromLongnameStmt;
  }

  /**
   * Reads error text from user_errors for an object in the connected schema; getReportErrorsStmt2
   * reads all_errors filtered by owner.
   */
  PreparedStatement getReportErrorsStmt1()
  { if (reportErrorsStmt1 == null)
    { try
      { reportErrorsStmt1 = getConnection().prepareStatement(
                 "select text from user_errors where name = ?");
      } catch (SQLException sqlex)
      { err(sqlex, "getReportErrorsStmt1"); }
    }
    return reportErrorsStmt1;
  }

  PreparedStatement getReportErrorsStmt2()
  { if (reportErrorsStmt2 == null)
    { try
      { reportErrorsStmt2 = getConnection().prepareStatement(
                "select text from all_errors where name = ? and owner = ?");
      } catch (SQLException sqlex)
      { err(sqlex, "getReportErrorsStmt2"); }
    }
    return reportErrorsStmt2;
  }

  /**
   * getSupportingPackage runs first because the package name is put into the SQL text.
   */
  CallableStatement getStartLoadingJarStmt()
  { if (startLoadingJarStmt == null)
    { getSupportingPackage();
      try
      { startLoadingJarStmt = getConnection().prepareCall(
                                               "declare jarcontent blob; " +
			                       "begin " +
			                       " execute immediate ? into jarcontent; " +
                                               "? := "+
					       "sys."+SupportingPackageName+".start_loading_jar(?,?,?,?,jarcontent,?); " +
					       "end;");
	// Parameter 1 is a SQL query whose single BLOB result becomes jarcontent; parameter 2 receives
	// the integer result; parameters 3 to 6 are inputs; parameter 7 returns text.
	startLoadingJarStmt.registerOutParameter(2, java.sql.Types.INTEGER);
        startLoadingJarStmt.registerOutParameter(7, java.sql.Types.VARCHAR);
      } catch (SQLException sqlex)
      { err(sqlex, "getStartLoadingJarStmt"); }
    }
    return startLoadingJarStmt;
  }

  /**
   * Unlike the start, jar status and drop getters, this one does not call getSupportingPackage, so
   * SupportingPackageName must already be set by an earlier call such as getStartLoadingJarStmt.
   */
  CallableStatement getEndLoadingJarStmt()
  { if (endLoadingJarStmt == null)
    { try
      { endLoadingJarStmt = getConnection().prepareCall("begin " +
                                               " ? := sys."+SupportingPackageName+".finish_loading_jar(?,?); " +
                                               "end;");

        // Parameter 1 is the integer result, parameter 2 an input, and parameter 3 returns text.
        endLoadingJarStmt.registerOutParameter(1, java.sql.Types.INTEGER);
        endLoadingJarStmt.registerOutParameter(3, java.sql.Types.VARCHAR);
      } catch (SQLException sqlex)
      { err(sqlex, "getEndLoadingJarStmt"); }
    }
    return endLoadingJarStmt;
  }

  /**
   * Calls the same start_loading_jar procedure with null content. It also relies on
   * SupportingPackageName being set already.
   */
  CallableStatement getResumeLoadingJarStmt()
  { if (resumeLoadingJarStmt == null)
    { try
      { resumeLoadingJarStmt = getConnection().prepareCall("begin " +
                                               " ? := sys."+SupportingPackageName+".start_loading_jar(?,?,?,?,null,?); " +
                                               "end;");

        // Parameter 1 is the integer result, parameters 2 to 5 are inputs, and parameter 6 returns
        // text.
        resumeLoadingJarStmt.registerOutParameter(1, java.sql.Types.INTEGER);
	resumeLoadingJarStmt.registerOutParameter(6, java.sql.Types.VARCHAR);				       
      } catch (SQLException sqlex)
      { err(sqlex, "getResumeLoadingJarStmt"); }
    }
    return resumeLoadingJarStmt;
  }
  
  /**
   * Parameter 1 receives the integer result, parameters 2 and 3 are inputs, and parameter 4
   * returns text.
   */
  CallableStatement getJarStatusStmt()
  { if ( jarStatusStmt == null ) 
    { getSupportingPackage();
      try
      { jarStatusStmt = getConnection().prepareCall("begin " +
                                    " ? := sys."+SupportingPackageName+".jar_status(?,?,?); " +
                                    "end;");

        jarStatusStmt.registerOutParameter(1, java.sql.Types.INTEGER);
        jarStatusStmt.registerOutParameter(4, java.sql.Types.VARCHAR);			 
      } catch (SQLException sqlex)
      { err(sqlex, "getJarStatusStmt"); }
    }
    return jarStatusStmt;
  }

  /**
   * Uses the same parameter layout as the jar status call; the block commits right after drop_jar
   * returns.
   */
  CallableStatement getDropJarStmt()
  { if ( dropJarStmt == null ) 
    { getSupportingPackage();
      try
      { dropJarStmt = getConnection().prepareCall("begin " +
                                    " ? := sys."+SupportingPackageName+".drop_jar(?,?,?); commit; " +
                                    "end;");

        dropJarStmt.registerOutParameter(1, java.sql.Types.INTEGER);
        dropJarStmt.registerOutParameter(4, java.sql.Types.VARCHAR);			 
      } catch (SQLException sqlex)
      { err(sqlex, "getDropJarStmt"); }
    }
    return dropJarStmt;
  }  
  
  /**
   * Reads an object's status by type and name in the connected schema; getAllStatusStmt adds an
   * owner filter against all_objects.
   */
  PreparedStatement getUserStatusStmt()
  { if ( userStatusStmt == null )
    { try
      { userStatusStmt = getConnection().prepareStatement(
                 "select status from user_objects where object_type = ? and object_name = ?");
      } catch (SQLException sqlex)
      { err(sqlex, "getUserStatusStmt"); }
    }
    return userStatusStmt;
  }
  
  PreparedStatement getAllStatusStmt()
  { if ( allStatusStmt == null )
    { try
      { allStatusStmt = getConnection().prepareStatement(
                 "select status from all_objects where object_type = ? and object_name = ? and owner = ?");
      } catch (SQLException sqlex)
      { err(sqlex, "getAllStatusStmt"); }
    }
    return allStatusStmt;
  }

  
  /**
   * Lists the distinct grantees holding EXECUTE on a named object; the all_tab_privs form also
   * filters by schema.
   */
  PreparedStatement getUserTabGranteeStmt()
  { if ( userTabGranteeStmt == null )
    { try
      { userTabGranteeStmt = getConnection().prepareStatement(
                   "select distinct grantee from user_tab_privs where privilege = 'EXECUTE' and table_name = ?");
      } catch (SQLException sqlex)
      { err(sqlex, "getUserTabGranteeStmt"); }
    }
    return userTabGranteeStmt;
  }

  PreparedStatement getAllTabGranteeStmt()
  { if ( allTabGranteeStmt == null )
    { try
      { allTabGranteeStmt = getConnection().prepareStatement(
                "select distinct grantee from all_tab_privs where privilege = 'EXECUTE' and table_name = ? and table_schema = ?");
      } catch (SQLException sqlex)
      { err(sqlex, "getAllTabGranteeStmt"); }
    }
    return allTabGranteeStmt;
  } 
  
  // close the grantee statements rather than leaving them to the server
  // when the session ends
  
  void closeAllGrantStmts()
  { 
      // Both statements share one try, so an exception from the first close skips the second.
      try 
      {
          if ( userTabGranteeStmt != null )
              userTabGranteeStmt.close();
          if ( allTabGranteeStmt != null )
              allTabGranteeStmt.close();
      } 
      catch (SQLException sqlex)
      { err(sqlex, "closeAllGrantStmts"); }
  }
  
  /**
   * Runs only while the static table is still null. It sizes the table with a count query and then
   * maps each longname to its short name; the size argument is not read.
   */
  void populateShortnameTable (int size)
  { if (shortnameTable == null)
    { Statement stmt = null;
      try
      { stmt = getConnection().createStatement();
        ResultSet rset = stmt.executeQuery(
                            "select count(*) from javasnm");
        rset.next();
        shortnameTable = new Hashtable(rset.getInt(1));

        rset = stmt.executeQuery(
                           "select short,longname from javasnm");
        // Column 2 (longname) is the key and column 1 (short) is the value.
        while (rset.next())
          shortnameTable.put(rset.getString(2),rset.getString(1));
        stmt.close();

      }
      catch(SQLException e)
      { getJdbc().closeStatement(stmt, "populateShortnameTable");
      }
    }
  }
  
  /**
   * Walks the list through each node's next field. It needs populateShortnameTable to have filled
   * the table first.
   */
  void recordShortnames(SchemaObject list)
  { SchemaObject o = null;
    for (o=list;o!=null;o=o.next)
    { String key = o.getName();
      String val = (String) shortnameTable.get(key);
      // Names without an entry keep their long name as the short name.
      if (val == null) val = key;
      o.setShortname(val);
    }
  }

  /**
   * Each pass prints one counter and subtracts its bit, in a fixed order: classes, resources,
   * sources, jars, published, generated, skipped, synonyms, compiled, errors. For mask 129 it
   * prints Classes Loaded and then Errors. Only the LJSTAT bits are ever subtracted, so masks
   * should be built from them alone.
   */
  void printStats(int mask)
  { while (mask != 0)
      if ((mask&LJSTATCLA) != 0)
        { System.out.println("Classes Loaded: " + ld_classes);
          mask -= LJSTATCLA;
        }
        else if ((mask&LJSTATRES) != 0)
        { System.out.println("Resources Loaded: " + ld_resources);
          mask -= LJSTATRES;
        }
        else if ((mask&LJSTATSOU) != 0)
        { System.out.println("Sources Loaded: " + ld_sources);
          mask -= LJSTATSOU;
        }
        else if ((mask&LJSTATJAR) != 0)
        { if (ld_jar > 0) System.out.println("Jars Loaded: " + ld_jar);
          mask -= LJSTATJAR;
        }
        else if ((mask&LJSTATPUB) != 0)
        { System.out.println("Published Interfaces: " + ld_published);
          mask -= LJSTATPUB;
        }
        else if ((mask&LJSTATGEN) != 0)
        { System.out.println("Classes generated: " + ld_genmissing);
          mask -= LJSTATGEN;
        }
        else if ((mask&LJSTATSKI) != 0)
        { System.out.println("Classes skipped: " + ld_skipped);
          mask -= LJSTATSKI;
        }
        else if ((mask&LJSTATSYN) != 0)
        { System.out.println("Synonyms Created: " + cr_syn);
          mask -= LJSTATSYN;
        }
        else if ((mask&LJSTATCMP) != 0)
        { if (natively_compiled > 0) System.out.println("Methods natively compiled: " + natively_compiled);
          mask -= LJSTATCMP;
        }
        else if ((mask&LJSTATERR) != 0)
        { System.out.println("Errors: " + errors);
          mask -= LJSTATERR;
        }
  }

  /**
   * Prints every counter; the jar and native-compile lines appear only when their counts are above
   * zero.
   */
  void printStats()
  { printStats(LJSTATALL); }

  /**
   * Computed once: 1 when the oracle.jserver.version system property exists, 0 otherwise.
   */
  int getLoc()
  { if (LoadJavaLoc == -1)
    { if (System.getProperty("oracle.jserver.version") != null )
        LoadJavaLoc = 1;  // in server
      else
        LoadJavaLoc = 0;
    }
    return LoadJavaLoc;
  }

  /**
   * Reset to Uninitialized by setConnection and by each new connection in getConnection.
   */
  private int OracleScript = OracleScriptUninitialized;
  
  boolean oracleScriptSet()
  { if (OracleScript == OracleScriptUninitialized)
    { OracleScript = OracleScriptFalse; // set here, may be changed later
      Connection conn = getConnection();
      Statement stmt = null;
      // A SQL error leaves the value false for this connection. An error with code 942 is dropped
      // without logging; any other is logged.
      try
      { try
        { stmt = conn.createStatement();
          ResultSet rset = stmt.executeQuery(
            "select value from v$parameter where name='_oracle_script'");
          // Both conditions must hold: _oracle_script reads exactly "TRUE" and the container id is
          // above 1.
          if (rset.next() && rset.getString(1).equals("TRUE"))
          {  rset = stmt.executeQuery("select sys_context('USERENV', 'CON_ID') from dual");
             if (rset.next() && rset.getInt(1)>1) // not the root container
                OracleScript = OracleScriptTrue;
          }
        }
        finally
        { if (stmt!=null) stmt.close();
        }
      }
      catch (SQLException sqlex)
      { if (!getLog().checkCode(sqlex, 942))
        { String when = mkMsg.m("testing for setting of _ORACLE_SCRIPT");
          getLog().err(sqlex, when);
        }
      }
    }
    return OracleScript==OracleScriptTrue;
  }
  
  /**
   * Runs its probe once per state, since the flag is never put back to Uninitialized. It first
   * tries the jvmrjbcinv package, and only on the code-904 failure tries dbms_java_misc.
   */
  void getSupportingPackage()
  { if ( MD5TableIsObsolete == MD5TableIsObsoleteUninitialized )
    { MD5TableIsObsolete = MD5TableIsObsoleteFalse; // always assume the best
      Connection conn = getConnection();
      Statement stmt = null;
      try
      { try
        { stmt = conn.createStatement();
          // A successful call is enough; the returned value is never read.
          stmt.execute("select sys.jvmrjbcinv.handleMd5('///',29) from dual");
          // if there isn't such a thing, then an exception will follow
          //  and we won't get here
          MD5TableIsObsolete = MD5TableIsObsoleteTrue;
          SupportingPackageName = "jvmrjbcinv";
          GetMD5FunctionName = "sys.jvmrjbcinv.handleMd5";
        }
        finally
        { if (stmt!=null) stmt.close();
        }
      }
      catch (SQLException sqlex)  // no such symbol
      { if (!getLog().checkCode(sqlex, 904))
        { String when = mkMsg.m("testing for existence of {0}","handleMd5 package");
          getLog().err(sqlex, when);
        }
        else
        { try
          { try
            { stmt = conn.createStatement();
              // Reached only when the first probe failed with code 904; any other code was logged
              // above and this probe is skipped.
              stmt.execute("select sys.dbms_java_misc.handleMd5('///',29) from dual");
              // if there isn't such a thing, then an exception will follow
              //  and we won't get here
              MD5TableIsObsolete = MD5TableIsObsoleteTrue;
              // The supporting package name set here is spliced into the jar statements after
              // "sys.".
              SupportingPackageName = "dbms_java_misc";
              GetMD5FunctionName = "sys.dbms_java_misc.handleMd5";
            }
            finally
            { if (stmt!=null) stmt.close();
            }
          }
          catch (SQLException sqlex2)
          { if (!getLog().checkCode(sqlex2, 904))
            { String when = mkMsg.m("testing for existence of {0}","handleMd5 package");
              // If both probes fail, the flag stays False, SupportingPackageName stays null, and
              // MD5 lookups use the table.
              getLog().err(sqlex2, when);
            }
          }
        }
      }
    }
  }
}
