/*
 * Holds connection settings for Oracle JDBC tools, read through the Options base class from flags
 * such as -user, -database, -thin and -oci, and opens the connection they describe. getConnection
 * calls init first: init picks the driver, splits a user/password@database string, prompts on the
 * console for a missing password, turns on driver tracing when asked and sets the
 * oracle.net.tns_admin property. getConnection then builds the JDBC URL for the chosen driver,
 * connects with auto-commit off and caches the connection. getNewConnection opens further
 * connections with the same URL and credentials.
 */
package oracle.aurora.util.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

public class JdbcOptions extends Options
{
    private static final int THIN = 0;
    private static final int OCI = 1;
    private static final int KPRB = 2;

    /**
     * One of THIN, OCI or KPRB; set by init and used by getConnection and toString to choose the
     * URL form and the name.
     */
    private int driver;
    private String user;
    private String password;
    private String database;
    private String db;
    /**
     * Ends up true only when no driver flag, user, password or database was given; optionsSupplied
     * returns its negation.
     */
    private boolean isDefault;
    private Connection conn;
    
    public JdbcOptions(Options defaultOpt)
    {
        super(oneList, twoList, substList, expandList, defaultOpt);
    }

    public JdbcOptions()
    {
        this(null);
    }

    /**
     * Each list ends with a null entry. substList holds pairs: a short or alternative spelling
     * followed by the full option name, such as -oci8 followed by -oci.
     */
    private static final String[] oneList = { "-thin", "-oci", "-kprb", "-log", "-debug", null };
    private static final String[] twoList = { "-user", "-database", "-password", null };
    private static String[] substList =
        { "-u", "-user",
          "-d", "-database",
          "-t", "-thin",
          "-o", "-oci",
          "-oci8", "-oci",
          "-p", "-password",
          null };
    private static final Object[] expandList = { null };

    void init()
        throws ToolException
    {
        // Explicit flags win in the order -thin, -oci, -kprb. With none of them, KPRB is chosen
        // when the oracle.jserver.version system property is set, and OCI otherwise.
        if(getBoolean("-thin"))
        {
            driver = THIN;
            isDefault = false;
        }
        else if(getBoolean("-oci"))
        {
            driver = OCI;
            isDefault = false;
        }
        else if(getBoolean("-kprb"))
        {
            driver = KPRB;
            isDefault = false;
        }
        else if(System.getProperty("oracle.jserver.version") != null)
        {
            driver = KPRB;
            isDefault = true;
        }
        else
        {
            driver = OCI;
            isDefault = true;
        }

        user = getString("-user");

        if(user != null)
        {
            // Fills user, and also password and database when they are embedded, from a combined
            // string. The -password and -database options below are read only for parts still
            // null, so -user u/pw@db with -password x keeps pw.
            tryFullDBString(user);
        }

        if(password == null)
        {
            password = getString("-password");
        }

        if(database == null)
        {
            database = getString("-database");
        }

        isDefault = isDefault && (user == null) && (password == null) && (database == null);

        // A user without a password leads to a console prompt outside the database server, or to
        // an empty password inside it.
        if (user != null && password == null)
        {
            // Inside the database server there is no prompt; use an empty password.

            if (System.getProperty("oracle.jserver.version") == null)
            {
                promptForPassword();
            }
            else
            {
                password = "";
            }
        }

        // Either -debug or -log turns on Oracle JDBC tracing and sets the global and oracle.jdbc
        // loggers to FINEST.
        if (getBoolean("-debug") | getBoolean("-log"))
        {
            oracle.jdbc.driver.OracleLog.setTrace(true);
            java.util.logging.Logger.getLogger("global").setLevel(java.util.logging.Level.FINEST);
            java.util.logging.Logger.getLogger("oracle.jdbc").setLevel(java.util.logging.Level.FINEST);
            java.util.logging.Logger.getLogger("oracle.jdbc.driver").setLevel(java.util.logging.Level.FINEST);
        }
        
        String tnsadmin = System.getenv("TNS_ADMIN");
	    // TNS_ADMIN takes priority; otherwise the network/admin directory under ORACLE_HOME is
	    // used.
	    if(tnsadmin == null) tnsadmin = System.getenv("ORACLE_HOME") + "/network/admin";
        System.setProperty("oracle.net.tns_admin", tnsadmin);
    }



    /**
     * Returns the cached connection, or runs init and opens a new one. init runs again on each
     * call until a connection is established, so a failed attempt may prompt for the password
     * again.
     */
    public Connection getConnection()
        throws SQLException, ToolException
    {
        if(conn == null)
        {
            try
            {
                init();

                DriverManager.registerDriver(new OracleDriver());

                switch(driver)
                {
                case THIN:
                    // With database db the URL is jdbc:oracle:thin:@db, and with no database it is
                    // jdbc:oracle:thin:, which passes the check. An empty database, as from -user
                    // u/pw@, gives "@" and is rejected.
                    String thinDB = (database == null ? "" : "@" + database);
                    db = "jdbc:oracle:thin:" + thinDB;
                    if (thinDB.equals("@"))
                        throw new ToolException("connection error: thin driver null database specification");
                    break;

                case KPRB:
                    // KPRB ignores any database option and always uses this fixed URL.
                    db = "jdbc:oracle:kprb:@";
                    break;

                default:
                    // OCI always gets an @, so having no database yields jdbc:oracle:oci8:@.
                    String oci8DB = (database == null ? "@" : "@" + database);
                    db = "jdbc:oracle:oci8:" + oci8DB;
                    break;
                }

                conn = getConnection(db, user, password);

                // Auto-commit is off, so callers must commit their own work.
                conn.setAutoCommit(false);
            }
            catch(SQLException sqlex)
            {
                throw sqlex;
            }
            catch(ToolException toolex)
            {
                throw toolex;
            }
            catch(RuntimeException ex)
            {
                // Unchecked failures, for example from the driver, are wrapped in a ToolException;
                // SQLException and ToolException are rethrown unchanged.
                throw new ToolException(ex + " while opening JDBC Connection", ex);
            }
        }

        return(conn);
    }

    /**
     * user and password may be null. "SYS" or "INTERNAL" in any letter case logs on as sysdba. The login
     * timeout is process-wide in DriverManager and is set to 10 seconds.
     */
    private Connection getConnection(String db, String user, String password)
        throws SQLException 
    {
        Properties up = new Properties();

        if(user != null) up.put("user", user);
        if(password != null) up.put("password", password);
        if(user != null && (user.toUpperCase().equals("SYS") || user.toUpperCase().equals("INTERNAL")))
        {
            up.put("internal_logon", "sysdba");
        }
        DriverManager.setLoginTimeout(10);
        
        return DriverManager.getConnection(db, up);
    }


    /**
     * On first use this is just getConnection, whose result is cached. After that, each call opens
     * an extra connection from the stored URL and credentials that is not cached here, so the
     * caller must close it.
     */
    public Connection getNewConnection()
        throws SQLException, ToolException
    {
        if (conn == null)
        {
            return getConnection();
        }
        
        Connection newconn = getConnection(db, user, password);
        newconn.setAutoCommit(false);
        return newconn;
    }



    public boolean optionsSupplied()
    {
        return(!isDefault);
    }

    // Splits a "user/password@database" string into its parts.
    void tryFullDBString(String user)
        throws ToolException
    {
        int user_start = 0;
        int user_end = 0;
        int password_start = 0;
        int password_end = 0;
        int database_start = 0;
        int database_end = 0;

        int slash_index = user.indexOf("/");
        int at_index = user.indexOf("@");

        // Rejects an @ that appears before the /, as in u@db/pw.
        if ((slash_index != -1 && at_index != -1) && (slash_index > at_index))
                throw new ToolException("@ comes after / in database option");
        
        user_start = 0;

        // The user part ends at the first / or, if there is none, at the first @; otherwise it
        // runs to the end.
        if (slash_index != -1) 
            user_end = slash_index;
        else if (at_index != -1) 
            user_end = at_index;
        else 
            user_end = user.length();
        
        if (slash_index != -1)
        {
            password_start = slash_index + 1;
            if (at_index == -1) password_end = user.length();
            else password_end = at_index;
        }

        if (at_index != -1)
        {
            database_start = at_index + 1;
            database_end = user.length();
        }

        // For example, u/pw@db gives user u, password pw and database db, while u@db leaves the
        // password untouched. Splits use the first / and the first @, so u/p@ss@db gives password
        // p and database ss@db.
        this.user = user.substring(user_start, user_end);
        // Password and database are overwritten only when their separator is present.
        if (slash_index != -1) this.password = user.substring(password_start, password_end);
        if (at_index != -1) this.database = user.substring(database_start, database_end);
    }

    /**
     * The password is left out of the text.
     */
    public String toString()
    {
        String driverName;

        switch(driver)
        {
        case THIN:
            driverName = "thin";
            break;

        case OCI:
            driverName = "oci";
            break;

        case KPRB:
            driverName = "kprb";
            break;

        default:
            driverName = "";
            break;
        }

        return("{driver=" + driverName + ", user=" + user + ", database=" + database + "}");
    }

    /**
     * Starts a thread that keeps printing backspace and star to cover the echoed characters while
     * a line is read from standard input. The password becomes the whole line without its
     * terminator, or null at end of input.
     */
    void promptForPassword ()
    {
        HidePasswordFromCommandLine hideThread = new HidePasswordFromCommandLine();
        hideThread.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("\nPassword:");
        System.out.print(" ");
        // Overwriting begins only after the prompt has been printed.
        hideThread.hideInput = true;
        try
        {
            password = in.readLine();
            hideThread.stopThread = true;
        }
        catch(Exception e)
        {
        }
        // Backspace, blank, backspace clears one character from the console line.
        System.out.print("\b \b");
        return;
    }

    // Keeps overwriting the typed characters on the console while the password is read.
    class HidePasswordFromCommandLine extends Thread
    {
        boolean stopThread = false;
        boolean hideInput = false;
        boolean shortMomentGone = false;
        public void run()
        {
            try
            {
                // Waits half a second before entering the loop.
                sleep(500);
            }
            catch(java.lang.InterruptedException ex)
            {
            }
            shortMomentGone = true;
            // Repeats every millisecond until promptForPassword sets stopThread after the read;
            // once hideInput is set, each pass prints a backspace and a star.
            while(!stopThread)
            {
                if(hideInput)
                {
                    System.out.print("\b*");
                }
                try
                {
                    sleep(1);
                }
                catch(java.lang.InterruptedException ex)
                {
                }
            }
            return;
        }
    }
}
