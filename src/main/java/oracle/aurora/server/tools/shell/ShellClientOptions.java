/*
 * Declares the shell client's option names in two lists and maps the short forms -h, -c and -f to
 * their long names. parseArg handles -runjava and -jdwp itself because they take a varying number
 * of words.
 */
package oracle.aurora.server.tools.shell;

import oracle.aurora.util.tools.Options;

public class ShellClientOptions extends Options {
    
    private final static String oneList[] = {
	    "-help",
	    "-batch",
	    "-echo",
	    "-debug",
	    "-verbose",
	    null
		};
    
    private final static String twoList[] = {
	    "-command",
	    "-fileout",
	    "-oschema",
	    "-runjava",
	    "-jdwp",
	    null
	};
    private final static String substList[] = {
            "-h", "-help",
            "-c", "-command",
            "-f", "-fileout",
            null
        };
    
    private final static Object expandList[] = {
	    null
	};
    ShellClientOptions() {
	this(null);
    }

    ShellClientOptions(Options defaultOpt) {
	super(oneList, twoList,
              substList, expandList,
	      defaultOpt);
    }

    /**
     * Returns the number of words consumed from argv at xArg, or 0 for options it does not handle.
     */
    protected int parseArg(String argv[], int xArg) {
	String option = argv[xArg];
	int incr = 0;
	// "-runjava server_file_system" consumes two words; any other form consumes one word and means
	// "on".
	if (option.equals("-runjava")) {
	    if (((xArg + 1 < argv.length)
		 && argv[xArg + 1].equalsIgnoreCase("server_file_system"))) {
		incr = 2;
		set("-runjava", "server_file_system");
	    } else {
		// default is on
		incr = 1;
		set("-runjava", "on");
	    }
	} else if (option.equals("-jdwp")) {
	    // Takes up to two following words that do not start with "-", and stores "-jdwp" itself at
	    // index 0 as processJdwpArgs expects. For example, "-jdwp 4000 -batch" stores [-jdwp,
	    // 4000].
	    int lim = argv.length - xArg;
	    if (lim > 3) {
		lim = 3;
	    }
	    // count the following arguments up to the next option
	    for (incr = 1;
		 incr < lim
		     && argv[xArg + incr].charAt(0) != '-';
		 incr++) {
	    }
	    String jdwpArgs[] = new String[incr];
	    System.arraycopy(argv, xArg, jdwpArgs, 0, incr);
	    set("-jdwp", jdwpArgs);
	}
	return incr;
    }
    
}
