/*
 * Parses dropjava command-line options by handing Options four static, null-terminated tables:
 * flags with no value, options followed by a value, short abbreviations with their full names, and
 * negative forms with the option they negate and its default. The same argument list is then also
 * parsed by an embedded LoadJavaOptions. Static methods supply the fixed usage line and the
 * catalog-backed help text.
 */
package oracle.aurora.server.tools.loadjava;

import oracle.aurora.util.msg.Msg;

/**
 * Parses options.  The set of options is a <code>String[]</code>.
 *
 * @see ToolsException
 * @see DropJavaMain
 */
public class DropJavaOptions extends Options {
    public static Msg mkMsg = MkMsg.mkMsg;	// Message Catalog


    /**
     * Each instance has its own LoadJavaOptions, filled only when parseArgs runs.
     */
    LoadJavaOptions lj = new LoadJavaOptions();

    public DropJavaOptions(DropJavaOptions defaultOpt) {
	// defaultOpt may be null, as the no-argument constructor passes. The static tables are already
	// set when this runs, even though they are declared further down.
	super(oneList, twoList, substList, expandList, defaultOpt);
    }

    /**
     * With no defaults, only the values in expandList start out set, such as Boolean.FALSE for
     * -synonym.
     */
    public DropJavaOptions() { this(null); }

    /**
     * Options that take no argument.
     */

    private static final String[]
        oneList = {"-help", "-synonym", "-nousage", "-noserverside","-recursivejars", "-jarasresource",
					"-debug","-jdkready", "-nowarn", "-compat817", "-install", "-jarsasdbobject",
                                        "-list","-casesensitivepub",null};

    /**
     * Options where the next item on the command line is the option's value.
     */
    private static final String[]
	twoList = {"-localpathprefix", "-encoding", "-edition", "-schema", "-tableschema", "-optionfile", "-optiontable",
                        "-publish","-listfile", "-proxy", "-dirprefix", null};

    /*
     * The substList is a list (terminated by a null) of option abbreviations
     * followed by their full names
     */
    private static final String[] substList = {"-h", "-help",
					       "-s", "-synonym",
					       "-e", "-encoding",
					       "-l", "-list",
					       null};

    /*
     * The expandList is a list (terminated by a null) of prefix/negatives
     * pairs followed by the default
     */
    private static final Object[] expandList = {"-noschema", "-schema", null,
						"-nosynonym", "-synonym", Boolean.FALSE,
                                                "-nocasesensitivepub", "-casesensitivepub", Boolean.FALSE,
						"-norecursivejars", "-recursivejars", Boolean.FALSE,
						null,
					       };

    public void parseArgs(Options.Args args) {
	super.parseArgs(args);
	// This runs after super.parseArgs on the same Args object, so both sets of tables see the same
	// input in this order.
	lj.parseArgs(args);
    }
    
    static String usageMessage()
    {
	// Unlike helpMessage, this text is a plain literal and is not looked up in the message
	// catalog.
	String msg = "Usage: dropjava [-encoding encoding] [-help] [-oci8]" +
	    " [-schema schema] [-edition edition] [-synonym] [-thin]" +
	    " [-user user/password@database] [-verbose] [-install]" +
	    " classes..jars..resources..properties...";

	return msg;
    }
    
    static String helpMessage() {
	// The help text is passed to mkMsg.k under the key "dropjava.help", with the inline English as
	// the second argument.
	return mkMsg.k("dropjava.help",
		       "Drop classes, jars, resources or properties files for Oracle.\n" +
		       "Normally these are classes previously loaded with loadjava.\n" +
		       "Usage: dropjava [options] classes..jars..resources..properties...\n" +
		       "Options:\n" +
		       "  -encoding <encoding>     the encoding to be used to read .java files \n" +
		       "  -h, -help                print out this message.\n" +
		       "  -o, -oci8                use JDBC OCI8.  The database must be an entry\n" +
		       "                           from TNSNAMES.ORA file or a Net8 Name-Value list.\n" +
		       "  -schema <schema>         drops from <schema> rather than schema of user\n" +
		       "  -s, -synonym             drop the public synonym. \n" +
		       "  -t, -thin                use JDBC THIN.  The database must be of the form\n" +
		       "                           <host>:<port>:<sid> or a Net8 Name-Value list.\n" +
		       "  -user user/password@database   account and database where to load the\n" +
		       "                           classes and resources.\n" +
		       "  -v, -verbose             print some information as it loads the files.\n" +
		       "  -proxy host:port         Proxy for url support. Host is hostname or\n" +
		       "                           internet address. Port is the proxy\n" +
		       "                           port number.\n" +
		       "  -edition <edition name>  The application edition from which to drop objects\n" +
		       "  <any loadjava option>    will be ignored.\n"
		       );
    }
}
