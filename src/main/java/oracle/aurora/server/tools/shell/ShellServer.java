/*
 * Runs on the server side and executes one shell command per invoke_command call. The built-in
 * commands exit, help, version, echo, whoami, cd and pwd are handled inline using the working
 * directory wd and the current schema. Any other name is looked up in a table of tool classes
 * filled by initCommands; a new instance is created for each call and invoked with the shared
 * environment and wd. Errors inside a command are printed instead of thrown, and help and version
 * fall back to running the named tool with -help or -version.
 */
package oracle.aurora.server.tools.shell;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingException;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.util.tools.ToolException;
import oracle.aurora.vm.OracleRuntime;

import sun.reflect.misc.ReflectUtil;

/** Server side of the shell functionality. 
 */

public class ShellServer extends ToolImpl {
    /**
     * Maps a command name to the Tool class that get_tool instantiates.
     */
    private Hashtable tools = new Hashtable(10);

    public ShellServer() throws NamingException {
        super();
        initialize();
	// The system properties are read inside a privileged block, so the caller's own permissions do
	// not decide whether the read succeeds.
	environment = (Properties)AccessController.doPrivileged(
                                      new PrivilegedAction() {
                                          public Object run() {
                                              return new ChainProperties
                                                  (System.getProperties());
                                          }
                                      });
        initCommands();
    }
    
    /**
     * Invoke a shell command
     */
    
    public void invoke_command(String args[]) 
	throws ToolException
        {
            // An empty argument array ends the session.
            if (args.length==0)
                OracleRuntime.exitSession(0);

	    String command = args[0];
	    // cmdArgs is args without the command name, and it is what the tools receive.
	    String cmdArgs[] = new String[args.length - 1];
	    System.arraycopy(args,  1, cmdArgs,  0, args.length - 1);

	    try
            {
                if (command.equals("exit"))
                {
                    OracleRuntime.exitSession(0);
                    return;
                }
                else if (command.equals("help"))
                {
                    try {
                        commandHelp(cmdArgs);
                        return;
                    } catch (ToolException te) {
                        System.out.println(te.getMessage());
                        return;
                    }
                }
                else if (command.equals("version"))
                {
                    version(cmdArgs);
                    return;
                }
                else if (command.equals("echo"))
                {
                    // Prints args from index 1, each followed by a space.
                    for (int xArg= 1; xArg <args.length; xArg++)
                    {
                        System.out.print(args[xArg]);
                        System.out.print(' ');
                    }
                    System.out.println();
                    return;
                }
                else if (command.equals("whoami"))
                {
                    System.out.println
                        (Schema.currentSchema().toString());
                    return;
                }
                else if (command.equals("cd"))
                {
                    try {
                        // With no argument, cd goes to wd.home().
                        if (cmdArgs.length == 0)
                            wd.cd(wd.home());
                        else wd.cd(cmdArgs[0]);
                    } catch (ToolException te) {
                        System.out.println(te.getMessage());
                    }
                    return;
                }
                else if (command.equals("pwd"))
                {
                    // A single-element name is printed as it is; longer names get a trailing
                    // slash.
                    if (wd.wd_name().size() == 1)
                        System.out.println(wd.wd_name());
                    else System.out.println
                             (wd.wd_name() + "/");
                    return;
                }
                
                // Unknown names give null here and print "command not found".
                Tool tool = get_tool(command);
                if (tool != null)
                {
                    tool.invoke(environment, wd, cmdArgs); 
                    return;
                }
                else
                {
                    // no tool registered for this command
                    System.out.println(args[0] + ": command not found");
                    return;
                }
	    }
            catch (Exception e)
            {
                   // Any exception, including a ToolException from get_tool, is reduced to its
                   // message.
                   System.out.println(e.getMessage());
                   return;
            }
	}
    
    protected void initCommands()
        {
            tools.put("java", Java.class);
            tools.put("ln", Ln.class);
            tools.put("ls", Ls.class);
            tools.put("mkdir", Mkdir.class);
            tools.put("mv", Mv.class);
            tools.put("rm", Rm.class);
            tools.put("chmod", Chmod.class);
            tools.put("chown", Chown.class);
            tools.put("bind", BindReference.class);
            tools.put("bindurl", BindURL.class);
            tools.put("bindds", BindDataSource.class);
            
        }
    
    /**
     * Returns a new tool instance for each call, or null if the name is not registered. The
     * package access check runs before instantiation, and instantiation failures go to fail2.
     */
    protected Tool get_tool(String command)
	throws ToolException
        {
            try {
                Class toolClass = (Class)tools.get(command);
                if (toolClass == null)
                    return null;
                ReflectUtil.checkPackageAccess(toolClass); return (Tool)toolClass.newInstance();
	    } catch (InstantiationException e) {
		fail2("CANNOT_INSTANTIATE_TOOL", command, e.toString());
	    } catch (IllegalAccessException e) {
                fail2("CANNOT_INSTANTIATE_TOOL", command, e.toString());
	    }
            return null;
	}

    public void invoke() {}
    
    protected void parseArgs(String argv[]) throws ToolException {}
    
        /**
         * Any number of arguments other than one prints the general help. Client-side commands
         * such as connect, runjava and jdwp are described here too. Any other name is run as
         * "<name> -help" through invoke_command, so unknown names print "command not found".
         */
        public void commandHelp(String[] args)
        throws ToolException
    {
        String a[];
        if (args.length == 0 || args.length > 1)
        {
            System.out.println(msg("SHELL_COMMAND_HELP"));
            return;
        }
        if (args[0].equals("help")) {
            System.out.println("print help message"); return;
        }
        else if (args[0].equals("echo")) {
            System.out.println("echo [args...]  prints arguments"); return;
        }
        else if (args[0].equals("version")) {
            System.out.println("version  print version information"); return;
        }
        else if (args[0].equals("whoami")) {
            System.out.println("whoami  print schema associated with connection");
            return;
        }
        else if (args[0].equals("connect")) {
            System.out.println("connect args connect with settings indicated by the");
	    System.out.println("             arguments, replacing any existing connection");
	    System.out.println("             with no no arguments, reconnect using existing parameters");
            return;
        }
	else if (args[0].equals("runjava")) {
            System.out.println("runjava [off|on|server_file_system] modify or query runjava mode");
            return;
        }
	else if (args[0].equals("jdwp")) {
            System.out.println("jdwp [port [host]] modify or query debugger connection");
            return;
        }
        else if (args[0].equals("exit")) {
            System.out.println("halt execution and close connections, bye bye"); return;
        }
        else {
            a = new String[2];
            a[0] = args[0];
            a[1] = "-help";
            invoke_command(a);
            return;
        }
    }
    
    public String description()
        throws ToolException
    {
	return msg("WELCOME_MESSAGE");
    }

    /**
     * With only one argument the welcome message is printed; otherwise the tool named in args[1]
     * is run with -description.
     */
    protected void description(String args[])
        throws ToolException {
        if (args.length == 1) {
            System.out.println(description());
        }
        else {
            String a[] = new String[2];
            a[0] = args[1];
            a[1] = "-description";
            invoke_command(a);
        }
    }

    protected String getBundleName()
	{
	  return("oracle.aurora.server.tools.shell.Message");
	}
	
    public String version()
        throws ToolException
    {
        return msg("oracle.aurora.server.tools.shell.ShellClient.version");
    }
    
    /**
     * With no argument, or a built-in or client-side command name, the shell version is printed;
     * any other name is run as "<name> -version".
     */
    protected void version(String args[])
        throws ToolException
    {
        String a[];
        if (args.length == 0 || args[0].equals("help") ||
            args[0].equals("version") ||
            args[0].equals("echo") || args[0].equals("whoami")
            || args[0].equals("exit") || args[0].equals("cd") || args[0].equals("pwd")
	    || args[0].equals("connect")
	    || args[0].equals("runjava")
	    || args[0].equals("jdwp")) {
            System.out.println(version());
            return;
        }
        a = new String[2];
        a[0] = args[0];
        a[1] = "-version";
        invoke_command(a);
    }
    
}
