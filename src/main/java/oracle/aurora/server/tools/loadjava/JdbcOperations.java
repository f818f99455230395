/*
 * Wraps the JDBC calls that loadjava and dropjava make on their own. Each helper gets the
 * connection from the shared LoadJavaState, builds SQL by joining quoted names, runs it, and
 * closes the statement it opened. Most helpers do not throw: they pass the SQLException and a
 * message built with mkMsg to state.err and return false or an empty result, and the caller
 * decides whether that counts as a failure. Only executeDDL(String) and executeSelect declare
 * SQLException. The LOB and MD5 table names get a quoted schema prefix when a schema is given and
 * are left unqualified when it is null.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import oracle.aurora.util.msg.Msg;

/**
 * The SQL that loadjava and dropjava send besides the statements kept by
 * LoadJavaState: table and user checks, MD5 rows, synonyms, definer and
 * resolver changes, grantees.
 */
class JdbcOperations
{
  private Msg mkMsg = MkMsg.mkMsg;
  /**
   * Shared with the loader; it supplies the connection, the prepared grantee statements, the error
   * log and the counters such as cr_syn.
   */
  private LoadJavaState state;

  /**
   * Used unquoted, after the optional prefix built by schemaAsPrefix.
   */
  private static final String LOB_TABLE = "LOADJAVA$LOB$TABLE";
  private static final String MD5_TABLE = "LOADJAVA$MD5$TABLE";

  JdbcOperations(LoadJavaState state)
  { this.state = state; }

// Names

  static String doubleQuote(String name)
  { if (name.startsWith("\"")) return name;
    // A name that already starts with a quote is returned unchanged; any other name is wrapped, so
    // Foo becomes "Foo" and keeps its case in SQL.
    return '"' + name + '"';
  }

  /** "" for the user's own schema, else the quoted schema and a dot */
  static String schemaAsPrefix(String schema)
  { return schema == null ? "" : doubleQuote(schema) + ".";
  }

  /**
   * With schema SCOTT this gives "SCOTT".LOADJAVA$LOB$TABLE; with null it gives the bare table
   * name.
   */
  static String lobTable(String schema)
  { return schemaAsPrefix(schema) + LOB_TABLE; }

  static String md5Table(String schema)
  { return schemaAsPrefix(schema) + MD5_TABLE; }

  private Connection getConnection()
  { return state.getConnection(); }

  private LoadJavaOptions getOpts(SchemaObject o)
  { return o.getOpts(); }

// Statements

  void closeStatement(Statement stmt, String when)
  { if (stmt != null)
      try
      { stmt.close(); }
      catch (SQLException ex)
      { state.err(ex, when); }
  }

  /**
   * The driver log for every JDBC driver goes to standard error, flushed on each println, for the
   * whole JVM and not only this connection.
   */
  void startJDBCLogging()
  { DriverManager.setLogWriter(new PrintWriter(System.err, true)); }

  /**
   * Throws rather than reports; the finally closes the statement even when execute fails.
   */
  void executeDDL(String sql) throws SQLException
  { Statement stmt = getConnection().createStatement();
    try
    { stmt.execute(sql); }
    finally
    { stmt.close(); }
  }

  /**
   * The reporting form: it logs the failure with the given context and returns false, so callers
   * such as alterDefiner and synonym only test the result.
   */
  boolean executeDDL(String sql, String when)
  { try
    { executeDDL(sql);
      return true;
    }
    catch (SQLException ex)
    { state.err(ex, when);
      return false;
    }
  }

  /** the rows of a query, each a String[] of its columns */
  Enumeration executeSelect(String cols, String table, String where) throws SQLException
  { Vector rows = new Vector();
    // All rows are copied out before the statement is closed, because closing a statement also
    // closes its ResultSet.
    Statement stmt = getConnection().createStatement();
    try
    { ResultSet rs = stmt.executeQuery("select " + cols + " from " + table +
                                       (where == null ? "" : " where " + where));
      ResultSetMetaData md = rs.getMetaData();
      while (rs.next())
      { String[] row = new String[md.getColumnCount()];
        // JDBC columns start at 1, so slot x holds column x + 1, and every value is read as a
        // String whatever its SQL type.
        for (int x = 0; x < row.length; x++) row[x] = rs.getString(x + 1);
        rows.addElement(row);
      }
    }
    finally
    { stmt.close(); }
    return rows.elements();
  }

  /**
   * Returns true when the query yields at least one row. A query error is reported and gives
   * false, the same result as absence.
   */
  private boolean exists(String sql, String[] binds, String when)
  { PreparedStatement stmt = null;
    try
    { stmt = getConnection().prepareStatement(sql);
      for (int x = 0; x < binds.length; x++) stmt.setString(x + 1, binds[x]);
      return stmt.executeQuery().next();
    }
    catch (SQLException ex)
    { state.err(ex, when);
      return false;
    }
    finally
    { closeStatement(stmt, when); }
  }

  /** ORA-00942 means that the table is not there */
  boolean tableExists(String table)
  { Statement stmt = null;
    try
    { stmt = getConnection().createStatement();
      // Because of where 1 = 0 no rows come back, so the query succeeds exactly when the table can
      // be queried at all.
      stmt.executeQuery("select * from " + table + " where 1 = 0");
      return true;
    }
    catch (SQLException ex)
    { if (!state.getLog().checkCode(ex, 942))
        state.err(ex, mkMsg.m("testing for existence of {0}", table));
      // Any SQLException gives false, but only codes other than 942 are reported, so a missing
      // table is silent.
      return false;
    }
    finally
    { closeStatement(stmt, "tableExists"); }
  }

  /**
   * The schema is bound as given, so it must match the stored user name exactly, including case.
   */
  boolean userExists(String schema)
  { return exists("select username from all_users where username = ?",
                  new String[] { schema },
                  mkMsg.m("looking up user {0}", schema));
  }

  /** the objects owned by SYS are the system's */
  boolean isSysObj(String shortname, int type)
  { return exists("select object_name from all_objects where owner = 'SYS' and object_name = ? and object_type = ?",
                  new String[] { shortname, type == SchemaObject.CLASS_OBJ ? "JAVA CLASS" : "JAVA RESOURCE" },
                  mkMsg.m("checking owner of {0}", shortname));
  }

  /**
   * dbms_java.set_verifier gets 1 for on and 0 for off. A failure is reported, not thrown.
   */
  void turnVerifier(boolean on)
  { PreparedStatement stmt = null;
    try
    { stmt = getConnection().prepareCall("begin dbms_java.set_verifier(?); end;");
      stmt.setInt(1, on ? 1 : 0);
      stmt.execute();
    }
    catch (SQLException ex)
    { state.err(ex, mkMsg.m("setting the verifier"));
    }
    finally
    { closeStatement(stmt, "turnVerifier"); }
  }

  /** the grantees of execute on the object */
  Enumeration allGrantees(SchemaObject o)
  { Vector grantees = new Vector();
    String schema = o.getSchema();
    // The statement chosen when there is no schema binds only the short name; the other also binds
    // the schema as its second parameter.
    PreparedStatement stmt = schema == null ? state.getUserTabGranteeStmt() : state.getAllTabGranteeStmt();
    try
    { stmt.setString(1, o.getShortname());
      if (schema != null) stmt.setString(2, schema);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) grantees.addElement(rs.getString("grantee"));
    }
    catch (SQLException ex)
    { state.err(ex, mkMsg.m("getting grantees of {0}", o.toString()));
    }
    // After a query error the grantees read so far are still returned.
    return grantees.elements();
  }

  /**
   * Any type other than SOURCE_OBJ yields "class ".
   */
  private String kind(SchemaObject o)
  { return o.getType() == SchemaObject.SOURCE_OBJ ? "source " : "class "; }

  /**
   * With definer true this appends authid definer, otherwise authid current_user. The name is the
   * jar-qualified one when there is one, prefixed with the load schema from the object's options.
   */
  boolean alterDefiner(SchemaObject o, boolean definer)
  { return executeDDL("alter java " + kind(o) + getOpts(o).loadSchemaAsPrefix(o.getPerhapsJarQualifiedName())
                      + (definer ? " authid definer" : " authid current_user"),
                      mkMsg.m("changing the rights of {0}", o.toString()));
  }

  /**
   * spec is appended as given, so it must already be a resolver clause in the form the SQL
   * expects.
   */
  boolean alterResolver(SchemaObject o, String spec)
  { return executeDDL("alter java " + kind(o) + getOpts(o).loadSchemaAsPrefix(o.getPerhapsJarQualifiedName())
                      + " resolver " + spec,
                      mkMsg.m("changing the resolver of {0}", o.toString()));
  }

  /** a public synonym with the object's short name */
  boolean synonym(SchemaObject o)
  { String shortname = o.getShortname();
    // The synonym and its target share the quoted short name, e.g. "Foo" for "Foo" in the object's
    // schema. create or replace lets a reload succeed over an existing synonym.
    boolean ok = executeDDL("create or replace public synonym " + doubleQuote(shortname) + " for "
                            + getOpts(o).schemaAsPrefix(o.getSchema()) + doubleQuote(shortname),
                            mkMsg.m("creating synonym for {0}", o.toString()));
    // cr_syn counts only synonyms that were created, for the statistics.
    if (ok) state.cr_syn++;
    return ok;
  }

  boolean dropSynonym(SchemaObject o)
  { return executeDDL("drop public synonym " + doubleQuote(o.getShortname()),
                      mkMsg.m("dropping synonym for {0}", o.toString()));
  }

  /**
   * setObject lets one helper bind both strings and the byte[] that updateMD5 passes.
   */
  private boolean update(String sql, Object[] binds, String when)
  { PreparedStatement stmt = null;
    try
    { stmt = getConnection().prepareStatement(sql);
      for (int x = 0; x < binds.length; x++) stmt.setObject(x + 1, binds[x]);
      stmt.executeUpdate();
      return true;
    }
    catch (SQLException ex)
    { state.err(ex, when);
      return false;
    }
    finally
    { closeStatement(stmt, when); }
  }

  /**
   * Deleting when no row matches is not treated as an error.
   */
  boolean deleteMD5(SchemaObject o)
  { return update("delete from " + md5Table(o.getSchema()) + " where name = ?",
                  new Object[] { o.getNameForMD5Table() },
                  mkMsg.m("deleting MD5 of {0}", o.toString()));
  }

  /**
   * This inserts rather than updates, so an earlier row for the same name remains unless deleteMD5
   * removed it first.
   */
  boolean updateMD5(SchemaObject o, byte[] md5)
  { return update("insert into " + md5Table(o.getSchema()) + " (name, md5) values (?, ?)",
                  new Object[] { o.getNameForMD5Table(), md5 },
                  mkMsg.m("updating MD5 of {0}", o.toString()));
  }
}
