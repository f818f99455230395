/*
 * Turns a table of text chunks into a character stream. inputStreamFor queries the text column
 * ordered by id then line, copies each non-null value into its own byte stream and chains them
 * with SequenceInputStream, which the reader then decodes. The whole table is read into memory
 * before the constructor returns.
 */
package oracle.aurora.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class TableReader extends InputStreamReader {

    private String tableName;

    public TableReader(Connection connection, String tableName)
    throws IOException {
        // Caution: super must be invoked before any statements in the body.
        super(inputStreamFor(connection,tableName));
    }

    /**
     * Prints the SQL error's stack trace and wraps its text in an IOException, so callers see only
     * I/O failures.
     */
    private static IOException convert(SQLException ex) {
        ex.printStackTrace();
        return new IOException("converted SQLException "+ex);
    }

    public static InputStream inputStreamFor(Connection connection,
    String tableName) throws IOException {

        String insertCommand =
        "select text from "+tableName+" order by id, line";

        ResultSet query        = null;
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(insertCommand);
            query = stmt.executeQuery();
            Vector rows = new Vector();
            while (query.next()) {
                String text = query.getString(1);
                if (text != null)
                    rows.add(new ByteArrayInputStream(text.getBytes()));
            }
            // The rows are already copied, so closing the result set and statement in finally
            // leaves the returned stream intact. An empty table yields a stream already at its
            // end.
            return new SequenceInputStream(rows.elements());
        } catch (SQLException e) {
            throw convert(e);
        } finally {
            if (query != null)
                try {
                    query.close();
                } catch (SQLException e) { }
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) { }
        }
    }

}
