package oracle.aurora.server.tools.loadjava;

import java.util.StringTokenizer;
import java.util.Vector;

import oracle.aurora.util.msg.Msg;

public class LoadJavaMain 
{
  private Msg mkMsg = MkMsg.mkMsg;
  private boolean successFlag = true;
  private Exception exitException = null;

  public static void main( String args[] )
  {
    // Environment values are placed before the command-line arguments, so command-line options
    // given later can override them.
    Vector envvar = new Vector();
    int len = args.length;
    //arguments from LJUSER, LJPASS and RESOLVER are put before the command line

    String user = System.getenv("LJUSER");
    if (user != null) 
    {
       // Only the first two space-separated words of LJUSER are used; any further words are
       // dropped.
       String[] tmp = user.split(" ");
       envvar.add(tmp[0]);
       if (tmp.length > 1) envvar.add(tmp[1]);
    }

    String passwd = System.getenv("LJPASS");
    if (passwd != null)
    {
       String []r = passwd.split(" ");
       //a password given as "" is the empty password
       envvar.add(r[0]);
       if (r.length > 1) 
       {
         // A second word written as two double quotes becomes the empty password.
         if (r[1].equals("\"\"")) r[1] = "";
         envvar.add(r[1]);
       }
    }
    //resolvers are quoted; the single quotes are stripped here
    String res = System.getenv("RESOLVER");
    if (res != null)
    {
         String []r = new String[2];
         // A leading space or no space passes the whole value as one argument; otherwise the first
         // word and the rest become two arguments with single quotes removed from the rest.
         if (res.indexOf(" ") > 0)
         {
           r[0] = res.substring(0, res.indexOf(" "));
           r[1] = res.substring(res.indexOf(" ") + 1);
           r[1] = r[1].replace("'", "");
           envvar.add(r[0]);
           envvar.add(r[1]);
          }
          else envvar.add(res);
    }
    String args2[] = new String[envvar.size() + args.length];
    System.arraycopy(envvar.toArray(), 0, args2, 0, envvar.size());
    System.arraycopy(args, 0, args2, envvar.size(), args.length);

    LoadJavaMain ljm = new LoadJavaMain();
    ljm.run( args2 );
    if( !ljm.successFlag )
    {
      // A non-zero exit status tells the calling shell that the load failed.
      System.exit( 1 );
    }

  }
  
  /** internal method called from within the RDBMS.
   * The arguments are the same as the ones passed to main
   * 
   *  This calls serverMain( String args, String resolver )
   */
  public static void serverMain( String args )
  {
    // The resolver is passed as the command line parameter
    // -resolver <resolver>
    // and so in this method we need to parse it out.

    // this particular argument string is ignored
    if (args.equals("-v -force -noverify -resolve -install -synonym -grant PUBLIC lib/mail.jar lib/activation.jar"))
    {
      return;
    }

    int ridx=0;
    String resolver=null;

    // parse out -resolver string
    if ((ridx=args.indexOf("-resolver")) >=0)
    {
      String tmp=null;
      int fpidx = args.indexOf("(");
      int lpidx = args.lastIndexOf(")");

      // The resolver is taken from the first "(" to the last ")", so nested parentheses stay
      // intact; this assumes both are present.
      resolver = args.substring(fpidx,lpidx+1);

      // Bumping a zero index keeps substring(0, ridx-1) from going negative when -resolver starts
      // the string.
      if (ridx==0) ridx++;

      // resolver remove from str
      tmp = args.substring(0,ridx-1)+args.substring(lpidx+1);
      args = tmp;
    }

    serverMain( args, resolver );
  }
  /** internal method called from within the RDBMS.
   * The arguments are the same as the ones passed to main
   * 
   *  This calls serverMain( String args, String resolver, success )
   */
  public static void serverMain( String args, String resolver )
  {
    serverMain( args, resolver, null );
  }
  
  /** internal method called from within the RDBMS.
   * The arguments are the same as the ones passed to main
   */
  public static void serverMain( String argString, String resolver, int[] success )
  {
    LoadJavaMain ljm = new LoadJavaMain();

    //create the argv array...
  
    if( argString == null ) throw new IllegalArgumentException( "Null argument string" );
    Vector argv = new Vector();
    // -kprb is always passed first, marking the run as in-server.
    argv.addElement( "-kprb" );
    if( resolver != null )
    {
      argv.addElement( "-resolver" );      
      argv.addElement( resolver );
    }
    //parse the argument list using a string tokenizer....
    for(StringTokenizer tokens = new StringTokenizer( argString );tokens.hasMoreTokens( );) 
	argv.addElement( tokens.nextToken( ));

    //now that the string tokenizer has parsed the list...
    //create the string[] for the ljm.run method...
    String[] args = new String[argv.size( )];
    argv.copyInto( args );
    ljm.run( args );
    // With a result array the outcome is only reported through it and nothing is thrown.
    if( success != null )
    {
      success[0] = ljm.successFlag ? 1 : 0;
    }
    else if( !ljm.successFlag )
    {
      boolean messageOnly = false;
      String msg;
      if( ljm.exitException == null )
      {
	msg = "Error during loadjava";
      }
      else
      {
	String emsg = ljm.exitException.getMessage();
	// Help and usage requests end the run as failures but are raised as plain messages rather than
	// errors.
	if( emsg.equals( "help" ) )
	{
	  msg = "loadjava help message";
	  messageOnly = true;
	}
	else if( emsg.equals( "usage" ) )
	{
	  msg = "loadjava usage message";
	  messageOnly = true;
	}
	else if( emsg.equals( "usage error" ) )
	{
	  msg = "loadjava  usage error";
	}
	else msg = "\nError during loadjava: " + emsg;
      }
      //no translation here...messages should be translated at the source
      msg += ".\nCheck trace file for details";

      // The exception carries the message to the caller in the database, since there is no exit
      // status here.
      throw messageOnly?new ToolsMessage( msg ):new ToolsError( msg );      
    }
  }
  
  void run( String[] argv ) 
  {
    LoadJava lj = new LoadJava( );
    try
    {
      lj.command( argv );
    }
    catch(ToolsException  ex)
    {
      System.err.println("exiting  : " + ex.getMessage());
      // Under -debug the underlying cause's stack trace is printed, if there is one.
      if( lj.getGenericOpts().getBoolean("-debug") && ex.getChain() != null )
	ex.getChain().printStackTrace( System.err );
      successFlag = false;
      exitException = ex;
    }
    catch(ToolsError ex )
    {
      System.err.println("exiting  : " + ex.getMessage());
      successFlag = false;
      exitException = ex;
    }
    
  }

  /**
   * Convert the arguments to the utility method 'loadjava' into
   * a LoadJava object which encodes the command line parameters.
   * Arguments not recognized as options are taken as filenames;
   * unrecognized arguments starting with a dash are reported as errors.
   */
  public LoadJava parseArgs(String[] argv) 
    throws ToolsException
  {
    LoadJava lj = new LoadJava( );
    String [] unrecognized = lj.parseArgs(argv);
    for(int xUnrec = 0;xUnrec < unrecognized.length; xUnrec++)
      {
	String opt = unrecognized[xUnrec];
	if(opt==null || opt.length() == 0 ) continue;
	
	//at this point, there should be only filenames and arguments which
	//don't start with dash
	if( opt.charAt(0)=='-' )
	  lj.err( mkMsg.m("unrecognized option{0}", opt ));
	else
	  lj.addFileName( opt );
      }//for
    return lj;
  }
}
