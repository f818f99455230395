/*
 * Runs a command-line shell that sends commands over a JDBC-backed connection. main puts extra
 * leading arguments taken from the OJUSER, OJPASS and OJCOM environment variables in front of the
 * real ones. invoke(String[]) then has parseArgs parse the options and open the connection, and
 * runs a script file, a single command string or an interactive loop on standard input. Each path
 * ends in invoke_command, which handles the local commands (@file, exit, runjava, jdwp, connect)
 * itself and sends all other commands to the connection. The connection, the echo flag and the
 * runjava and jdwp settings are fields that local commands change for the commands that follow.
 */
package oracle.aurora.server.tools.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Vector;

import javax.naming.NamingException;

import oracle.aurora.util.tools.JdbcOptions;
import oracle.aurora.util.tools.ToolException;
import oracle.aurora.util.tools.ToolLog;

/** Single threaded client.  A shell client connects to a shell
    server. The client may batch up commands (from input or from a
    file) or send a single command to the server. */

public class ShellClient extends ToolImpl { 

    /**
     * Schema given with -oschema; it is sent once as "java setschema" before the first forwarded
     * command and then cleared.
     */
    String      oschema = null;
    /**
     * When true, the welcome message and the "$ " prompt are not printed.
     */
    boolean     batch   = false;  /* batch = false => interactive */
    boolean     echo    = false;
    String      script  = null;   /* script == null => not a file */
    String      command = null;   /* command == null => not set    */
    /**
     * Arguments for a script or -command run, with the script name or command text at index 0 and
     * the remaining words after it.
     */
    String[] commandArgs = null;
    JDBCShellConnection     connection = null;
    ToolLog     log = null;
    /**
     * When true, "java" commands go through invoke_runjava instead of invoke_command.
     */
    boolean     runjava_on;
    boolean     runjava_use_server_filesystem;
    /**
     * A value of -1 means jdwp is off; otherwise this is the port, and it is replaced by the value
     * that jdwpConnect returns.
     */
    int         jdwpPort = -1;
    String      jdwpHost = "localhost";

  private ShellClientOptions scops = null;
  private JdbcOptions jops = null;

  public static void main(String[] args) {
    // Environment values are placed ahead of the command-line arguments, so they are parsed first;
    // OJUSER and OJPASS each add at most their first two space-separated words.
    Vector envvar = new Vector();
    String user = System.getenv("OJUSER");
    if (user != null) {
      String[] tmp = user.split(" ");
      envvar.add(tmp[0]);
      if (tmp.length > 1) 
        envvar.add(tmp[1]);
    }
    String passwd = System.getenv("OJPASS");
    if (passwd != null) {
      String[] r = passwd.split(" ");
      envvar.add(r[0]);
      if (r.length > 1) {
        // A literal pair of double quotes stands for an empty second word.
        if (r[1].equals("\"\"")) 
          r[1] = "";
        envvar.add(r[1]);
      }
    }
    String command = System.getenv("OJCOM");
    if (command != null) {
      // If OJCOM contains a space, it splits into its first word and the text between its first
      // and last double quote, e.g. -command "ls -l" gives "-command" and "ls -l".
      if (command.indexOf(" ") > 0) {
        envvar.add(command.substring(0, command.indexOf(" ")));
        envvar.add(command.substring((command.indexOf("\"") + 1), command.lastIndexOf("\"")));
      } else { 
        envvar.add(command);
      }
    }
    String[] allargs = new String[envvar.size() + args.length];
    System.arraycopy(envvar.toArray(), 0, allargs, 0, envvar.size());
    System.arraycopy(args, 0, allargs, envvar.size(), args.length);
    try {
       (new ShellClient()).invoke(allargs);  
    } catch (ToolException te) {
       // The chained exception's message is appended to the message, which is printed before the
       // process exits with status 1.
       String em = te.getMessage();
       if (te.getChain() != (Exception)null) {
          em = em + te.getChain().getMessage();
       }
       System.out.println(em);
       System.exit(1);
    }
    System.exit(0);
  } 

  /**
   * The current connection is replaced only when a new one is created; the jdwp setting is then
   * carried onto the new connection and the old one is closed afterwards.
   */
  public void connect(JdbcOptions jdo) throws ToolException {
    // A connection that is already closed is dropped here, so it is not closed a second time
    // below.
    if (connection != null && connection.isClosed()) {
      connection = null;
    }
    JDBCShellConnection newConn = null;
    if (jdo.getString("-user") == null) {
      System.out.println("-user required");
    } else {
      newConn = new JDBCShellConnection(jdo);
    } 
    if (newConn == null) {
      System.out.println("failed to connect using " + jdo);
    } else {
      String conmsg = jdo.getString("-user");
      // Only the text before a slash is shown, so "-user u/p" prints "connected to u".
      int slash = conmsg.indexOf("/");
      if (slash > 0) 
        conmsg = conmsg.substring(0, slash);
      System.out.println("connected to " + conmsg);
      // The old connection is kept until the new one is installed, so a failure while closing it
      // only prints a message.
      JDBCShellConnection oldConn = connection;
      connection = newConn;
      jdwpPort = connection.jdwpConnect(jdwpPort, jdwpHost);
      if (oldConn != null) {
	  try {
	      oldConn.close();
	  } catch (ToolException e) {
	      System.out.println("Error occurred closing old connection:\n" + e);
	  }
      }
    }
  }

    /** Public entry point for all clients of the shell.  The
        arguments are parsed and stored in members, then the
        command is run.
        
        Thus the order of processing is: 
        
        1. Argument parsing and storage 
        2. If a script is given, execute it in batchfile mode 
        3. else if a command is given, execute it in batch mode 
        4. else execute in command line mode */
    
    public void invoke(String argv[]) throws ToolException
    {
        try
        {
            // Standard arguments are stripped first; parseArgs also opens the connection, so
            // invoke() runs with the connection already open.
            parseArgs(parseStdArgs(argv, true));
            invoke(); 
        }
        catch (ToolException te)
        {
            throw te;   // main reports it and exits with 1
        }
        catch (NamingException ne)
        {
            // Naming errors are only printed, so main still exits with status 0.
            System.out.println(ne.getMessage());
        }
    }

    /**
     * A script file takes precedence over a command string, which takes precedence over
     * interactive input; both batch modes receive commandArgs.
     */
    public void invoke()
	throws ToolException {
        try { 
	    if (script != null) {
		batch(script, commandArgs);
	    } else if (command != null) {
		// The -command text is read as a one-line script.
		invokeBatch(new BufferedReader(new StringReader(command)), commandArgs);
	    } else {
		invoke(new BufferedReader(new InputStreamReader(System.in), 1));
	    }
	} finally {
	    // The connection is closed on every way out of this method, and close errors are ignored.
	    try { if (connection != null) connection.close();} catch (Exception e) {/* swallow. do not complain on exit.*/}
	}
    }
    
    /**
     * Interactive loop that prompts, reads one command and runs it. It stops on "exit" or on an
     * IOException from reading. A ToolException from one command is printed to stderr and the loop
     * goes on; any other exception ends the loop as a ToolException.
     */
    public void invoke(BufferedReader in)
        throws ToolException
    {
	CommandLineParser input = new CommandLineParser(in, System.out);
	if (!batch)
	    System.out.println(msg("WELCOME_MESSAGE"));
	try {
	    while (true) {
		if (!batch) System.out.print("$ ");
		try {
		    // fileRedirected supplies the output file name, or null, for the overload that
		    // redirects System.out.
		    if (invoke_command(input.tokens(), input.fileRedirected()))
			break;
		} catch (IOException e) {
		    break;
		} catch (ToolException e) {
		    System.err.println(e.getMessage());
		}
	    }
	} catch (Exception e) {
	    throw new ToolException(e.toString());
	}
    }

    /**
     * Returns true only for "exit", which tells the calling loop to stop reading.
     */
    protected boolean invoke_command(String argv[])
        throws ToolException
    {
        if (argv.length == 0)
            return false;
	//
	// '@ foo bar' - batchfile foo bar
	// '@foo bar'  - batchfile foo bar
	//
	if (argv[0].equals("@")) {
	    // "@ foo bar" becomes "@foo bar", so both spellings reach the @-prefix branch below.
	    String theArgs[] = new String[argv.length-1];
	    System.arraycopy(argv, 1, theArgs, 0, theArgs.length);
	    argv = theArgs;
	    if (argv.length <= 0) return false;
	    argv[0] = "@" + argv[0];
	}
	if (argv[0].charAt(0) == '@') {
	    // The whole argv, including "@foo" at index 0, becomes the script's arguments.
	    batch(argv[0].substring(1), argv);
	    return false;
	}
	if (echo) {
	    for (int i=0; i< argv.length; i++) {System.out.print(argv[i]+" "); }
	    System.out.println();
	}
        if (argv[0].equals("exit"))
            return true;
	if (argv[0].equalsIgnoreCase("runjava")) {
	    // Exactly one argument is applied; more than one is passed as "??" so it is rejected. The
	    // status line is printed for a bare query or after a usage message, and a valid setting
	    // prints nothing.
	    if (argv.length < 2
		|| ! processRunjavaArg(((argv.length == 2) ? argv[1] : "??"), false)) {
		System.out.println("runjava mode "
				   + ((argv.length > 1) ? "set to " : "is ")
				   + (runjava_on
				      ? (runjava_use_server_filesystem
					 ? "server_file_system"
					 : "on")
				      : "off"));
	    }
	    return false;
	}
	if (argv[0].equalsIgnoreCase("jdwp")) {
	    // processJdwpArgs returns true on a bad argument or after printing help, and in both cases
	    // the current status is printed as well.
	    if (argv.length < 2
		|| ! processJdwpArgs(argv, false)) {
		System.out.println("jdwp mode "
				   + ((argv.length > 1) ? "set to " : "is ")
				   + ((jdwpPort == -1)
				      ? "off"
				      : ("listen on port " + jdwpPort
					 + " on " + jdwpHost)));
	    }
	    return false;
	}
	// With arguments, they are parsed as JDBC options for a new connection; with none, the
	// existing connection reconnects.
	if (argv[0].equals("connect")) {
	    JdbcOptions jops = null;
	    if (argv.length > 1) {
		String theArgs[] = new String[argv.length - 1];
		System.arraycopy(argv, 1, theArgs, 0, theArgs.length);
		jops = new JdbcOptions();
		jops.parseArgs(theArgs);
		connect(jops);
	    } else if (connection != null) {
		connection.reconnect();
	    } else {
		System.out.println("connect command requires arguments");
	    }
	    return false;
	}

	// One reconnect is tried before forwarding; if the connection is still closed it is dropped,
	// which leads to the NOT_CONNECTED check.
	if (connection != null && connection.isClosed()) {
            connection.reconnect();
	    if (connection.isClosed()) 
		connection = null;
	}

	if (connection == null) {
	    fail0("NOT_CONNECTED");
	}
	// The schema is set once on the first forwarded command and then cleared.
	if (oschema != null) {
	    String [] tmp = new String[3]; 
	    tmp[0] = "java"; 
	    tmp[1] = "setschema"; 
	    tmp[2] = oschema; 
	    connection.invoke_command(tmp, false);
	    oschema = null; 
	}
	// In runjava mode only "java" takes the runjava path; all other commands use invoke_command.
	return ((runjava_on && argv[0].equals("java"))
		? connection.invoke_runjava(argv,
					    runjava_use_server_filesystem)
		: connection.invoke_command(argv, true));
    }

    /**
     * Runs a command with System.out sent to outFile. The previous stream is restored in finally,
     * even when the command throws, and only then is the file flushed and closed.
     */
    protected boolean invoke_command(String argv[], String outFile)
	throws ToolException {

	if (outFile == null) {
	    return invoke_command(argv);
	} else {
	    try {
		PrintStream out = new PrintStream
		    (new FileOutputStream(outFile));
		PrintStream oldOut = System.out;
		try {
		    System.setOut(out);
		    return invoke_command(argv);
		} finally {
		    // if you change this, make sure you get a test in
		    System.setOut(oldOut);
		    out.flush();
		    out.close();
		}
	    } catch (IOException io) {
		// Failures to open the file, or a refused setOut, are wrapped with the original exception
		// as the cause.
		throw new ToolException(io.toString(), io);
	    } catch (SecurityException se) {
		throw new ToolException(se.toString(), se);
	    }
	}
    }

    /**
     * Runs the named file as a script, passing argv on as its arguments.
     */
    protected void batch(String filename, String argv[])
        throws ToolException
    {
        FileInputStream file = null;
        try {
	    file = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
	    fail1("NOT_FOUND", new File(filename).getAbsolutePath());
        }
	BufferedReader inputStream = new BufferedReader
	    (new InputStreamReader(file), 1);
	invokeBatch(inputStream, argv);
    }

    /**
     * Script loop with no prompt; reading stops on "exit" or an IOException. Unlike the
     * interactive loop, any exception from a command, including a ToolException, ends the whole
     * batch and is rethrown as a ToolException with the original as cause.
     */
    public void invokeBatch(BufferedReader in, String[] argv)
        throws ToolException
    {
	// The parser gets no output stream here and receives the script arguments.
	CommandLineParser input= new CommandLineParser(in, null, argv);
	try {
	    String tokens[];
	    while (true) {
		try {
		    tokens = input.tokens();
		    if (invoke_command(tokens, input.fileRedirected()))
			break;
		} catch (IOException e) {
		    break;
		}
	    }
        } catch (Exception e) {
            // fail on batch
            ToolException te = new ToolException(e.getMessage(), e);
            throw te;
        }
    }

    /**
     * Returns true for an argument that is not accepted. From the command line, any value other
     * than off, on or server_file_system is rejected. Interactively, "-describe" or any word
     * starting with "-h" prints help and returns false, and any other value prints usage and
     * returns true.
     */
    private boolean processRunjavaArg(String runjava_arg, boolean forCmdline) {
	if (runjava_arg.equalsIgnoreCase("off")) {
	    runjava_on = false;
	    runjava_use_server_filesystem = false;
	} else if (runjava_arg.equalsIgnoreCase("on")) {
	    runjava_on = true;
	    runjava_use_server_filesystem = false;
	} else if (runjava_arg.equalsIgnoreCase("server_file_system")) {
	    runjava_on = true;
	    runjava_use_server_filesystem = true;
	} else {
	    if (forCmdline) {
		return true;
	    } else if (runjava_arg.equalsIgnoreCase("-describe")
		       || (runjava_arg.length() > 1
			   && runjava_arg.substring(0, 2).equalsIgnoreCase
                               ("-h"))) {
		// "-h" is not a synonym for "off", it asks for help on runjava
		System.out.println("runjava [off|on|server_file_system]");
		System.out.println("Query or set runjava mode, which controls how");
		System.out.println("the java command runs java classes.");
		System.out.println("No argument means query current setting.");
		System.out.println("runjava mode off : run database resident classes");
		System.out.println("runjava mode on : use DBMS_JAVA.RUNJAVA,");
		System.out.println("  interpreting -classpath using the current filesystem");
		System.out.println("runjava mode server_file_system : use DBMS_JAVA.RUNJAVA,");
		System.out.println("  interpreting -classpath using the filesystem of");
		System.out.println("  the machine running the Oracle server.");
 	    } else {
		System.out.println("Usage: runjava [off|on|server_file_system]");
		return true;
	    }
	}
	return false;
    }

    /**
     * The array holds the command word ("jdwp" or "-jdwp") at index 0, so it must have 2 or 3
     * elements. Returns true on an error or after printing help. A null array means the option was
     * absent: it returns false and leaves everything unchanged.
     */
    private boolean processJdwpArgs(String[] jdwp_args, boolean forCmdline) {
	if (jdwp_args == null) {
	    return false;
	} else if (jdwp_args.length > 3
		   || jdwp_args.length < 2) {
	    if (!forCmdline) {
		System.out.println("Usage: jdwp [port [host]]");
		return true;
	    } else {
		return true;
	    }
	} else {
	    String jdwp_arg = jdwp_args[1];
	    if (jdwp_arg.equalsIgnoreCase("off")) {
		if (jdwp_args.length == 2) {
		    jdwpPort = -1;
		} else {
		    if (!forCmdline) {
			System.out.println("Usage: jdwp [port [host]]");
		    }
		    return true;
		}
	    } else {
		if (!forCmdline
		    && (jdwp_arg.equalsIgnoreCase("-describe")
			|| (jdwp_arg.length() > 1
			    && jdwp_arg.substring(0, 2).equalsIgnoreCase("-h")))) {
		    // "-h" is not a synonym for "off", it asks for help on jdwp
		    System.out.println("jdwp [port [host]]");
		    System.out.println("Query or set jdwp mode, which controls how");
		    System.out.println("the java command listens for a debugger.");
		    System.out.println("No argument means query current setting.");
		    System.out.println("off means do not listen");
		    System.out.println("otherwise listen on port on host,");
		    System.out.println("where host defaults to localhost.");
		    return true;
		}
		// Non-numeric text leaves n at -1, so it is rejected in the same way as zero or a negative
		// number.
		int n = -1;
		try {
		    n = Integer.parseInt(jdwp_arg);
		} catch (NumberFormatException e) {
		    // not a positive number, n is still -1
		}
		if (n <= 0) {
		    if (!forCmdline) {
			System.out.println("Usage: jdwp [port [host]]");
		    }
		    // This message is printed even for command-line errors, where the usage line is left
		    // to the caller.
		    System.out.println("jdwp port number to listen on must be positive");
		    return true;
		} else {
		    jdwpPort = n;
		}
		// Example: "jdwp 4000 dbhost" sets port 4000 and host dbhost, while "jdwp 4000" keeps the
		// previous host.
		if (jdwp_args.length == 3) {
		    jdwpHost = jdwp_args[2];
		}
	    }
	}
	// An open connection takes the new setting at once; during parseArgs the connection is still
	// null, so connect applies it later.
	if (connection != null) {
	    // reconnect jdwp right away (let jdwpConnect check whether it
	    // should do anything)
	    jdwpPort = connection.jdwpConnect(jdwpPort, jdwpHost);
	}
	return false;
    }
    
    protected void parseArgs(String argv[]) 
	throws ToolException {

	Vector shellArgs = new Vector();
        jops = new JdbcOptions();
        scops = new ShellClientOptions();
	String [] leftover = null;
        leftover = jops.parseArgs(argv);
        leftover = scops.parseArgs(leftover);

        String user = jops.getString("-user");
        // A user is required, and a value starting with "-" means the next option was taken as the
        // user.
        if (user == null || user.startsWith("-"))
            error(usage());
	String outfile = scops.getString("-fileout");
	// -fileout sends both stdout and stderr to the file for the whole session.
	if (outfile != null) { 
	    try {
		PrintStream out = new PrintStream
		    (new FileOutputStream(outfile));
		    System.setOut(out);
	            System.setErr(out);
	    } catch (IOException io) { 
		System.out.println("can not set "+outfile + "to System.out"); 
	    } 
	}
	oschema = scops.getString("-oschema"); 
	if ( scops.getBoolean("-echo")) 
		echo = true; 
	if (scops.getBoolean("-batch")) {
	    batch = true;
        }
	if (scops.getBoolean("-command")) {
	  command = scops.getString("-command");
          if (command.startsWith("-"))
             error(usage());
          // The command text goes to index 0, in front of any trailing arguments.
          shellArgs.insertElementAt(command, 0); 
        }
	String rjArg = scops.getString("-runjava");
	if (rjArg != null
	    && processRunjavaArg(rjArg, true)) {
	    error(usage());
	}
	if (processJdwpArgs((String[])scops.get("-jdwp"), true)) {
	    error(usage());
	}

	// At most one script is allowed. A word that comes before any script or -command is a usage
	// error, whether or not it starts with "-".
	for (int i = 0; i < leftover.length; i++) {
	   if (leftover[i].startsWith("@")) {
             if (script != null) 
                error(usage());
	     if (leftover[i].equals("@") ) { 
	       	i++; 
                if (i >= leftover.length || leftover[i].startsWith("-"))
                  error(usage());
	        script = leftover[i];
             } else {
	       	script = leftover[i].substring(1); 
             }
	     shellArgs.insertElementAt(script, 0);
           } else if (command == null
                      && script == null 
		      && leftover[i].startsWith("-")) {
              error(usage());
           } else if (command == null && script == null) {
              error(usage());
           } else {
              shellArgs.addElement(leftover[i]); 
           }
        }
	

        if (command != null && script != null)
           error(usage());
        
	commandArgs = new String[shellArgs.size()];
	shellArgs.copyInto(commandArgs);

	// The connection is opened last, after the jdwp options are parsed, so jdwpConnect gets the
	// requested port and host.
	connect(jops);

    }
}
