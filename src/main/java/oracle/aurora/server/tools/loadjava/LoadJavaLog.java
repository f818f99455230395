package oracle.aurora.server.tools.loadjava;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DecimalFormat;

import oracle.aurora.util.msg.Msg;

/**
 * This class will allow outputting text and exceptions
 * for the LoadJava program.
 * 
 *@see java.io.PrintWriter
 *
 */
public class LoadJavaLog
{
  private Msg mkMsg = MkMsg.mkMsg;
  private LogOptions opts;

  //used for computation of time pairs.
  private long startTime;
  private long lastTime;

  //flag that indicates whether there was a connection failure
  //and the load has to abort.
  private boolean connectionFailure; 

  /** creates a LoadJavaLog with a default set of options */
  public LoadJavaLog( )
  {
    this( new LogOptions( ) );
  }
  
  public LoadJavaLog( LogOptions opts )
  {
    this.opts = opts;
  }

  public LogOptions getOpts( )
  {
    return opts;
  }

  private boolean getVerbose( )
  { return opts.getVerbose( ); }

  private boolean getTime()
  {
    return opts.getTime();
  }

  private boolean getDebug()
  {
    return opts.getDebug( );
  }

  PrintWriter getWriter( )
  { return opts.getWriter( ); }


  /** prints a message */
  void println( String msg )
  {
    
    if(getTime())
      {
	// The clock starts on the first timed message, so the first line always shows zero for both
	// figures.
	if(startTime == 0) startTime = System.currentTimeMillis();        
        long t = System.currentTimeMillis() - startTime;
        // Each line shows the time since the previous timed line and the time since the start, in
        // seconds; at 2500 ms after the last line and 7000 ms since the start, the prefix is "[2.5
        // sec, 7.0 sec] ".
        msg = "[" + ((t-lastTime)/1000.0) + " sec, " + (t/1000.0) + " sec] " + msg;
        lastTime = t;        
      }
    getWriter().println( msg );
    // Flushing each line keeps the log current when the writer is buffered or the run ends
    // abruptly.
    getWriter().flush( );
  }

  /**
   * prints a verbose message if verbose mode enabled.
   */
  public void msg( String m ) 
  { if( getVerbose( ) ) println(m); }

  /**
   * prints a warning message
   */
  public void warn( String m )
  {
    // Warnings are dropped entirely under -nowarn; errors are never suppressed by it.
    if( !getOpts().getBoolean("-nowarn") )
      println( "Warning: " + m );
    }
  

  /**
   * log a warning message derived from exception ex
   */
  public void warn( Exception ex, String when )
  {
    err( ex, when, true );
  }

  public void err( String m )
  {
    println( m );
  }
  
  public void failErr( String m )
  {
    // Under -compat817 these failure messages are not printed at all.
    if(!getOpts().getBoolean("-compat817") )
      println( m );
  }

  /**
   * log an error message derived from exception ex
   * @param what the description of when the error occurred
   */
  public void err( Exception ex, String what )
  {
    err( ex, what, false );
  }
    
  void err( Exception ex, String what, boolean warning )
  {
    if( ex instanceof SQLException )
      {
	SQLException sex = (SQLException)ex;

	// A user interrupt ends the load at once with a ConnectionError, before anything is logged for
	// this exception.
	if( checkCode(sex,1013) )
	  throw new ConnectionError("interrupted by user");
	
	//if there are any critical failures in the chain then
	//we set the connectionFailed flag
	if ( checkCode(sex,3113)|| checkCode(sex,3114)||sex.getErrorCode()==0)
	   {
             connectionFailure=true;	    
	   }
        //error 29552 is reported as a warning, not an error.
	else if(checkCode(sex,29552))
	  warning = true;
	
      }
    
    // Errors always print; warnings print unless -nowarn is set.
    if (!warning || !getOpts().getBoolean("-nowarn"))
      {
	String tag = warning?"Warning":"Error";
	println( mkMsg.m( "{0} while {1}", tag, what) );
    
	// A zero error code means the message carries no database code, so the exception class name is
	// printed with it.
	if( ex instanceof SQLException && ((SQLException)ex).getErrorCode( ) != 0 )
	  println( "    "+ex.getMessage() );
	else
	  println("    Exception " + ex.toString() );
    
	if( getOpts().getBoolean("-debug"))
	  {
	    Exception exForTrace = ex;
	    // For a wrapped ToolsException the trace of the underlying cause is printed rather than
	    // that of the wrapper.
	    if(ex instanceof ToolsException && ((ToolsException)ex).getChain()!=null)
	      {
		exForTrace = ((ToolsException)ex).getChain();
	      }
	    exForTrace.printStackTrace( getWriter( ) );
	  }

	getWriter( ).flush( );
      }
  }
  
  /**
   * Return true if the errorcode of the SQLException or its NextException
   * (recursively) is the error code specified. 
   */
  public boolean checkCode( SQLException ex, int code )
  {
    boolean result = false;
    boolean found = false;
    int count = 0;
    SQLException next = ex;

    // The chain is followed for at most 100 links so a cyclic next-exception chain cannot loop
    // forever.
    while( next != null && !found && count < 100 )
      {
	//some errors are detected via the message text
	found = next.getErrorCode( ) == code || checkCode( next.getMessage(), code );
	count++;
	next = next.getNextException( );
      }
    // count never exceeds 100 after the loop, so this diagnostic dump does not run.
    if( count > 100 )
      {
	System.out.println( "loop in SQLException next chain" );
	int x = 0;
	for( SQLException s=ex;x<100 && s!=null;s=s.getNextException(),x++ )
	  System.out.println("    "+s);
      }
    return found;
  }
  /**
   * return true if string msg has the Oracle error code
   * code in the format "ORA-xxxxx".
   */
  boolean checkCode( String msg, int code )
  {
    // The code is padded to five digits, so 1013 is searched as "ORA-01013".
    String pat = "ORA-"+ new DecimalFormat("00000").format(code);
    // A null message simply does not match.
    boolean found = msg!=null && msg.indexOf( pat ) >= 0;
    return found;
  }

  /**
   * return connection failure. 
   */
  public boolean getConnectionFailure( )
  {
    return connectionFailure;
  }
  
  /**
   * set connection failure. 
   */
  public void setConnectionFailure(boolean cf)
  {
    connectionFailure = cf;
  }
  


  /** 
   * Set the output writer for output from this class.
   */
  public void setWriter( PrintWriter output )
  {
    getOpts().setOut( output );
  }
}
