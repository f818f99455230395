/*
 * Supplies the English text for the shell and its tools as a ListResourceBundle: version, usage,
 * help and description strings plus shared error messages. The keys match what MessageTool builds:
 * a tool class's fully qualified name plus ".version", ".usage", ".help" or ".description", or a
 * bare message name such as "NOT_FOUND". The runjava and jdwp syntax constants are built once and
 * spliced into both their usage lines and the shell help text, so the two always agree.
 */
package oracle.aurora.server.tools.shell;

import java.util.ListResourceBundle;

/**
 * This class is the bundle that MessageTool.DEFAULT_MESSAGE_BUNDLE names, so any tool whose own
 * package has no "Message" bundle falls back to it. For example, a tool class
 * oracle.aurora.server.tools.shell.Java asking for help() looks up the key packageName +
 * "Java.help" in this table. Values are read through MessageTool.msg, which passes them to
 * MessageFormat.format. That means "{0}", "{1}" and "{2}" are replaced by the caller's arguments,
 * and braces or single quotes in a value are treated as pattern syntax rather than plain text.
 */
public class Message extends ListResourceBundle
{
  // -------------------------------------------------------------------------
  // some constants

  static final String runjavaName = "runjava";
  /**
   * The command-line switch form of the runjava name, "-runjava", which is embedded in
   * runjavaSwitchSyntax.
   */
  static final String runjavaSwitch = "-" + runjavaName;
  /**
   * The shell command word is the bare name "runjava", with no leading dash, unlike the switch
   * form above.
   */
  static final String runjavaCommand = runjavaName;
  /**
   * The single optional argument accepted by both the switch and the command. It selects
   * server-side interpretation of the classpath rather than the client file system.
   */
  static final String runjavaServerFileSystemOption = "server_file_system";
  /**
   * Evaluates to "-runjava [server_file_system]", the startup-switch syntax, in which the only
   * argument is the optional server file system word.
   */
  static final String runjavaSwitchSyntax = runjavaSwitch + " [" + runjavaServerFileSystemOption + "]";
  /**
   * Evaluates to "runjava [off|on|server_file_system]". The interactive command also accepts off
   * and on, and this string is inserted into SHELL_COMMAND_HELP.
   */
  static final String runjavaCommandSyntax = runjavaCommand + " [off|on|" + runjavaServerFileSystemOption + "]";
  /**
   * Prefixes the command syntax, giving "Usage: runjava [off|on|server_file_system]".
   */
  static final String runjavaCommandUsage = "Usage: " + Message.runjavaCommandSyntax;
  /**
   * The name of the database procedure that the Java and ShellClient help texts say is used when
   * runjava mode is on.
   */
  static final String runjavaDbmsJavaCommand = "DBMS_JAVA.RUNJAVA";

  /**
   * Syntax of the jdwp shell command: an optional port, and an optional host that may only follow
   * a port. This string is inserted into SHELL_COMMAND_HELP.
   */
  static final String jdwpCommandSyntax = "jdwp [port [host]]";
  /**
   * Evaluates to "Usage: jdwp [port [host]]".
   */
  static final String jdwpCommandUsage = "Usage: " + Message.jdwpCommandSyntax;

  // package prefix of the tool message keys
  static final String packageName = "oracle.aurora.server.tools.shell.";

  // -------------------------------------------------------------------------
  static final Object[][] contents =
  {
    // ---------------- ShellClient ----------------
    // one line version string.
    { packageName + "ShellClient.version", "1.0" },

    // a generic one line usage statement.
    { packageName + "ShellClient.usage",
      "Usage: ojvmjava -user username[/password@database] [options]"
    },

    // the full usage statement, usually broken over separate lines
    { packageName + "ShellClient.help",
	     "ojvmjava [options]\n" +
             "Options:\n" +
             "    -debug                          print debug information\n" +
             "    -d, -database [conn string]     provide a connection string\n" +
             "    -fileout <filename>             redirect output to filename\n" +
             "    @<script> [args...]             execute the commands from the script file\n" +
             "    -c,-command command [args...]   execute one command and exit\n" +
             "    -batch                          execute silently\n" +
             "    -u,-user username               username\n" +
             "    -p,-password password           password\n" +
             "    -o, -oci, -oci8                 use the JDBC OCI8 driver\n" +
             "    -t, -thin                       use JDBC THIN.  The database must be\n" +
             "                                    of the form <host>:<port>:<sid> or a\n" +
             "                                    Net8 Name-Value list.\n" +
             "    -oschema                        use this schema for class lookup\n" +
             "    -runjava [server_file_system]  Use DBMS_JAVA.RUNJAVA  when\n" +
             "                                    executing java commands.  With no\n" +
             "                                    argument interpret classpath\n" +
             "                                    as referring to the client file system.\n" +
             "                                    With argument \"server_file_system\"\n" +
             "                                    interpret classpath as referring\n" +
             "                                    to the Oracle server file system.\n" +
             "    -jdwp port [host]               Have the connection listen for a\n" +
             "                                    debugger connection on the\n" +
             "                                    indicated port and host.  Host\n" +
             "                                    defaults to \"localhost\".\n" +
             "    -verbose                        Print some information about\n" +
             "                                    connection and execution.\n" +
             "    -v, -version                    Print the version number.\n"
    },

    // a one line description of what the program does
    { packageName + "ShellClient.description",
      "A utility for executing  the \"main\" static method on a java class in Aurora\n"
    },

    // ---------------- generic shell messages ----------------

    { "WELCOME_MESSAGE", "--OJVMJAVA--\n" +
	"--type \"help\" at the command line for help message" },

    { "SHELL_COMMAND_HELP",
      "Commands are of the format <command> [arg1, arg2...]\n" +
      "Intrinsic Commands:\n" +
      "    exit                      exit the shell\n" +
      "    help                      prints this message\n" +
      "    help  cmd                 prints help message for command\n" +
      "    version                   print version information\n" +
      "    version cmd               print version information of command\n" +
      "    whoami                    prints out the login user of the session\n" +
      "    echo [args...]            prints arguments \n" +
      "    connect args...           connect with settings indicated by the\n" +
      "                              arguments, replacing any existing connection\n" +
      "                              With no arguments, reconnect using existing parameters\n" +
      "    " + runjavaCommandSyntax + " modify or query runjava mode\n" +
      "    " + jdwpCommandSyntax + " modify or query debugger connection\n" +
      "    java [args...]            execute the \"main\" method on a java class\n" +
      "    @< file> [args...]         execute the commands in a script file\n"
    },
    // ---------------- Java ----------------
    // one line version string.
    { packageName + "Java.version",
      "1.0" },

    // a generic one line usage statement.
    { packageName + "Java.usage",
      "Usage: java [-schema schema] class [arg1 arg2 ...]" },

    // the full usage statement, usually broken over separate lines
    { packageName + "Java.help",
      "Run the \"main\" static method on a java class.\n" +
      "Use DBMS_JAVA.RUNJAVA if runjava mode is on, otherwise find the class\n" +
      "                             in the current or indicated schema.\n" +
      "Options (only when runjava mode is off):\n" +
      "    -schema schema           supply the schema in which the class is resolved\n" +
      "    -h, -help                print out this message\n" +
      "    -v, -version             print out version information\n" +
      "    -d, -describe            print out description\n"
    },

    // a description of what the program does
    { packageName + "Java.description",
      "Execute the main(String[] args) static method of a java class in the session.\n" +
      "This command functions just like the \"java\" program of the jdk, executing\n" +
      "the static method main of a named class in the session.  The optional arguments\n" +
      "are passed as strings to the main method."
    },

    // ---------------- Common error messages ----------------

    { "CANNOT_CD", "Cannot change working directory: {0}" },

    { "NOT_A_DIRECTORY", "{0} is not a directory" },

    { "CANNOT_CREATE_OBJECT", "Cannot create object: {0}" },

    { "CANNOT_INSTANTIATE_TOOL", "Unable to create instance of tool: {0} due to {1}" },

    { "NO_PERMISSION_TO_CREATE_OBJECT", "You do not have permission to create the object {0}" },

    { "CANNOT_CREATE_DIRECTORY", "Cannot create directory: {0}" },

    { "CANNOT_REMOVE_CURRENT_DIRECTORY", "cannot remove the current directory" },

    { "CANNOT_REMOVE", "cannot remove {0} : {1}" },

    { "CANNOT_CHOWN", "cannot chown {0} : {1}" },

    { "CANNOT_LIST", "cannot list {0} : {1}" },

    { "CANNOT_CHMOD", "cannot chmod {0} : {1}" },

    { "MUST_USE_RECURSE", "use \"-r\" to remove directory \"{0}\"" },

    { "CANNOT_MOVE", "Cannot move {0} to {1} : {2}" },

    { "MOVE_ERROR", "mv: {0} is a directory" },

    { "CANNOT_LINK", "Cannot link {0} to {1} : {2}" },

    { "DR_MEMORY","Direct readout. Dr. Memory" },

    { "EXECUTIONER_ERROR", "error in invocation {0} : {1}" },

    { "EXECUTIONER_NOT_FOUND", "remote java execution server not found : {0}" },

    { "CANNOT_CONNECT", "Cannot connect to service: {0}" },

    { "NOT_CONNECTED", "Not connected to any service!" },

    { "INVALID_NAME", "Cannot resolve name: {0}" },

    { "INVALID_DIRECTORY", "{0} is not a directory" },

    { "NAMING_EXCEPTION", "{0} : {1}" },

    { "NOT_AN_EXECUTABLE_OBJECT", "object is not executable: {0}" },

    { "NOT_FOUND", "not found: {0}" },

    { "MISSING_GRANT_SCHEMAS", "Missing the schemas to grant to" },

    { "MISSING_SCHEMA", "Missing the schema" },

    { "NO_PERMISSION", "No Permission : {0}" },

    { "LOADJAVA_NOT_FOUND", "Cannot locate the LoadJava server: {0}" },

    { "INVALID_USERNAME_PASSWORD", "Cannot login to session.  Invalid username/password." },

    { "CLASS_NOT_FOUND", "Cannot find class: {0}" },

    { "CANNOT_CREATE_CONTEXT", "Cannot create context {1} in {0}: {2}" },

    { "CANNOT_REMOVE_ENTRY", "Cannot remove property {2} from group {1} in {0}" },

    { "CANNOT_ADD_ENTRY", "Cannot add property {2} to group {1} in {0}" },

    { "COMMAND_NOT_FOUND", "Command {0} not found on path {1}" },

    { "INVALID_OBJECT", "The object {0} is null, which is an invalid state" },

    { "NO_SUCH_USER", "No such database user: {0}. User names are case sensitive." },

    { "GRANTEE_EXIST_NOT", "grantee \"{0}\" does not exist or has not been granted the permissions. User names and roles are case sensitive." },

    { "CONFLICTING_SCHEMA", "Cannot supply both -schema flag and <schema>:<classname form" },

    { "SCHEMA_NOT_EXIST", "The supplied schema {0} does not exist.  The schema name is case sensitive." },

    { "MISSING_RESOLVER", "Resolver value is missing" },

    { "INVALID_RESOLVER", "Invalid resolver specified" },

    { "MISSING_HOST", "host is missing" },

    { "MISSING_PORT", "port # is missing" },

    { "MISSING_LISTENER", "Listener address is missing" },

    { "INVALID_ARGUMENTS", "Invalid arguments passed" },

    { "MISSING_CLASS_NAME", "The class name is missing" },

    { "MISSING_FACTORY_NAME", "The factory class name is missing" },

    { "MISSING_FACTORY_URL", "The factory class location URL is missing" },

    { "MISSING_REFERENCE_TYPE", "The reference type name is missing" },

    { "MISSING_REFERENCE_CONTENT", "The reference content is missing" },

    { "INVALID_BINARY_REFADDR", "The binary reference content format is " +
      "invalid.  Valid format is : 0xAFDEF8FF... (Hex data bytes prefixed " +
      "by \"0x\""},

    { "MUST_BE_HEX_BYTES", "The binary reference content format must contain" +
      " hex bytes.  Hex bytes are two digits in length" },

      { packageName + "BindDataSource.description",
         "Bind a datasource in the Namespace" },

      { packageName + "BindDataSource.version",
        "1.0" },

      { packageName + "BindDataSource.usage",
         "Usage: bindds <datasource_name> [options] " },

      { packageName + "BindDataSource.help",
	 "Bind a datasource in the Namespace\n" +
	 "Usage: bindds <datasource_name> [options]\n" +
	 "Options:\n" +
	 "    -h, -help                print out this message\n" +
	 "    -v, -version             print out version information\n" +
	 "    -d, -describe            print out description\n" +
	 "    -rebind                  Force binding if name already bound\n" +
	 "    -g, -grant <schema1,schema2...>   add read/execute schmeas to the new object\n" +
	 "    -rg, -recursiveGrant <schema1,schema2...>   add read/execute schmeas to the new object and directory\n" +
	 "    -dstype <pool/xa>    bind either OracleDataSource or OraclePooled or OracleXA DataSource (default: OracleDataSource)\n" +
	 "    -url <jdbc_url>          e.g. \"jdbc:oracle:thin:\"\n" +
	 "    -host <host_name>        fully qualified host_name of the datasource\n" +
	 "    -port <port_number>      port on which this datasource will listen\n" +
	 "    -sid <database_name>     the database name\n" +
	 "    -driver <JDBC_driver>    e.g. kprb or oci8 or thin\n" +
	 "    -u, -user <user>         connect to the datasource as this user\n"
	   },

     { "MISSING_DRIVER", "driver type is not supplied" },

     { "MISSING_DSTYPE", "Datasource type is missing" },

     { "MISSING_GRANT_SCHEMAS", "Missing the schemas to grant to" },

     { "MISSING_HOST", "host Name is not supplied" },

     { "MISSING_PASSWORD", "password is not supplied" },

     { "MISSING_PORT", "port # is not supplied" },

     { "MISSING_SID", "SID Name is not supplied" },

     { "MISSING_URL", "url is not supplied" },

     { "MISSING_USERNAME", "Username is not supplied" },

      { packageName + "Ls.version",
        "1.0" },

      { packageName + "Ls.usage",
        "Usage: ls [options] [dir]" },

      { packageName + "Ls.help",
	 "List a directory in the session namespace\n" +
	 "Usage: ls [dir]\n" +
	 "Options:\n" +
	 "    -l                     print out detailed information\n" +
	 "    -R                     recursively list subdirectories encountered\n" +
	 "    -dir                   If an argument is a directory, list only its name (not the contents), often used with -l to get the status of a directory (see -ld)\n" +
	 "    -ld                    print detailed information of name\n" +
	 "    -lR                    list recursively the detailed information of the subdirectories encountered\n" +
	 "    -h, -help              print out this message\n" +
	 "    -v, -version           print out version information\n" +
	 "    -d, -describe          print out description\n"

	 },

      { packageName + "Ls.description",
	 "List a directory in the name space of the session\n" },


      { packageName + "Mv.version",
	  "1.0" },

      { packageName + "Mv.usage",
	  "Usage: mv from to" },

      { packageName + "Mv.help",
	 "Move an object from one location to another in the name space of the session\n"},

      { packageName + "Mv.description",
	 "Move an object from one location to another in the name space of the session\n" },

      { packageName + "Mkdir.version",
	  "1.0" },

      { packageName + "Mkdir.usage",
	  "Usage: mkdir [options] [dir]" },

      { packageName + "Mkdir.help",
	 "Make a directory in the session namespace\n" +
	 "Usage: mkdir [dir]\n" +
	 "       Creates 'dir' if it's parent-directory exists\n" +
	 "Options:\n" +
	 "    -h, -help                print out this message\n" +
	 "    -path, -p                Make all the subdirectories\n"},

      { packageName + "Mkdir.description",
	 "Make a directory in the name space of the session\n" },


      { packageName + "BindReference.version",
         "1.0" },

      { packageName + "BindReference.usage",
         "Usage: bind <name> [-context] [-rebind] -c <classname>" +
         " [-f <factory>] [-l <URL>] [<-binary | -string> <type name> " +
         "<content>)*"},

      { packageName + "BindReference.help",
        "Bind a reference in the session namespace\nUsage: bind " +
        "[-context] [-rebind] name -c <classname> -f <factory> " +
        "[-l <URL>] (<-binary | -string> " +
        "<type name> <content>)*\nOptions:\n" +
        "    <name>                   The name of the reference to bind\n" +
        "    -context                 Bind this reference as a reference to a javax.naming.Context\n" +
        "                             which can participate in namespace federation\n" +
        "    -rebind                  Force binding if name already bound\n" +
        "    -c, -class <classname>   The fully qualified classname of the reference\n" +
        "    -f, -factory <factory>   The fully qualified classname of the factory\n" +
        "    -l, -location <URL>      The URL of the factory location\n" +
        "    -binary <type name> <content>\n" +
        "                             A binary reference address data element\n" +
        "    -string <type name> <content>\n" +
        "                             A string reference address data element\n" +
        "    -h, -help                print out this message\n" +
        "    -v, -version             print out version information\n" +
        "    -d, -describe            print out description\n" },

      { packageName + "BindReference.description",
        "Bind a reference in the name space of the session\n" },


      { packageName + "Rm.version",
         "1.0" },

      { packageName + "Rm.usage",
         "Usage: rm [-r] name  [options]" },

      { packageName + "Rm.help",
      "Remove a named directory or published object\n" +
      "Usage: rm [-r] name\n" +
      "Options:\n" +
      "    -r, -recurse             recursively delete the named directory\n" +
      "    -h, -help                print out this message\n" +
      "    -v, -version             print out version information\n" +
      "    -d, -describe            print out description\n" },

      { packageName + "Rm.description",
         "Remove a named directory or published object" },

      { packageName + "Ln.version",
         "1.0" },

      { packageName + "Ln.usage",
         "Usage: ln [-symbolic] from [to]" },

      { packageName + "Ln.help",
	 "Link from one location in the namespace to another\n" +  
	 "Usage: ln from [to]\n" +  
	 "Arguments:\n" +
	 "    -symbolic, -s   create a symbolic (soft) link\n" +  
	 "    from            link name\n" +  
	 "    to              The optional link name destination.  If omitted,\n" + 
	 "                    the link is named in the working directory, using the\n"+
         "                    the last name of the from name." },
	 

      { packageName + "Ln.description",
        "Link a name to another location in the namespace" },

      { packageName + "Chmod.version",
         "1.0" },

      { packageName + "Chmod.usage",
         "Usage: chmod [-R] <+/-rwx> schema,schema,... ObjectName" },

      { packageName + "Chmod.help",
        "Change read, write or execute rights on an object\n" + 
	 "Usage: chmod [-R] <+/-rwx> schema,schema,... ObjectName\n" +
	 "Options:\n" +
	 "    -R                       recursively apply the chmod to all subdirectories and bound objects\n" +
	 "    +/-rwx schema,schema,... add or subtract schemas from read, write or execute rights\n" +
	 "    -h, -help                print out this message\n" +
	 "    -v, -version             print out version information\n" +
	 "    -d, -describe            print out description\n" },

      { packageName + "Chmod.description",
         "Change an object's permissions" },

      { packageName + "Chown.version",
         "1.0" },

      { packageName + "Chown.usage",
         "Usage: chown [options] schema name" },

      { packageName + "Chown.help",
         "Change an object's owner\n" +
	 "Usage: chown [options] schema name\n" +
	 "Options:\n" +
	 "    -R                       recursively apply the chown to all subdirectories and bound objects\n" +
	 "    -h, -help                print out this message\n" +
	 "    -v, -version             print out version information\n" +
	 "    -d, -describe            print out description\n" },

      { packageName + "Chown.description",
        "Change an object's owner" },

      { packageName + "BindURL.description", 
         "Bind an url in the Namespace" },

      { packageName + "BindURL.version",
         "1.0" },

      { packageName + "BindURL.usage",
         "Usage: bindurl <jndi_name> <url_string> [options] " },

      { packageName + "BindURL.help",
        "Bind an url in the Namespace\n"+
        "Usage: bindurl <jndi_name> <url_string> [options]\n" +
         "Options:\n" +
         "    -h, -help                print out this message\n" +
         "    -v, -version             print out version information\n" +
         "    -d, -describe            print out description\n" +
         "    -rebind                  Force binding if name already bound\n" +
	 "    -g, -grant <schema1,schema2...>   add read/execute schmeas to the new object\n" +
	 "    -rg, -recursiveGrant <schema1,schema2...>   add read/execute schmeas to the new object and directory\n" +
	 "\n eg: bindurl /test/test_my_url http://www.oracle.com"    },
  };

  // -------------------------------------------------------------------------
  /**
   * Override this to return your own contents list in subclasses.
   */

  @Override
  public Object[][] getContents()
  {
    // Returns the shared static array itself rather than a copy. ListResourceBundle reads these
    // key/value pairs when it builds its lookup map for the first key request. After that, lookups
    // are served from the map and no longer from this array.
    return contents;
  }
}
