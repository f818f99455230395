/*
 * Keeps compiler option values in the JAVA$OPTIONS database table and mirrors the loaded rows in a
 * Vector. Rows are read at construction; lookups then scan the Vector without querying again.
 * Resets and additions change the Vector first and then the table, and their SQL errors are
 * swallowed, so memory and table may differ afterwards.
 */
package oracle.aurora.compiler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class JdbcOptionTable extends OptionTable {

    String url;

    String what;

    Connection connection;

    Vector rows; // row objects

    class Row {
        /**
         * A null level, as read from a NULL WHAT column, becomes "", the global level, so equals
         * and startsWith work on it.
         */
        Row (String level, String option, String value) {
            this.level = level;
            if (this.level == null) {
                this.level = "";
            }
            this.option = option;
            this.value = value;
        }
        String level;
        String option;
        String value;

        public String toString() {
          return new String("OptionRow(level " + level+", option " + option + ", value " + value + ")");
        }

    }

    /**
     * Loads rows at once, so rows is non-null afterwards and addValue can use it directly; a
     * SQLException from the load reaches the caller.
     */
    public JdbcOptionTable(Connection connection, String what) throws SQLException {
	this.connection = connection;
	setRows( what ); 
    }

    // Connect lazily if no connection was given.
    Connection getConnection() throws SQLException {
	if (connection == null)
	  connection = new CompilerConnection().getConnection();
 
	return connection;
    }

    public JdbcOptionTable(Connection connection) throws SQLException {
	this(connection, null);
    }

    Boolean exists;		// Flag: does this table exist?
    boolean tableExists() throws SQLException {
	// The table's existence is queried once and cached; createTable sets the cached value to true
	// after creating the table.
	if (exists == null) {
	    Statement check = getConnection().createStatement();
	    ResultSet results = check.executeQuery("SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = 'JAVA$OPTIONS'");
	    exists = new Boolean(results.next());
	    check.close();
	}
	return exists.booleanValue();
    }

    void createTable() throws SQLException {
	if (!tableExists()) {
	    try {
		Statement check = getConnection().createStatement();
		try {
		    check.execute("CREATE TABLE JAVA$OPTIONS ( WHAT VARCHAR2(128), OPT VARCHAR2(20), VALUE VARCHAR2(128))");
		}
		finally {
		    check.close();
		}
		exists = new Boolean(true);
	    }

	      // Ignore if the table cannot be created, e.g. it already exists.
	    catch (SQLException ignore) {}
	}
    }

    Vector setRows( String what ) throws SQLException  {
	// rows is replaced before any query, so after a failure it holds only the rows read so far,
	// possibly none.
	rows = new Vector();
	if (tableExists()) {
	    String selectSQL = "SELECT WHAT, OPT, VALUE FROM JAVA$OPTIONS";

	    PreparedStatement select = getConnection().prepareStatement(selectSQL);
	    try {
		ResultSet results = select.executeQuery();
		while (results.next()) {
	            Row row = new Row(results.getString(1), results.getString(2), results.getString(3));
                    // Keeps rows whose level is a character prefix of what, or all rows when what
                    // is null. Example: what "p.AB" keeps the levels "", "p", "p.A" and "p.AB",
                    // but not "p.AC".
                    if (what == null || what.startsWith(row.level)) {
                        rows.addElement(row);
                    }
 		}
	    }
	    finally {
		select.close();
	    }
	}

	return rows;

    }

    // Don't pull in the table contents unless we need them.
    Vector getRows () {
	if (rows == null) {
	    try {
		setRows( null );
	    } catch (SQLException ignore) {
	    }
	}
	return rows;
    }

    class SelectRows implements Enumeration {
	/**
	 * This initializer runs before the constructor body and enumerates the Vector as it stands; a
	 * row is returned only if both its level and its option equal the requested ones.
	 */
	Enumeration all = getRows().elements();
	Row nextRow = null;
	String level;
	String option;
	SelectRows(String level, String option) {
	    this.level = level;
	    this.option = option;
	}
	/**
	 * Holding the next match in nextRow lets hasMoreElements be called any number of times without
	 * skipping rows.
	 */
	private void makeReady() {
	    while (nextRow == null && all.hasMoreElements()) {
		Row row = (Row)all.nextElement();
		if (row.level.equals(level) && row.option.equals(option)) {
		    nextRow = row;
		}
	    }
	}
	public boolean hasMoreElements() {
	    makeReady();
	    return nextRow != null;
	}
	public Object nextElement() {
	    makeReady();
	    if (nextRow != null) {
		Row result = nextRow;
		nextRow = null;
		return result;
	    }
	    else {
		throw new NoSuchElementException();
	    }
	}
    }

    class SelectValues extends SelectRows {
	SelectValues(String level, String option) {
	    super(level, option);
	}
	public Object nextElement() {
	    Row row = (Row)super.nextElement();
	    return row.value;
	}
    }

    public Enumeration getValues(String level, String option) {
	return new SelectValues(level, option);
    }

    public void resetValues(String what, String option) {
	if (what == null) {
	    what = "";
	}
	Enumeration old = new SelectRows(what, option);
	Vector forDeletion = new Vector();
	// Collecting matches first keeps the removals from shifting the Vector under the live
	// enumeration and skipping entries.
	while (old.hasMoreElements()) {
	    Row row = (Row)old.nextElement();
	    forDeletion.addElement(row);
	}
	Enumeration d = forDeletion.elements();
	while (d.hasMoreElements()) {
	    Row row = (Row)d.nextElement();
	    getRows().removeElement(row);
	}
	try {
	    if (tableExists()) {
		PreparedStatement del = getConnection().prepareStatement("DELETE FROM JAVA$OPTIONS WHERE WHAT = ? AND OPT = ?");
		try {
		    del.setString(1, what);
		    del.setString(2, option);
		    del.execute();
		}
		finally {
		    del.close();
		}
		// Rows stored with a NULL WHAT load as level "", so clearing the global level deletes
		// those rows too.
		if (what == null || what.equals("")) {
		    PreparedStatement delNull = getConnection().prepareStatement("DELETE FROM JAVA$OPTIONS WHERE WHAT IS NULL AND OPT = ?");
		    try {
			delNull.setString(1, option);
			delNull.execute();
		    }
		    finally {
			delNull.close();
		    }
		}
	    }
	}
	catch (SQLException ignore) {
	    // Database failures here are ignored; the in-memory rows
	    // have already been updated.
	}
    }

    public void addValue(String what, String option, String value) {
	// The row joins the in-memory rows even if the insert fails. A null what is inserted as NULL
	// and reads back as level "".
	Row row = new Row(what, option, value);
	rows.addElement(row);
	try {
	    createTable();
	    PreparedStatement add = getConnection().prepareStatement("INSERT INTO JAVA$OPTIONS VALUES(?, ?, ? )");
	    add.setString(1, what);
	    add.setString(2, option);
	    add.setString(3, value);
	    add.executeUpdate();
	    add.close();
	}
	catch (SQLException ignore) {}
    }
}
