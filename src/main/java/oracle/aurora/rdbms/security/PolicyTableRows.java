package oracle.aurora.rdbms.security;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/*
 * Iterator for PolicyTableRow objects supplied by PolicyTableQuery.
 * Closes the result set when the iterator is exhausted, or when
 * close() is called.
 *
 * An embedded static class obtains the ResultSet from the
 * PreparedStatement.
 */
class PolicyTableRows implements Iterator {
  PolicyTableQuery query;
  PreparedStatement statement;
  String statementString;
  ResultSet resultSet;

  boolean atRow;

  PolicyTableRows(PolicyTableQuery query,
		  PreparedStatement statement,
		  String statementString) {
    this.query = query;
    this.statement = statement;
    this.statementString = statementString;
    try {
      this.resultSet = Exec.query(statement);
    } catch (SQLException ex) {
      query.table.noteError(ex);
      throw new Error("policy table query failed", ex);
    }
    // The resultSet is positioned before its first row.
    // hasNext() will move to that row if it exists.
    this.atRow = false;
  }

  public boolean hasNext() {
    try {
      // Advance the cursor only when no row is buffered, so repeated hasNext() calls never skip a
      // row.
      if (!atRow && resultSet != null) {
	// We store if a row is present.
	if (resultSet.next()) {
	  atRow = true;
	} else {
	  // On exhaustion, finalize() closes everything and nulls resultSet, so every later hasNext()
	  // returns false.
	  finalize();
	}
      }
    } catch (SQLException ex) {
      finalize();
      query.table.noteError(ex);
      throw new Error("resultSet next() failed", ex);
    }
    // True while a row is buffered; false once the result set has been closed.
    return resultSet != null;
  }

  PolicyTableRow nextRow() throws NoSuchElementException {
    if (!atRow) throw new NoSuchElementException();
    // Clearing atRow makes the next hasNext() advance the cursor, so the row must be read from
    // resultSet now.
    atRow = false;
    PolicyTableRow r = new PolicyTableRow(query.table, resultSet);
    return r;
  }

  public Object next() {
    return nextRow();
  }

  public void remove() { throw new UnsupportedOperationException(); }

  void close() { finalize(); } 

  /**
   * Each resource is nulled after closing, so repeated calls do nothing more.
   */
  public void finalize() {
    if (resultSet != null) {
      try {
	resultSet.close();
	statement.close();
      } catch (SQLException ignoreMe){}
      resultSet = null;
    }
    if (statement != null) {
      try {
	statement.close();
      } catch (SQLException ignoreMe){}
      statement = null;
    }
    atRow = false;
  }

  private static class Exec {
    static ResultSet query(PreparedStatement statement) throws SQLException {
      return statement.executeQuery();
    }
  }
}
