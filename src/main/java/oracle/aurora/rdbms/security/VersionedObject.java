/*
 * Keeps one Java object shared between sessions as numbered versions. Each version lives in a
 * named shared data region under the ojvm system schema, and a table in the system schema records
 * which version numbers exist. replace locks that table, inserts the next number, publishes the
 * object under that number, drops recorded versions not in the in-use set, and commits. refresh
 * reads the latest object through a native call, while refreshSlow asks the table for the highest
 * number and loads that region. All SQL runs on one static connection.
 */
package oracle.aurora.rdbms.security;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.KGEException;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SharedDataHandle;
import oracle.jdbc.driver.OracleDriver;

// Maintain versions of an object in a shared memory region
// with the versions managed by a persistent table.  Only one
// in-memory version is maintained.

class VersionedObject
{
  private static final String TABLE_SUFFIX = "TABLE";
  private static final String VSEPARATOR = "$";

  /**
   * Static, so every instance shares the connection most recently set by a constructor; the
   * driver's default connection is used only when none has been set.
   */
  private static Connection sqlConnection = null;
  private static Connection sqlConnection() throws SQLException
  {
    if (sqlConnection == null) 
      sqlConnection = new OracleDriver().defaultConnection();
    return sqlConnection;
  }

  private String tableName = null;
  private String tableName()
  {
    // Built once, giving the quoted system schema followed by "JAVA$POLICY$SHARED$TABLE".
    if (tableName == null) tableName = sqlName(tableSchema, vName(TABLE_SUFFIX));
    return tableName;
  }

  private final Schema tableSchema = Schema.systemSchema;
  private final Schema sroSchema   = Schema.ojvmSysSchema;

  private final String name   = "JAVA$POLICY$SHARED";

  private int version;
  private Object object;

  private HashSet inUse = null;
  private HashSet inUse()
  {
    if (inUse == null)
    {
      inUse = new HashSet();
      // When an object is already loaded, its current version number is recorded as in use the
      // first time the set is built.
      if (object != null) inUse.add(new Integer(version));
    }
    return inUse;
  }

  VersionedObject(Connection connection)
  {
    // Overwrites the shared static connection for all instances before loading the object.
    sqlConnection = connection;
    refresh();
  }

  ResultSet sqlQuery(String q) throws SQLException
  {
    Statement s = null;
    try
    {
      // On success the statement stays open; callers close it through sqlClose, which reaches it
      // via the result set.
      s = sqlConnection().createStatement();
      ResultSet rs = s.executeQuery(q);
      return rs;
    }
    catch (SQLException sql)
    {
      if (s != null) s.close();
      throw sql;
    }
  }

  void sqlClose(ResultSet rs)
  {
    if (rs != null)
    {
      try
      {
        Statement stmt = rs.getStatement();
	stmt.close();
      } catch (SQLException e) {}
    }
  }

  void sqlExecute(String u) throws SQLException
  {
    Statement stmt = sqlConnection().createStatement();
    try
    {
      stmt.executeUpdate(u);
    }
    catch (SQLException sql) 
    { 
      throw sql;
    }
    finally  
    { 
      stmt.close(); 
    }
  }

  int currentVersion() { return version; }

  interface Refresher { Object get(); }

  Object get() 
  {
    return object;
  }

  private boolean prepared;
  private int newVersion;
  private Refresher refresher;

  synchronized void prepareForReplace()
  {
    if (!prepared)
    {
      try {
	// The exclusive table lock keeps other sessions from computing the same next number until
	// release commits.
	lock();
      
	// Max plus one, for example 4 when versions 1 to 3 are recorded, and 1 for an empty table
	// because latest returns 0.
	newVersion = latest() + 1;

	sqlExecute("INSERT INTO " + tableName() + " VALUES( " + newVersion + ")");
      
	// Set only after the insert succeeds; any SQLException leaves prepared false, is rolled back
	// and is rethrown, so replace fails.
	prepared = true;
      }
      catch (SQLException e)
      {
	try { sqlConnection().rollback(); } catch (SQLException r) {}
	throw new RuntimeException(e.toString());
      }
    }
  }


  // replace object after new version recorded in shared table 

  synchronized void replace(Object newObject)
  {
    prepareForReplace();

    // A failed prepare throws out of replace and the old object is kept.
    if (prepared)
    {
      try
      {
	version = newVersion;
      
	// createVersion adds the new number to the in-use set, so the drop pass below keeps it.
	createVersion(version, newObject);
      
	// Reads all recorded numbers with FOR UPDATE; a query failure yields an empty set, so nothing
	// is dropped.
	HashSet c = existingVersions();
      
	dropVersions(c.iterator());
      } 
      catch (RuntimeException ex)
      {
	try { sqlConnection().rollback(); } catch (SQLException e) {}
	throw ex;
      }
      finally
      {
	// Clears prepared and commits, which ends the table lock, whether replace succeeded or rolled
	// back.
	prepared = false;
	release();
      }
    }
  }

  HashSet existingVersions()
  {
    HashSet s = new HashSet();
    ResultSet rs = null;
    try
    {
      rs = sqlQuery("SELECT VERSION FROM " + tableName() + " FOR UPDATE ");
      for (;;)
      {
	if (!rs.next()) break;
	int version = rs.getInt(1);
	s.add(new Integer(version));
      }
    }
    catch (SQLException e)
    {
    }
    finally
    {
      sqlClose(rs);
    }
    return s;
  }

  void dropVersions(Iterator toBeDeleted)
  {
    for (;;)
    {
      if (!toBeDeleted.hasNext()) break;
      Integer version = (Integer) toBeDeleted.next();
      // Versions in the in-use set are kept, and getHandle also marks any version it finds as in
      // use.
      if (!inUse().contains(version))
      {
	SharedDataHandle h = getHandle(version.intValue());
	if (h != null)
	{
	  try
	  {
	    // The table row is deleted only after the region drop succeeds; errors from either step
	    // are ignored and the loop moves on.
	    h.drop(true);
            sqlExecute("DELETE FROM " + tableName() + " WHERE VERSION = " + version);
	  }
	  catch (KGEException e)  { 
	  } 
	  catch (SQLException sql) { 
	  }
	}
      }
    }
  }

  private native Object getLatestObject();

  void refresh()
  {
    object = getLatestObject();
    inUse();
    return;
  }

  void refreshSlow()
  {
    version = latest();
    Object newObject = null;
    try
    {
      // A version of 0 means the table is empty or unreadable, which leaves object null.
      if (version > 0) newObject = getVersion(version);
    }
    catch (ClassNotFoundException ex)
    {
      // A missing or unavailable region falls back to the refresher when one is set.
      if (refresher != null)
        newObject = refresher.get();
      else
        newObject = null;
    }
    object = newObject;
  }

  int latest()
  {
    ResultSet m = null;
    int v = 0;
    try
    {
      m = sqlQuery("SELECT max(version) FROM " + tableName());
      // Max over an empty table returns SQL NULL, which getInt reads as 0.
      if (m.next()) v = m.getInt(1);
    }
    catch (SQLException e)
    {
    }
    finally
    {
      sqlClose(m);
    }
    return v;
  }

  void createVersion(int versionNumber, Object newObject)
  {
    String sroName = vName(versionNumber);
    // A KGEException is rethrown as a RuntimeException, which replace catches so it can roll back.
    try
    {
      SharedDataHandle.createReplacable(sroName, sroSchema, newObject, true, true);
      inUse().add(new Integer(versionNumber));
      return;
    }
    catch (KGEException kge) { throw new RuntimeException(kge.toString()); }
  }

  SharedDataHandle getHandle(int version)
  {
    String sroName = vName(version);
    SharedDataHandle h = Handle.lookupSharedData(sroName, sroSchema, true);
    if (h != null) inUse().add(new Integer(version));
    return h;
  }

  Object getVersion(int versionNumber) throws ClassNotFoundException
  {
    SharedDataHandle h = getHandle(versionNumber);
    // status 1 marks an available shared object
    if (h == null || h.status() != 1)
    {

      throw 
        new ClassNotFoundException("Versioned Object " + name + "<" + versionNumber + ">");
    }
    else
    {
      Object result = h.access();
      return result;
    }
  }

  String vName(String suffix)
  {
    return name + VSEPARATOR + suffix;
  }

  String vName(int suffix)
  {
    // Pads to eight hex digits: version 26 gives "0000001a" and the name
    // JAVA$POLICY$SHARED$0000001a.
    String hexName = "00000000" + Integer.toHexString(suffix);
    hexName = hexName.substring(hexName.length()-8);
    return vName(hexName);
  }

  String sqlName(Schema schema, String v)
  {
    // Both parts are double-quoted, so the schema and table names are used case-sensitively.
    return "\"" + schema.toString() + "\".\"" + v + "\"";
  }

  void lock() throws SQLException
  {
    sqlExecute("LOCK TABLE " + tableName() + " IN EXCLUSIVE MODE");
  }

  void release()
  {
    // The commit ends the transaction, releasing the exclusive table lock taken in lock.
    try { sqlConnection().commit(); } catch (SQLException e) {}
  }
}
