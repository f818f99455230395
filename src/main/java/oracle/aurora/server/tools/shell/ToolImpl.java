/*
 * Base class for shell tools, giving them a shared environment, a working directory and standard
 * argument handling. A tool either gets fresh state from initialize, shares another tool's state
 * through initializeFrom, or is run through invoke(argv). invoke(argv) builds the state from
 * system properties and then calls invoke(env, wd, argv). That method wraps the properties, strips
 * the standard flags, passes the remaining arguments to the subclass's parseArgs, and finally
 * calls the subclass's invoke().
 */
package oracle.aurora.server.tools.shell;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NameParser;
import javax.naming.NamingException;

import oracle.aurora.jndi.ojds.OjdsBasedContext;
import oracle.aurora.jndi.ojds.OjdsInitialContext;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.util.tools.ToolException;

//
// A base class for implementing tools.
//

public abstract class ToolImpl extends MessageTool implements Tool {
    public final static NameParser PARSER = OjdsBasedContext.PARSER;

    /**
     * Null until initialize, initializeFrom or invoke(env, wd, argv) sets it.
     */
    public Properties environment = null;
    public WorkingDirectory wd = null;

    public void initialize() throws NamingException
    {
        environment = new Properties();
	wd = new WorkingDirectoryImpl(environment, new OjdsInitialContext(environment));
    }

    public ToolImpl initializeFrom(ToolImpl tool) 
    {
	// Shares the same working directory and environment objects with the other tool, so a cd made
	// through either one is seen by both.
	wd = tool.wd;
	environment = tool.environment;
	return this;
    }

    //
    // Invoke this tool.
    //
    // @exception NamingException  Tool failure.
    //

    abstract public void invoke() throws NamingException;

    //
    // Invoke this tool as a program.
    //
    // @param argv Command line arguments to the tool.
    //
    // @exception NamingException  Tool failure.
    //

    public void invoke (String[] argv) throws NamingException
    { 
        Properties env = System.getProperties();
        WorkingDirectory wd = new WorkingDirectoryImpl(env, new OjdsInitialContext(env));

        invoke (env, wd, argv);
    }

    public void invoke (Properties env, WorkingDirectory wd, String[] argv) throws NamingException
    { 
	// Wrapping env in ChainProperties keeps the tool's own settings layered over the caller's
	// properties.
	environment = new ChainProperties(env);
	this.wd = wd;
	// Standard flags are removed before parseArgs runs, so subclasses only see their own
	// arguments.
	parseArgs(parseStdArgs(argv));
	invoke();
    }

    //
    // Returns true if the index is past the last element.
    //

    protected boolean last (Object[] array, int index)
    {
	// With an array of length 3, index 3 gives true and index 2 gives false.
	return (array.length == index);
    }

    // 
    // Parse arguments.
    //

    abstract protected void parseArgs (String[] argv) throws NamingException;

    protected String[] parseCommaDelimited (String string)
    {
        StringTokenizer tokes;
        int numTokes;
        String[] parsed;

        // StringTokenizer skips empty fields, so "a,,b" gives the two entries "a" and "b", and an
        // empty string gives an empty array.
        tokes = new StringTokenizer(string, ",");
        numTokes = tokes.countTokens();
        parsed = new String[tokes.countTokens()];
        for (int i = 0; i < numTokes; i++)
            parsed[i] = tokes.nextToken();
    
        return parsed;
    }

    protected String[] parseStdArgs (String[] argv) throws NamingException
    {
	Vector argsLeft = new Vector();

	for (int i = 0; i < argv.length; i++) 
	  {
	      // A help, describe or version flag passes the matching text to error; every other
	      // argument is kept in its original order.
	      if (argv[i].equals("-help") || argv[i].equals("-h"))
		  error(help());

	      else if (argv[i].equals("-describe") || argv[i].equals("-d"))
		  error(description());

	      else if (argv[i].equals("-version") || argv[i].equals("-v"))
		  error(version());
	      else argsLeft.addElement(argv[i]);
	  }

	String[] result = new String[argsLeft.size()];
	argsLeft.copyInto(result);
	return result;
    }
    
    /**
     * When none is true, -describe and -d are not treated as flags and are passed on as ordinary
     * arguments.
     */
    protected String[] parseStdArgs (String[] argv, boolean none) throws NamingException
    {
	Vector argsLeft = new Vector();

	for (int i = 0; i < argv.length; i++) 
	  {
	      if (argv[i].equals("-help") || argv[i].equals("-h"))
		  error(help());

	      else if ((argv[i].equals("-describe") || argv[i].equals("-d")) && !none)
		  error(description());

	      else if (argv[i].equals("-version") || argv[i].equals("-v"))
		  error(version());
	      else argsLeft.addElement(argv[i]);
	  }
	
	String[] result = new String[argsLeft.size()];
	argsLeft.copyInto(result);
	return result;
    }

    protected Schema[] rightsToUsers(String[] rights) throws ToolException
    {
	Schema schemas[] = new Schema[rights.length];

	for(int i=0; i < schemas.length ; i++) {
	    Schema s = null;
	    // PUBLIC is matched in any letter case; any other name is looked up first as a user and
	    // then as a role, and NO_SUCH_USER is reported if neither is found.
	    if (rights[i].equalsIgnoreCase("PUBLIC")) s= Schema.publicSchema;
	    else s = Schema.lookup(rights[i]);
	    if (s == null) s = Schema.lookupRole(rights[i]);
	    if (s == null) fail1("NO_SUCH_USER", rights[i]);
	    schemas[i] = s;
	}
	return schemas;
    }
}
