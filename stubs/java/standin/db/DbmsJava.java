// Stand-in database server part: the host's own work for procedures of the dbms_java package.
package standin.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.driver.OracleDriver;

/**
 * Stand-in database server part: the host's own work for procedures of the dbms_java package
 * that have no entry point in the project.
 */
public class DbmsJava
{
    /**
     * dbms_java.set_compiler_option(what, option, value): stores the row in the current schema's
     * JAVA$OPTIONS(WHAT, OPT, VALUE), the table compiler/JdbcOptionTable reads, replacing the
     * row of the same what and option.
     */
    public static void setCompilerOption(String what, String option, String value) throws SQLException
    {
        Connection c = new OracleDriver().defaultConnection();
        try (Statement s = c.createStatement())
        {
            s.execute("CREATE TABLE IF NOT EXISTS JAVA$OPTIONS ( WHAT VARCHAR2(128), OPT VARCHAR2(20), VALUE VARCHAR2(128))");
        }
        try (PreparedStatement del = c.prepareStatement(
                 "DELETE FROM JAVA$OPTIONS WHERE (WHAT = ? OR WHAT IS NULL AND ? IS NULL) AND OPT = ?"))
        {
            del.setString(1, what);
            del.setString(2, what);
            del.setString(3, option);
            del.execute();
        }
        try (PreparedStatement add = c.prepareStatement("INSERT INTO JAVA$OPTIONS VALUES(?, ?, ?)"))
        {
            add.setString(1, what);
            add.setString(2, option);
            add.setString(3, value);
            add.execute();
        }
    }
}
