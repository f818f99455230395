/*
 * Drives a shell's server calls over two JDBC connections obtained from JdbcOptions. A command is
 * serialized as a short count plus modified UTF-8 strings and sent through dbms_java.send_command
 * in 4000-byte pieces; the reply is pulled back the same way from dbms_java.get_reply and printed.
 * runjava calls go through DBMS_JAVA.RUNJAVA on the main connection, while a BackChannel thread on
 * the second connection answers the server's file, path and print requests. The two sides share
 * the session id and the static bc fields. initStatements must run after the main connection is
 * opened, and close or reconnect shuts the back channel down before closing the connections.
 */
package oracle.aurora.server.tools.shell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.aurora.util.tools.JdbcOptions;
import oracle.aurora.util.tools.ToolException;
import oracle.sql.BLOB;

/**
   Class for lowest level server interactions in shell.
 */
public class JDBCShellConnection {
    /**
     * Main connection. Every prepared statement below is created on it, so initStatements rebuilds
     * them whenever it is replaced.
     */
    Connection conn;
    CallableStatement send_command_statement;
    CallableStatement get_reply_statement;
    Statement utility_statement;
    CallableStatement runjava_call_statement;
    /**
     * Running listener thread for runjava. It is null when there is none, and isAlive is checked
     * to detect a channel that has died.
     */
    BackChannel runjava_channel;
    /**
     * Session id returned by rjbc_init. The BackChannel passes it to rjbc_respond, and the
     * fallback cleanup passes it to rjbc_done.
     */
    String runjava_sessid;
    //VM might transport direct from file or not
    boolean runjava_use_server_files;
    /**
     * Second connection, used only by the BackChannel thread, so its rjbc_respond calls run apart
     * from the RUNJAVA call on conn.
     */
    Connection runjava_conn;
    String jdwpHost = "localhost";
    /**
     * Port currently set for jdwp listening; -1 means none, and jdwpConnect uses this to decide
     * whether a disconnect is needed.
     */
    int jdwpPort = -1;
    JdbcOptions ops;

    
    public JDBCShellConnection(JdbcOptions ops) throws ToolException {
	try {
	    this.ops = ops;
	    conn = ops.getConnection();
	    runjava_conn = ops.getNewConnection();
	    initStatements();
	} catch (SQLException e) {
	    // Strips the exception class prefix so the tool error shows only the database message.
	    throw new ToolException(e.getMessage().replace("java.sql.SQLException: ", ""));
        }
    }

    public void reconnect() throws ToolException {
        // Closing first also stops any live back channel, whose cleanup needs the old statements.
        close();
        try {
	    this.conn = ops.getNewConnection();
	    runjava_conn = ops.getNewConnection();
            // Statements are bound to a connection, so they must be prepared again on the new one.
            initStatements();
	    System.out.println("reconnected to " + ops);
	} catch (SQLException e) {
	    throw new ToolException(e.toString(), e);
        }
    }

    public boolean isClosed() {
        boolean result = true;
        try {
            // A null conn and a failure while querying it both count as closed.
            result = (conn == null || conn.isClosed());
        } catch (SQLException e) {
        }
        return result;
    }

    private void initStatements() throws SQLException {
	    send_command_statement = conn.prepareCall
		("begin dbms_java.send_command(:1); end;");
	    get_reply_statement = conn.prepareCall
		("begin :1 := dbms_java.get_reply; end;");
	    // The reply is read as raw bytes, which invoke_command then parses with a DataInputStream.
	    get_reply_statement.registerOutParameter(1, Types.LONGVARBINARY);

	    utility_statement = conn.createStatement();
	    // Cleared so that invoke_runjava prepares RUNJAVA again on the current connection.
	    runjava_call_statement = null;
    }

    public void close() throws ToolException {
      try {
	// Shuts the back channel down while utility_statement is still usable, since its rjbc_done
	// call runs on conn.
	if (runjava_channel != null) {
	  close_runjava_channel();
	}
	runjava_conn.close();
        conn.close();	    
        // The statement references are dropped but conn stays set, so isClosed still reports
        // through conn.isClosed().
        send_command_statement = null;
	get_reply_statement = null;
	utility_statement = null;
	runjava_call_statement = null;
      }
      catch (SQLException e) {
        throw new ToolException(e.toString());
      }
    }

    /**
     * Runs the call repeatedly and appends each returned piece, until a piece is null or shorter
     * than 4000 bytes. For example, pieces of 4000 and then 1500 bytes give a 5500-byte result
     * after two executes, and a reply of exactly 4000 bytes takes one more execute to find its
     * end.
     */
    byte[] getChunks(CallableStatement call)
	throws SQLException, IOException
    {
	byte[] bytes;
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	while (true) {
	    call.execute();
	    bytes = call.getBytes(1); // gets null after final execute?
	    if (bytes != null) {
		baos.write(bytes);
		if (bytes.length == 4000)
		    continue;
	    }
	    break;
	}
	return baos.toByteArray();
    }

    public boolean invoke_command(String[] argv, boolean print_result)
	throws ToolException
    {
	boolean result = false;
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    // Wire format: a two-byte argument count, then each argument as modified UTF-8 with its
	    // own length prefix.
	    dos.writeShort(argv.length);
	    for (int i = 0; i < argv.length; i++)
		dos.writeUTF(argv[i]);

	    passChunks(send_command_statement, baos.toByteArray());

	    // The reply is a sequence of writeUTF strings, read back in order.
	    byte[] buf = getChunks(get_reply_statement);
	    DataInputStream in =
		new DataInputStream(new ByteArrayInputStream(buf));

	    // print reply strings until the end of the reply is reached
	    if (print_result)
		while (true) {
		    // Reading past the last string throws EOFException, which ends the loop through the
		    // catch below. With print_result false, the reply is fetched but never read.
		    String out = in.readUTF();
		    if (out != null)
			System.out.print(out);
		}
	}
	catch (EOFException eof) {
	    // done
	}
	catch (IOException e) {
	    throw new ToolException(e.toString());
	} catch (SQLException e) {
	    e.printStackTrace();
	    throw new ToolException(e.toString());
	} 
	return result;
    }
		
    
    /**
     * Sends data in pieces of at most 4000 bytes, one execute per piece: 9000 bytes go as 4000,
     * 4000 and 1000. Empty data causes no execute at all.
     */
    void passChunks(CallableStatement call, byte[] data)
	throws SQLException, IOException
    {
	int chunk_size = 4000;
	for (int i = 0; i < data.length; i+= chunk_size) {
	    byte[] chunk = new byte[Math.min(chunk_size, data.length-i)];
	    System.arraycopy(data, i, chunk, 0, chunk.length);
	    call.setBytes(1, chunk);
	    call.execute();
	}
    }

    //-1 means jdwp mode is turned off
    int jdwpConnect(int port, String host)
    {
	// Returns the port now in effect, where -1 means off, and sends nothing when the port and host
	// match the current ones. Otherwise an active setting is disconnected first, and a new port
	// other than -1 is connected. For example, jdwpConnect(4000, "localhost") from the off state
	// skips the disconnect and calls connect_tcp with "localhost" and "4000". Any failure while
	// connecting leaves jdwp off.
	try{
	    if(port != jdwpPort || !host.equals(jdwpHost)) {
		//turn off listening with previous settings
		if(jdwpPort != -1) {
		    try{
			// A failure to disconnect is only reported; the new settings are still applied.
			utility_statement.execute("begin dbms_debug_jdwp.disconnect; end;");
		    } catch (Exception e){
			System.out.println
			    (e+"\noccurred while attempting to stop listening with previous jdwp settings");
			System.out.println("port: "+jdwpPort+", host: "+jdwpHost);
		    }
		}
		jdwpPort = port;
		jdwpHost = host;
		if(jdwpPort != -1) {
		    CallableStatement connect = conn.prepareCall
			("begin dbms_debug_jdwp.connect_tcp(sys.dbms_assert.enquote_literal(?) , sys.dbms_assert.enquote_literal(?)); end;");
		    try {
			connect.setString(1, host);
			// The port is passed as a string because both parameters go through enquote_literal.
			connect.setString(2, String.valueOf(port));
			connect.execute();
		    } finally {
			connect.close();
		    }
		}
	    }
	}catch (Exception e) {
	    System.out.println(e+"\noccurred while attempting to start listening with jdwp settings");
	    System.out.println("port: "+jdwpPort+", host: "+jdwpHost);
	    System.out.println("Turning jdwp mode off");
	    jdwpPort = -1;
	}
	return jdwpPort;
    }

    
    //Close the back channel (between client and server) for runjava if it exists
    private void close_runjava_channel() throws ToolException{
	// Tells the server the runjava session is done, waits for the listener thread, and resets the
	// shared static state. The field is cleared before any server call, so even a failure leaves
	// no channel recorded.
	try{
	    if (runjava_channel != null) {
		BackChannel tmp = runjava_channel;
		runjava_channel = null;
		try{    		
		    utility_statement.execute("begin sys.jvmrjbcinv.rjbc_done;end;");
		} catch (Exception e) {
		    //now we have to work harder to clean up
		    //the back channel session
                    Connection conn2 = ops.getNewConnection();
		    CallableStatement stmt = null;		    
		    try{    			    		
			// If rjbc_done fails on the main connection, a fresh connection calls it with the
			// saved session id instead.
			stmt = conn2.prepareCall("call sys.jvmrjbcinv.rjbc_done(:1)");		
			stmt.setString(1,runjava_sessid);			   		    		    
			stmt.execute();
		    } finally {
			conn2.close();
		    }
		}
		// give the BackChannel up to 5 seconds to finish, then stop it
		if (tmp.isAlive()) {tmp.join(5000); tmp.stop();}
		// Resets the static reply state so the next BackChannel starts with an execute.
		bcreinit();
	    }
	}catch(Exception e){
	    throw new ToolException(e.toString());
	}
    }

    public boolean invoke_runjava(String[] argv, boolean use_server_files)
	throws ToolException
    {
	try {
	    // Prepared lazily, once per connection; initStatements and close set it back to null.
	    if (runjava_call_statement == null) {
		runjava_call_statement = conn.prepareCall
		    ("begin ? := DBMS_JAVA.RUNJAVA(?);end;");
		runjava_call_statement.registerOutParameter(1,Types.CHAR);
	    }
	    //here we take care that the status of the back channel is
	    //still the same as the settings. 
	    if(runjava_channel != null && !runjava_channel.isAlive()){
		//the channel has died for some reason.  lets clean every
		//thing as if a channel did not exist
		runjava_channel = null;
		// A dead thread leaves its static state behind, and resetting it lets the next channel
		// start fresh.
		bcreinit();
	    }
	    // If already running and mode has changed, shut down the
	    // back channel.
	    if(runjava_channel != null &&
	       runjava_use_server_files != use_server_files){
		// mode changed: we need to kill the old connection and
		//               get a new one.
		close_runjava_channel();
	    }
	    // Recorded after any mode-change shutdown, so the new channel starts in the requested
	    // mode.
	    runjava_use_server_files = use_server_files;

	    // The back channel connection is renewed only when no channel is running on it.
	    if(runjava_channel == null && runjava_conn.isClosed()){
		runjava_conn = ops.getNewConnection();
	    }
	    
	    if (runjava_channel == null) {
		// rjbc_init receives 1 to use server files and 0 otherwise. It returns the session id the
		// listener needs, so the id is stored before the thread starts.
		CallableStatement s =
		    conn.prepareCall("begin ?:= sys.jvmrjbcinv.rjbc_init("+
				     ((runjava_use_server_files) ? 1 : 0)+
				     ");end;");
		s.registerOutParameter(1, Types.CHAR);
		s.execute();
		runjava_sessid = s.getString(1);
		s.close();
		runjava_channel = new BackChannel();
		runjava_channel.start();
	    }

	    // argv[0] is skipped and the rest is joined with single spaces, so
	    // {"runjava","Foo","a","b"} becomes "Foo a b".
	    StringBuilder stmt = new StringBuilder(200);
	    if (argv.length > 1)
		stmt.append(argv[1]);
	    for (int i = 2; i < argv.length; i++)
		stmt.append(" ").append(argv[i]);

	    runjava_call_statement.setString(2, stmt.toString());
	    String result = "???";
	    try {
		runjava_call_statement.execute();
		result = runjava_call_statement.getString(1);
	    } catch (SQLException e) {
		// A failing call is reported rather than thrown. Its message is cut just before the
		// DBMS_JAVA_TEST trace line when that text appears after the first character.
		result = e.getMessage();
		int end = result.lastIndexOf
		    ("ORA-06512: at \"SYS.DBMS_JAVA_TEST\", line 2");
		if (end > 0)
		    result = result.substring(0, end);
	    }
					      
	    if (result == null || (result.length() == 0)) {
		System.out.println("\nrunjava call succeeded");
	    } else {
		System.out.println("\nrunjava call returned:\n  " + result);
		try{
		    // After a non-empty result, a trivial block is run on conn if it is open, and any
		    // error from it is ignored.
		    if(!conn.isClosed()){
			utility_statement.execute("begin null;end;");
		    }
		} catch (Exception e){
		}
	    }
	    // Returns false whatever the call returned.
	    return false;
	}
	catch (SQLException e) {
	    System.out.println("\nrunjava call aborted by:\n  ");
	    throw new ToolException(e.toString());
	}
    }

    
    /**
     * Serves server requests for a runjava session on runjava_conn. Each rjbc_respond call passes
     * the previous answer in parameter 3 and the BLOB in parameter 5, and gets back an action code
     * in parameter 1 and a path or text in parameter 4. Codes 0 to 3 are handled, and any other
     * code ends the loop.
     */
    private class BackChannel extends Thread {
	BLOB lob;

        public void run() {
	    try {		
		lob = BLOB.createTemporary(runjava_conn,true,10);                                
		CallableStatement s =
		    runjava_conn.prepareCall
		    ("begin ?:= sys.jvmrjbcinv.rjbc_respond(?, ?, ?, ?);end;");
		s.registerOutParameter(1, Types.NUMERIC);
		s.registerOutParameter(4, Types.VARCHAR);

		s.setString(2, runjava_sessid);
		// Only the first call of a fresh session sends -1, because there is no previous answer
		// yet. Later calls set the answer at the end of each pass.
		if (bcexecPending)
		    s.setInt(3, -1);
		s.setObject(5, lob);

		while (true) {
		    // The flag is set true at the end of every pass, so each pass calls the server;
		    // bcreinit restores it before a new channel starts.
		    if (bcexecPending) {
			s.execute();
			bcres = s.getInt(1);			
			bcpath = s.getString(4);
			bcexecPending = false;
		    }

		    // Any code outside 0 to 3, including the -2 set by bcreinit, stops the thread.
		    if (bcres < 0 || bcres > 3)
			break;

		    boolean found = false;
		    
		    switch (bcres) {
		    case 0: // local file -> lob
			if (lob == null)
			    lob = BLOB.createTemporary(runjava_conn,true,10);                                                                                               
			// The BLOB is reused across requests, so it is emptied before each file is copied in.
			lob.truncate(0);
			try {
			    // Copies the local file at bcpath into the BLOB in reads of up to 10000 bytes. A
			    // missing file leaves found false, which goes back to the server as 1.
			    FileInputStream is = new FileInputStream(bcpath);
			    OutputStream os = lob.setBinaryStream(1);
			    byte[] buf = new byte[10000];
			    int len;
			    int tlen = 0;
			    //tlen used for debugging.  keep here.
			    while ( (len = is.read(buf, 0, buf.length)) > 0) {
				os.write(buf, 0, len);
				tlen = tlen + len;
			    }
			    os.close();
			    found = true;
			    is.close();
			    s.setBlob(5, lob);
			} catch (FileNotFoundException fnf) {
			    // just leave found false
			}
			break;

		    case 1: // local path existence check
			// An existing directory gives found true and its absolute path ending in "/". An
			// existing plain file gives found false and its absolute path. A missing path gives
			// found true and "/dev/null/".
			File f = new File(bcpath);
			if (f.exists()) {
			    found = f.isDirectory();
			    bcpath = f.getAbsolutePath();
			    if (found && !bcpath.endsWith("/"))
				bcpath += "/";
			}
			else
			    {found = true;
			    //shoot for a path that does not exist
			    //a better path name would be dep. on the OSTYPE
			    bcpath="/dev/null/";
			    }
			// The possibly rewritten path goes back to the server in parameter 4.
			s.setString(4, bcpath);
			break;

		    case 2: // print a line locally
		      System.out.println(bcpath);
		      break;
		    case 3: // print text locally
			System.out.print(bcpath);
			break;

		    default:
			System.out.println("*** Unknown action " + bcres + " received by BackChannel");
		    }

		    // The answer for the next call is 0 when found and 1 otherwise, so the print actions
		    // always send 1.
		    s.setInt(3, found ? 0 : 1);
		    bcexecPending = true;
		}
		s.close();
	    } catch (Exception e) {
		// bcreinit sets the flag back to true before any new channel runs.
		bcexecPending = false;
		System.out.println("runjava backchannel session ended unexpectedly due to\n  " + e);
	    }
        }
    }
    
    // Runjava backchannel interface

    static int bcres = -2;
    /**
     * Static, so it is shared by every JDBCShellConnection and its listener thread.
     */
    static String bcpath;
    static boolean bcexecPending = true;

    
    static void bcreinit() {
        bcres = -2;
        bcexecPending = true;
    }
}
