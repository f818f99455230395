/*
 * Serves Java security permissions from a database policy table, implementing
 * Policy.getPermissions by mapping each code source to a schema and returning a copy of that
 * schema's cached permissions. Rows are read lazily through PolicyTableQuery into an all-rows list
 * and a RowCache, which may come from a shared versioned cache; per-schema SchemaPermissions and
 * proxies are kept in maps. Writes go through insertRow, enableRow, disableRow and deleteRow, each
 * of which first prepares the shared cache for replacement; commit rebuilds and publishes the row
 * cache, commits, and refreshes. SQL failures are recorded as the last error and rethrown as
 * Error.
 */
package oracle.aurora.rdbms.security;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import jdk.nashorn.internal.runtime.Context;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdManager;
import oracle.aurora.vm.IdNotFoundException;
import oracle.jdbc.driver.OracleDriver;

/**
 * An expanded Policy that reads from a policy table.
 *
 * @see oracle.aurora.rdbms.security.PolicyTableManager
 * @see oracle.aurora.vm.IdManager
 */
public 
class PolicyTable 
extends Policy {
  // Constants
  static final String COLUMNS = "kind#, grantee#, type_schema#, type_name, name, action, status#, key";
  /**
   * Column positions are 1-based as in JDBC and follow the order of COLUMNS; LAST_COLUMN bounds
   * the flag loop in makeWhere.
   */
  static final int KIND_COLUMN = 1;
  static final int SCHEMA_COLUMN = 2;
  static final int TYPE_SCHEMA_COLUMN = 3;
  static final int TYPE_NAME_COLUMN = 4;
  static final int NAME_COLUMN = 5;
  static final int ACTION_COLUMN = 6;
  static final int STATUS_COLUMN = 7;
  static final int KEY_COLUMN = 8;
  static final int LAST_COLUMN = 8;
 
  static final String KIND = "kind#";
  static final String SCHEMA = "grantee#";
  static final String TYPE_SCHEMA = "type_schema#";
  static final String TYPE_NAME = "type_name";
  static final String NAME = "name";
  static final String ACTION = "action";
  static final String STATUS = "status#";
  static final String KEY = "key";

  /**
   * Indexed by the column positions above, with slot 0 a blank filler, so columnNames[KIND_COLUMN]
   * is kind# and so on.
   */
  static final String []  columnNames = new String [] {"", 
                                              KIND,
                                              SCHEMA,
                                              TYPE_SCHEMA, TYPE_NAME,
                                              NAME,
                                              ACTION,
                                              STATUS,
                                              KEY};

  /**
   * Marks which columns are numeric; makeWhere emits is null only for non-numeric columns
   * (type_name, name, action) whose row value is null.
   */
  static final boolean [] isInt = new boolean [] {false, 
                                                  true,
                                                  true,
                                                  true, false,
                                                  false,
                                                  false,
                                                  true,
                                                  true};



  /**
   * Set by initForHotLoading and copied into each new table's manager field, so it must be set
   * before a PolicyTable is built or manager stays null.
   */
  private static IdManager theManager;
  static Class jsPermissionClass;

  /**
   * Sets up the static state used by new policy tables.
   */
  public 
  static 
  void initForHotLoading(){
    theManager = Schema.systemSchema;
    jsPermissionClass = java.security.Permission.class;
  }

  /**
   * The name of the permissions table
   */
  String tableName;

  /**
   * The name of the permissions sequence
   */
  private String sequenceName;

  /**
   * A cache for the schema permissions objects.
   */
  private Map  schemaCache;

  /**
   * Opened lazily by connection() and then reused for every statement and for the commit.
   */
  private Connection connection;
  
  Connection connection()
    throws SQLException {
    // Opens the server's default connection on first use only; later calls return the same one.
    if (connection == null) {
      OracleDriver driver = new OracleDriver();
      connection = driver.defaultConnection();
    }
    return connection;
  }

  /**
   * The IdManager that is used to associate the string representations of
   * schema names with their ids.
   */
  private IdManager  manager = theManager;

  /**
   * A collection of all the permissions rows.
   */
  private Collection all;

  /**
   * The policy rows, clustered for lookup; may be taken from the shared
   * row cache.
   */
  private RowCache  rowCache;

  /**
   * Shared, versioned RowCache; getRowCache tries it first, and commit publishes a freshly built
   * one into it.
   */
  private DefinersVersionedObject sharedRowCache;

  /**
   * The last error that was a result of a connection to the database
   */
  private SQLException  error;

  private String lastStatementString;
  private PreparedStatement lastStatement;

  /**
   * If we are using the rowCache; when not, every getTimeStamp call
   * advances the timeStamp.
   */
  boolean  usingRowCache;
  private long timeStamp;

  String getTableName() {
    return tableName;
  }

  IdManager getManager() {
    return manager;
  }

  int debugLevel() {
    return PolicyTableManager.getDebugLevel();
  }

  String getSequenceName() {
    return sequenceName;
  }

  /**
   * Proxies for this table, keyed by schema.
   */
  private HashMap proxies;

  /**
   * Makes one proxy per schema on first request and keeps it in proxies, which refresh does not
   * clear; the getter always hands back this table.
   */
  PolicyTableProxy getProxy(Id schema) {

    PolicyTableProxy proxy 
      = ((PolicyTableProxy) proxies.get(schema));

    if (proxy == null) {
      final PolicyTable self = this;

      PolicyTableProxy.TableGetter getter 
          = new PolicyTableProxy.TableGetter() {
              public PolicyTable table() {
                return self;
              }};

      proxy = new PolicyTableProxy(schema, getter);
      proxies.put(schema, proxy);
    }

    return proxy;
  }
  

  PermissionCollection getPermissionsFor(Id schema) {
      return getSchemaPermissionsFor(schema);
  }

  /**
   * Synchronized so that threads asking for the same schema share one SchemaPermissions; the cache
   * map is replaced on each refresh, dropping earlier entries.
   */
  synchronized
  SchemaPermissions getSchemaPermissionsFor(Id schema){
    check();
    SchemaPermissions permissions 
      = ((SchemaPermissions) schemaCache.get(schema));

    if (permissions == null) {
      permissions = new SchemaPermissions(this, schema);
      schemaCache.put(schema, permissions);
    }

    return permissions;
  }

  PermissionCollection getPermissions(Id schema, 
                                      Permission implicand){
    return getSchemaPermissionsFor(schema).getTypePermissionsFor(implicand);
  }


  /**
   * Copies every permission into a new Permissions while holding the source's lock, so callers get
   * a collection they can add to without touching the cache; a null collection yields an empty
   * one.
   */
  private
  static
  PermissionCollection mutableClone(PermissionCollection collection){
    Permissions result = new Permissions();
    if (collection != null)
      synchronized(collection){
        Enumeration e = collection.elements();
        while (e.hasMoreElements())
          result.add((Permission)(e.nextElement()));
      }
    return result;
  }

  PermissionCollection getPermissions(SchemaCodeSource codeSource){
      return getPermissionsFor(codeSource.getUser());
  }

  public
  PermissionCollection getPermissions(CodeSource codeSource) {
    // Schema code sources map directly to the permissions of their user.
    if (codeSource instanceof SchemaCodeSource)
      return mutableClone(getPermissions((SchemaCodeSource) codeSource));

    // Any other code source falls back to the public schema.
    Schema schema = Schema.publicSchema;
    // A script code source gets its own schema only if the name resolves, is the current schema
    // and holds the DBJAVASCRIPT role; a script naming another schema, or one lacking the role,
    // still gets public.
    if (codeSource instanceof Context.ScriptResourceCS) {
      Context.ScriptResourceCS scriptSC 
        = (Context.ScriptResourceCS) codeSource;
      String schemaName = scriptSC.getSchemaName();
      if (schemaName != null){
          Schema scriptSchema = Schema.lookup(schemaName);
        if (scriptSchema != null
            && scriptSchema == Schema.currentSchema()
            && scriptSchema.hasRole("DBJAVASCRIPT")) 
          schema = scriptSchema;
      }
    }

    return mutableClone(getPermissionsFor(schema));
  }


  public
  PolicyTable()
    throws SQLException {
    tableName = "SYS.JAVA$POLICY$";
    sequenceName = "SYS.JAVA$POLICY$SEQUENCE$";

    sharedRowCache = new DefinersVersionedObject(connection);

    // Passing false skips refreshing the shared cache, which was only just created.
    refresh(false);
  }

  public
  void refresh(){
      refresh(true);
  }
    
  /**
   * Advances timeStamp twice (tick, then += 1), drops the row list, row cache and schema
   * permissions, and keeps existing proxies; from 5 the stamp ends at 7.
   */
  private
  synchronized
  void refresh(boolean alsoRefreshRowCache){
    tick();
    all = null;
    rowCache = null;
    // Only the public refresh() also asks the shared cache to refresh.
    if (alsoRefreshRowCache && sharedRowCache != null) {
      sharedRowCache.refresh();
    }
    schemaCache = new HashMap();
    if (proxies == null) {
      proxies = new HashMap();
    }
    timeStamp += 1;

  }

  synchronized
  SQLException getLastError() {
    return error;
  }

  /**
   * Returns any stored error, and resets the error marker...
   */
  synchronized
  SQLException getLastErrorAndClear() {
    SQLException result = error;
    error = null;
    return result;
  }

  synchronized
  void clearLastError(){
    error = null;
  }
    
  /**
   * Prints the trace and keeps the exception until getLastErrorAndClear or clearLastError resets
   * it; the parameter shadows the field, hence this.error.
   */
  synchronized
  void noteError(SQLException error){

    error.printStackTrace();
    this.error = error;
  }

  synchronized
  Iterator allRows(){
    if (all == null) {
      // The condition 1 = 1 matches every row, so the whole table is loaded once and reused until
      // refresh or computeRowCache clears it.
      PolicyTableQuery  allQuery = new PolicyTableQuery(this, "1 = 1", 
                                                        null, 0);
      PolicyTableRows iter = allQuery.rows();
      // the results are saved for later calls
      all = new LinkedList();
      while (iter.hasNext()) {
        PolicyTableRow r = iter.nextRow();
        all.add(r);
      }
    }
    // Each call returns a fresh iterator over the same cached list.
    return all.iterator();
  }

  synchronized
  RowCache getRowCache(){
    if (rowCache == null) {
      // A row cache is about to be fetched or built, so the time stamp moves on.
      tick();
      if (sharedRowCache != null)
        rowCache = (RowCache) sharedRowCache.get();
      if (rowCache == null)
        rowCache = computeRowCache();
    }

    return rowCache;
  }

  private
  RowCache  computeRowCache(){
    // Clears the row list so that allRows rereads the table instead of reusing rows loaded
    // earlier.
    all = null;
    return new RowCache(allRows());
  }

  private
  void  check(){
    if (tableHasChanged())
      refresh();
  }

  boolean tableHasChanged() {
    return false; // no cache-coherence yet
  }

  /**
   * Without the row cache every call ticks, so successive calls never return the same value (for
   * example 5, then 6); with it, only refreshes and row cache loads move the stamp.
   */
  long getTimeStamp() {
    if (!usingRowCache) {
      tick();
    }
    return timeStamp;
  }

  void tick() {
    timeStamp += 1;
  }

  /**
   * Called before each write so the shared cache is ready to have its contents replaced at commit.
   */
  private 
  void prepareUpdate() {
    if (sharedRowCache != null)
      sharedRowCache.prepareForReplace();
  }


  private
  static
  class Exec {
    private
    static
    void insertRow(PreparedStatement statement)
      throws SQLException {
      statement.executeUpdate();
    }

    static
    ResultSet query(PreparedStatement statement)
      throws SQLException {
      return statement.executeQuery();
    }


    private
    static
    void updateRow(Statement statement, String text)
      throws SQLException {
      statement.executeUpdate(text);
    }
    
    private
    static
    void deleteRow(Statement statement, String text)
      throws SQLException {
      statement.execute(text);
    }
  }

  /**
   * Returns the sequence number that can be used to enable and disable the row.
   */
  long insertRow(int kind, Id schema, TypeDescriptor type, String name, String action){
    prepareUpdate();

    long key;
    PreparedStatement statement = null;
    try {
      // The key column takes the sequence's nextval, so only seven values are bound, at positions
      // matching KIND_COLUMN through STATUS_COLUMN.
      String insertCommand 
        = "insert into " + tableName + 
          "( "+
          PolicyTable.COLUMNS+
          ") values (?, ?, ?, ?, ?, ?, ?, "+
          sequenceName +
          ".nextval ) ";    
      
      statement = connection().prepareStatement(insertCommand);
      statement.setInt(1, kind);
      statement.setLong(2, schema.getNumber());
      statement.setLong(3, type.getSchemaNumber());
      statement.setString(4, type.getName());
      statement.setString(5, name);
      statement.setString(6, action);
      // New rows always start with the ACTIVE status.
      statement.setInt(7, RowData.ACTIVE);
      PolicyTable.Exec.insertRow(statement);
      statement.close();

      // currval returns the value that nextval just produced in this session, which is the new
      // row's key.
      String seq = 
        "select " + sequenceName + ".currval from dual";
      statement = connection().prepareStatement(seq);
      ResultSet r = Exec.query(statement);
      r.next();
      key = r.getLong(1);
      statement.close();
    }catch (SQLException ex){
      noteError(ex);
      key = -1;
      throw new Error("Updater error on insert", ex);
    }
    finally {
      // Closing again here covers a failure between prepare and the explicit close; in JDBC,
      // closing an already closed statement has no effect.
      if (statement != null) 
        try {
          statement.close();
        }
      catch (SQLException ex2){
      }
    }
    return key;
  }


  /**
   * Builds a TypeDescriptor from the type's schema id and name, then inserts as above.
   */
  long insertRow(int kind, Id schema, Id typeSchema, String typeName, String name, String action){
      return insertRow(kind, schema, new TypeDescriptor(this, typeSchema, typeName), name, action);
  }

    /**
     * Sets status# to 3 on the row with the given key; the key is a long and is written straight
     * into the statement text, and failures are noted and rethrown as Error.
     */
    boolean disableRow(long key){
    prepareUpdate();

    Statement statement = null;
    boolean ok = true;
    try {
      String update
        = "update " + tableName + " set " + STATUS + " = " + 3
          + " where " + KEY + " = " + key;
      statement = connection().createStatement();
      PolicyTable.Exec.updateRow(statement, update);
    }catch (SQLException ex){
      noteError(ex);
      ok = false;
      throw new Error("Updater disable failure", ex);
    } finally {
      if (statement != null)
        try {
          statement.close();
        }
      catch (SQLException ex2){
      }
    }
    return ok;
  }


  /**
   * Same path as disableRow, but it writes status 2.
   */
  boolean enableRow(long key){
    prepareUpdate();
    
    Statement statement = null;
    boolean ok = true;
    try {
      String update
        = "update " + tableName + " set " + STATUS + " = " + 2
          + " where " + KEY + " = " + key;
      statement = connection().createStatement();
      PolicyTable.Exec.updateRow(statement, update);
    }catch (SQLException ex){
      noteError(ex);
      ok = false;
      throw new Error("Updater enable failure", ex);
    } finally {
      if (statement != null)
        try {
          statement.close();
        }
      catch (SQLException ex2){
      }
    }
    return ok;
  }

    /**
     * Removes the row with the given key; as in enable and disable, failures are noted and then
     * surface as Error.
     */
    boolean deleteRow(long key){
    prepareUpdate();

    Statement statement = null;
    boolean ok = true;
    try {
      String del
        = "delete from " + tableName + " where " + KEY + " = " + key;
      statement = connection().createStatement();
      PolicyTable.Exec.deleteRow(statement, del);
    }catch (SQLException ex){
      noteError(ex);
      ok = false;
      throw new Error("Updater delete failure", ex);
    } finally {
      if (statement != null)
        try {
          statement.close();
        }
        catch (SQLException ex2){
        }
    }
    return ok;
  }
  /**
   * A commit always has a refresh effect on this table and
   * on the shared RowCache.
   * It also may have the effect of releasing SQL locks!  Even those
   * locks that are not part of the policy table.
   * 
   */
  void commit(){
    // The new row cache is built from this session's view of the table and published before the
    // connection commits; refresh() then clears local state and refreshes the shared cache.
    try {
      if (sharedRowCache != null) {
        RowCache r = computeRowCache();
        sharedRowCache.replace(r);
      }
      connection().commit();
      refresh();
    } catch (SQLException ex) {
      noteError(ex);
      throw new Error("Updater commit failure", ex);
    }
  }


  /**
   * Rows matching the given where clause.
   */
  PolicyTableRows select(String where){
    // The where text is used as given, with no row whose values could fill markers.
    return new PolicyTableQuery(this, where, null, 0).rows();
  }

  boolean exists(String what){
    return new PolicyTableQuery(this, what, null, 0).exists();
  }

  PolicyTableRows match(PolicyTableRow row,
                        int flags){

    // makeWhere builds the clause from the flagged columns; the row and flags travel with it, and
    // the row holds the values behind each ? marker.
    return new PolicyTableQuery(this, makeWhere(row, flags), 
                                row, flags).rows();
  }

  boolean exists(PolicyTableRow row,
                 int flags){
    
    return new PolicyTableQuery(this, makeWhere(row, flags), 
                                row, flags).exists();
  }

  /**
   * using the flag and the row already set up, make a where clause.
   */
  String makeWhere(PolicyTableRow row,
                   int flags){
    // Bit x of flags selects column x; flags 34 (bits 1 and 5) with a null name give kind# = ? and
    // name is null. Bit 0 is never read.
    StringBuffer where = new StringBuffer();
    for (int x = 1; x <= LAST_COLUMN; x++ )
      if ((flags & (1<<x)) != 0) {
        if (where.length() != 0)
          where.append(" and ");
        where.append(columnNames[x]);
        // In SQL, = never matches null, so null strings need is null; numeric columns always
        // compare with =.
        if (!isInt[x] && row.getString(x) == null)
          where.append(" is null ");
        else
          where.append(" = ? ");
      }
    return where.toString();
  }


  /**
   * Prints a message and flushes it so that it appears at once.
   */
  static 
  void output(String msg){
    System.out.println(msg);
    System.out.flush();
  }
}
