package oracle.aurora.server.tools.loadjava;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Command line main for DropJava.  The DJUSER and DJPASS environment
 *   variables are prepended to the command line arguments.
 *
 * @see DropJavaOptions
 * @see DropJava
 */
public class DropJavaMain
{
    private boolean    successFlag   = true;

    private Exception  exitException = null;

    /**
     * Main function for DropJava.
     * Gets user and password from the DJUSER and DJPASS env variables and
     *   prepends them to the command line arguments.
     * 
     * @param args arguments for command
     */

    public static void main(String[] args)
    {
        Vector envvar = new Vector();
        String user = System.getenv("DJUSER");
        if (user != null){
          // DJUSER is split on spaces; at most the first two tokens are placed ahead of the
          // command-line arguments.
          String [] tmp = user.split(" ");
          envvar.add(tmp[0]);
          if (tmp.length > 1)
            envvar.add(tmp[1]);
        }

        String passwd = System.getenv("DJPASS");
        if (passwd != null){
          String [] r = passwd.split(" ");
          envvar.add(r[0]);
          if (r.length > 1) { 
            // A literal pair of double quotes in DJPASS stands for an empty second token.
            if (r[1].equals("\"\"")) r[1]="";
              envvar.add(r[1]);
          }
        }

        String[] allargs = new String[envvar.size() + args.length];

        System.arraycopy(envvar.toArray(),0,allargs,0,envvar.size());
        System.arraycopy(args,0,allargs,envvar.size(),args.length);

        DropJavaMain djm = new DropJavaMain();
        djm.run(allargs);
        
/**
 * Exit with a nonzero status on failure.
 */
        if (!djm.successFlag) System.exit(1);
    }

    public static void serverMain(String argString)
    {
        DropJavaMain djm = new DropJavaMain();

        if (argString == null) throw new IllegalArgumentException("Null argument string");
        Vector argv = new Vector();

/**
 * Normally the options do not need to be processed.  Only the argument list
 * needs to be cut into a list.  Server-side runs always use -kprb.
 */
        argv.addElement("-kprb");

        StringTokenizer tokens = new StringTokenizer(argString);

        while (tokens.hasMoreTokens()) argv.addElement(tokens.nextToken());

        String[] args = new String[argv.size()];
        argv.copyInto(args);
        
        djm.run(args);
        if (!djm.successFlag)
        {
            boolean messageOnly = false;
            String msg;
           
            if (djm.exitException == null) msg = "Error during dropjava";
            else
            {
                String emsg = djm.exitException.getMessage();
        
                // This assumes the exception has a non-null message. Help and usage results are
                // raised as ToolsMessage rather than ToolsError.
                if (emsg.equals("help"))
                {
                    msg = " dropjava help message";
                    messageOnly = true;
                }
                else if (emsg.equals("usage"))
                {
                    msg = "dropjava usage message";
                    messageOnly = true;
                }
                else if (emsg.equals("usage error"))
                {
                    msg = " dropjava usage error";
                }
                else
                {
                    msg = "\nError during dropjava: " + emsg;
                }
            }
            msg = msg + ".\nCheck trace file for details";
            throw messageOnly ? new ToolsMessage(msg) : new ToolsError(msg);
        }
    }

    /**
     * Run DropJava, parsing a String[] as arguments.
     * Prints throwable strings at top level.  Prints chains if
     * debug is passed.
     *
     * @param argv arguments for command
     */

    void run(String[] argv)
    {
        DropJava dj = new DropJava();
        try
        {
            dj.command(argv);
        }
        catch (ToolsException ex)
        {
            System.err.println("exiting  : " + ex.getMessage());

            // The chained cause is printed only when -debug is set.
            if (dj.getGenericOpts().getBoolean("-debug") && ex.getChain() != null)
                {
                    ex.getChain().printStackTrace(System.err);
                }

            exitException = ex;
            successFlag = false;
        }
        catch (ToolsError ex)
        {
            System.err.println("exiting  : " + ex.getMessage());
            successFlag = false;
            exitException = ex;
        }
    }
}
