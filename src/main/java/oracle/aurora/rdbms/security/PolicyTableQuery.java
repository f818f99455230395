/*
 * Runs a select of the eight policy table columns with a caller's where clause, and can bind
 * parameters from a template row. rows prepares the statement, binds the columns chosen by flags
 * and wraps the result in PolicyTableRows; exists reads only the first row and closes. If
 * preparing fails, the error is noted and a query that returns no rows takes its place, so callers
 * see an empty result instead of an exception.
 */
package oracle.aurora.rdbms.security;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class PolicyTableQuery {
    String stmtString;
    PolicyTable table;
    String where; // where clause of the query
    PolicyTableRow row;
    /**
     * Bit x set means column x is bound to the next placeholder.
     */
    int flags; // determine which row columns will be passed in via the statement

    PolicyTableQuery(PolicyTable table, String where, PolicyTableRow row,
		     int flags) {
	this.table = table;
	this.where = where;
	this.row = row;
	this.flags = flags;
    }

    boolean exists() {
	PolicyTableRows it = rows();
	boolean hasOne = it.hasNext();
	it.close();
	return hasOne;
    }

    PolicyTableRows rows() {
	PreparedStatement s = statement();
	if (row != null)
	    setQuery(s);
	return new PolicyTableRows(this, s, statementString());
    }

    PreparedStatement statement() {
	String s = statementString();
	PreparedStatement stmt = null;
	try {
	    stmt = table.connection().prepareStatement(s);
	} catch (SQLException ex) {
	    table.noteError(ex);
	    try {
		// create a statement that yields an empty result
		stmt =
		    table.connection().prepareStatement("select * from dual where 1 = 0 ");
	    } catch (SQLException ex2) {
		throw new Error("could not create any PreparedStatement");
	    }
	}
	return stmt;
    }

    /**
     * Built once and cached; the where clause is fixed at construction.
     */
    String statementString() {
	if (stmtString == null)
	    stmtString =
		"select kind#, grantee#, type_schema#, type_name, name, " + "action, status#, key from " +
		table.getTableName() + " where " + where;
	return stmtString;
    }

    /**
     * Placeholders are numbered one after another in column order. A string column whose value is
     * null is skipped without using an index, so with bits 1, 2 and 4 set and column 4 a null
     * string, only two parameters are bound.
     */
    void setQuery(PreparedStatement stmt) {
	int y = 1; // parameter index, kept outside the loop for error diagnostics
	for (int x = 1; x <= PolicyTable.LAST_COLUMN; x++) {
	    if ((flags & (1 << x)) != 0) {
		try {
		    if (PolicyTable.isInt[x])
			stmt.setLong(y++, row.getLong(x));
		    else if (row.getString(x) != null)
			stmt.setString(y++, row.getString(x));
		} catch (SQLException ex) {
		    System.out.println("columnName[" + x + "] = " +
				       PolicyTable.columnNames[x]);
		    System.out.println("paramIdx = " + y);
		    {
			table.noteError(ex);
			throw new Error("columnName[" + x + "] = " + PolicyTable.columnNames[x] +
					" paramIdx = " + y, ex);
		    }
		}
	    }
	}
    }
}
