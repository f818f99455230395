/*
 * A Writer that stores its text in a database table of (id, line, text) rows. Characters gather in
 * a StringBuffer, and flush splits them into chunks of at most TABLE_WIDTH characters, inserting
 * each as the next line under this writer's id and then committing. The id comes from a sequence
 * named after the table and is taken once at construction; create and delete make and drop the
 * table and sequence together. The insert statement is prepared lazily and registered for an
 * end-of-call callback, whose act closes it; the next flush prepares it again.
 */
package oracle.aurora.util;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.aurora.memoryManager.Callback;
import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.jdbc.driver.OracleDriver;

public class TableWriter extends Writer implements Callback {

    /**
     * Holds characters not yet inserted; it is cleared only after a flush has inserted and
     * committed them.
     */
    private StringBuffer buffer = new StringBuffer();
    /**
     * Flush threshold for write. Constructors given no length leave it 0, so every write flushes.
     */
    private int bufferLength;
    private int width = 30;
    /**
     * Line number for the next row. It counts across all flushes of this writer, so rows read back
     * in id and line order keep their sequence.
     */
    private int lineNumber = 1;
    private Connection connection;
    private String tableName;
    private boolean closed; // = false
    /**
     * Stays -1 if the sequence query in init fails.
     */
    private long id = -1;
    private PreparedStatement insertStatement;

    /**
     * Matches the varchar2(4000) text column made by create, so each chunk fits one row.
     */
    protected static int TABLE_WIDTH = 4000;

    public TableWriter(String tableName)
    throws IOException {
        this(null,tableName,0);
    }

    public TableWriter(String tableName,int bufferLength)
    throws IOException {
        this(null,tableName,bufferLength);
    }

    public TableWriter(Connection connection,String tableName)
    throws IOException {
        try {
            init(connection,tableName);
        } catch (SQLException e) {
            throw convert(e);
        }
    }

    public TableWriter(Connection connection,String tableName,int bufferLength)
    throws IOException {
        try {
            init(connection,tableName,bufferLength);
        } catch (SQLException e) {
            throw convert(e);
        }
    }

    /**
     * The callback closes and drops the prepared insert, so ensureInsertStatement rebuilds it on
     * the next flush; an error on close is ignored.
     */
    public void act(Object value) { //## synchronized?
        if (insertStatement == null) return;
        try {
            insertStatement.close();
        } catch (SQLException e) {  }
        insertStatement = null;
    }

    private void checkClosed()
    throws IOException {
        if (closed)
            throw new IOException(
            "TableWriter("+tableName+") previously closed."
            );
    }

    /**
     * Flushes the remaining text, closes the insert statement and commits. A second close does
     * nothing, and after close, write and flush throw. If the flush fails, closed stays false.
     */
    public void close()
    throws IOException {
        if (!closed) {
            flush();
            try {
                if (insertStatement != null) {
                    insertStatement.close();
                    insertStatement = null;
                }
                connection.commit();
            } catch (SQLException ex) {
                throw convert(ex);
            }
        }
        closed = true;
    }

    private static IOException convert(SQLException ex) {
        return new IOException("converted SQLException "+ex);
    }

    public static void create(String tableName)
    throws IOException {
        try {
            create(newConnection(),tableName);
        } catch (SQLException ex) {
            throw convert(ex);
        }
    }

    /**
     * Creates the table and its companion sequence; the sequence supplies each writer's id.
     */
    public static void create(Connection connection,
    String tableName)
    throws SQLException {
        Statement stmt = connection.createStatement();
        try {
            stmt.execute(
            "create table "+tableName+
            " ( id number, line number, text varchar2(4000) )"
            );
            stmt.execute(
            "create sequence "+sequenceName(tableName)
            );
        } finally {
            stmt.close();
        }
    }

    /**
     * Each drop swallows its own error, so a missing table does not stop the sequence from being
     * dropped.
     */
    public static void delete(Connection connection,
    String tableName)
    throws SQLException {
        Statement stmt= null;
        try {
            stmt = connection.createStatement();
            try {
                stmt.execute("drop table "+tableName);
            } catch (SQLException ex) { }
            try {
                stmt.execute("drop sequence "+sequenceName(tableName));
            } catch (SQLException ex) { }
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    public static void delete(String tableName)
    throws IOException {
        try {
            delete(newConnection(),tableName);
        } catch (SQLException ex) {
            throw convert(ex);
        }
    }

    /**
     * The id is bound once here because it is the same for every row this writer inserts; only the
     * line and text change per execute. If registering the callback fails with
     * UnsatisfiedLinkError, the writer carries on and the statement stays open until close.
     */
    private void ensureInsertStatement()
    throws SQLException {
        if (insertStatement != null) return;
        String insertCommand =
        "insert into "+tableName+
        " ( id, line, text ) values ( :1, :2, :3 ) "
        ;
        insertStatement = connection.prepareStatement(insertCommand);
        insertStatement.setLong(1,id);
        try {
            EndOfCallRegistry.registerCallback(this);
        } catch (UnsatisfiedLinkError ex) { }
    }

    /**
     * Example with TABLE_WIDTH 4000 and 9000 buffered characters: the loop inserts two full rows
     * (0-4000 and 4000-8000), the remainder branch inserts the last 1000, and lineNumber advances
     * by three. An empty buffer inserts nothing but still prepares the statement and commits.
     */
    public void flush() throws IOException {
        checkClosed();
        int pos = 0;
        int length = buffer.length();
        try {
            ensureInsertStatement();
            for(int line = 0; line < length/TABLE_WIDTH; line++) {
                insertStatement.setInt(2,lineNumber);
                insertStatement.setString(3,
                buffer.substring(pos,pos+TABLE_WIDTH)
                );
                insertStatement.execute();
                pos += TABLE_WIDTH;
                lineNumber++;
            }
            // Remaining partial line
            if(length%TABLE_WIDTH > 0) {
                insertStatement.setInt(2,lineNumber);
                insertStatement.setString(3,buffer.substring(pos));
                insertStatement.execute();
                lineNumber++;
            }
            connection.commit();
            buffer.setLength(0);
        } catch (SQLException ex) {
            throw convert(ex);
        }
    }

    private void init(Connection connection,String tableName)
    throws SQLException {
        closed = false;
        this.tableName = tableName;
        if (connection == null)
            connection = newConnection();
        this.connection = connection;
        if (this.connection == null)
            this.connection = newConnection();
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            ResultSet r = stmt.executeQuery(
            "select "+sequenceName(tableName)+".nextval "+
            " from dual"
            );
            r.next();
            id = r.getInt(1);
        } catch (SQLException e) {
            // id keeps its default
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Same as the two-argument init, plus the flush threshold. The id comes from the sequence's
     * nextval, read through a scratch statement that is closed in finally.
     */
    private void init(Connection connection,String tableName,int bufferLength)
    throws SQLException {
        closed = false;
        this.tableName = tableName;
        this.bufferLength = bufferLength;
        if (connection == null)
            connection = newConnection();
        this.connection = connection;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            ResultSet r = stmt.executeQuery(
            "select "+sequenceName(tableName)+".nextval "+
            " from dual"
            );
            r.next();
            id = r.getInt(1);
        } catch (SQLException e) {
            // id keeps its default
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Opens a connection through DriverManager with the Oracle driver's kprb URL, which names no
     * user or password.
     */
    private static Connection newConnection()
    throws SQLException {
        DriverManager.registerDriver(new OracleDriver());
        return DriverManager.getConnection("jdbc:oracle:kprb:@");
    }

    /**
     * Builds the sequence name by appending _ID while keeping a closing quote last: EMP gives
     * EMP_ID, and "Emp" gives "Emp_ID".
     */
    private static String sequenceName(String tableName) {
        boolean quoted =
        tableName.length() > 0 &&
        tableName.charAt(tableName.length()-1)=='"'
        ;
        String result;
        if (quoted) result =
        tableName.substring(0,tableName.length()-1)+
        "_ID\"";
        else result = tableName+"_ID";
        return result;
    }

    public String toString() {
        return super.toString()+'('+tableName+')';
    }

    /**
     * Appends to the buffer and flushes once it reaches bufferLength; with the default 0, each
     * call flushes.
     */
    public void write(char cbuf[],int off,int len)
    throws IOException {
        checkClosed();
        this.buffer.append(cbuf,off,len);
        if (this.buffer.length() >= bufferLength) flush();
    }

}
