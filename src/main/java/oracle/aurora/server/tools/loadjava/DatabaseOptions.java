package oracle.aurora.server.tools.loadjava;

import java.io.Console;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.aurora.util.msg.Msg;
import oracle.jdbc.driver.OracleDriver;

/**
 * The connection options of loadjava and dropjava and the connection they open:
 * -thin, -oci8, -kprb (inside the server), -user user/password@database,
 * -password and -database.
 */
public class DatabaseOptions extends Options
{
  private static Msg mkMsg = MkMsg.mkMsg;

  public DatabaseOptions( Options defaultOpt )
  {
    // The lists are static, so they are set before this constructor runs.
    super( oneList, twoList, substList, expandList, defaultOpt );
  }
  public DatabaseOptions() { this( null ); }

  private final static String[] oneList = {
      "-thin",
      "-oci8",
      "-kprb", //the default connection of the server session
      null };

  private final static String[] twoList = {
      "-user", //user/password@database
      "-password",
      "-database",
      null };

  /** "-d" is -definer for loadjava, so it is not taken here */
  private final static String[] substList = {
      "-t", "-thin",
      "-o", "-oci8",
      "-oci", "-oci8",
      "-u", "-user",
      "-p", "-password",
      null };

  private final static Object[] expandList = { null };

  public boolean optionsSupplied( )
  {
    return getBoolean("-thin") || getBoolean("-oci8") || getBoolean("-kprb")
      || getString("-user") != null || getString("-database") != null;
  }

  /**
   * Opens a connection with auto-commit off. Inside the server, and with -kprb,
   * the connection is the session's own.
   */
  public Connection connect( ) throws ToolsException, SQLException
  {
    String user = getString("-user");
    String password = getString("-password");
    String database = getString("-database");
    if( user != null )
    {
      // user/password@database: the first "/" and "@" split it
      int at = user.indexOf('@');
      if( at >= 0 )
      {
        database = user.substring(at + 1);
        user = user.substring(0, at);
      }
      int slash = user.indexOf('/');
      if( slash >= 0 )
      {
        password = user.substring(slash + 1);
        user = user.substring(0, slash);
      }
    }
    // The server connection is used when -kprb is given, or when neither -thin nor -oci8 is given
    // and the oracle.jserver.version property is set.
    boolean kprb = getBoolean("-kprb") ||
      (!getBoolean("-thin") && !getBoolean("-oci8") &&
       System.getProperty("oracle.jserver.version") != null);

    // The driver is registered before any getConnection, on both paths.
    DriverManager.registerDriver(new OracleDriver());
    Connection conn;
    if( kprb )
    {
      conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    }
    else
    {
      // Only the client path needs a user and a database. "u/pw@" leaves database empty and is
      // refused.
      if( user == null )
        throw new ToolsException(mkMsg.m("no user was supplied: use -user user/password@database"));
      if( database == null || database.length() == 0 )
        throw new ToolsException(mkMsg.m("no database was supplied: use -user user/password@database"));
      if( password == null )
      {
        Console console = System.console();
        // With no terminal, an error is raised instead of blocking on a prompt.
        if( console == null )
          throw new ToolsException(mkMsg.m("no password was supplied for {0}", user));
        password = new String(console.readPassword(mkMsg.m("Password: ")));
      }
      // The client URL uses oci8 unless -thin is given.
      String url = (getBoolean("-thin") ? "jdbc:oracle:thin:@" : "jdbc:oracle:oci8:@") + database;
      Properties up = new Properties();
      up.put("user", user);
      up.put("password", password);
      // SYS in any letter case logs on as sysdba.
      if( user.equalsIgnoreCase("SYS") ) up.put("internal_logon", "sysdba");
      conn = DriverManager.getConnection(url, up);
    }
    // On every path auto-commit is off, so the caller must commit.
    conn.setAutoCommit(false);
    return conn;
  }
}
