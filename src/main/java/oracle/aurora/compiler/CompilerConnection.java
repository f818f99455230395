package oracle.aurora.compiler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** The connection the compiler uses when none is given: the server-side
  * default connection of the session.
  */
class CompilerConnection {
    Connection getConnection() throws SQLException {
	// Each call asks DriverManager again; nothing is cached here.
	return DriverManager.getConnection("jdbc:oracle:kprb:");
    }
}
