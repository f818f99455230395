package oracle.aurora.server.tools.loadjava;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import oracle.aurora.util.IOCopy;

public class LogOptions extends Options
{
   public LogOptions( )
   {
         this( null );
     }
  
  public LogOptions( Options defaultOpt )
  {
    // These options cover only logging and output, separate from the load options.
    super( oneList, twoList, substList, expandList, defaultOpt );
  }
   

  private final static String[] oneList = {
      "-verbose",
      "-debug", //print stack traces on errors
      "-stdout", //send log output to System.out
      "-time",// print timing info for LJ (for load testing)
      "-nowarn",//do not print warnings
      "-compat817",//compatibility mode for some minor attributes of loadjava.
      //add things here if arg looks like another arg
      null };
    
  private final static String[] twoList={
      "-fileout", //direct log output to this file
      null };
  
  private final static String[] substList={
      "-v", "-verbose",
      null };

  private final static  Object[] expandList={ 
      //add things here if arg that looks like another arg
      null };

  

  
  boolean getVerbose( )
  {
    return getBoolean("-verbose");    
  }

  boolean getTime( ) { return getBoolean("-time"); }


  boolean getDebug( )
  {
    return getBoolean("-debug");
  }
  

  void setOut( ) 
  {
    setOut( null );
  }
  /* Assign 'out' to be where output goes. The choice of output stream is
     determined as follows: <ol>
     <li> If 'out' is a PrintWriter, then that is used.
     <li> If 'out' is an OutputStream, then it is wrapped in a PrintWriter.
     <li> If there is the -stdout option, then the writer is System.out.
     <li> If there is an option -fileout which specifies a filename, output
          is sent to that file.
     <li> otherwise output is sent to System.err (which is the default
          for Java utilities).
     </ol>
     This method can throw a ToolsError if the option was specified but
     output could not be connected to the resource.
     */
  public void setOut( Object out )
  {
    //not all of the options may be initialized at this point....

    if( writer != null ) writer.flush( );
    // Only a file this class opened itself is closed; writers and streams passed in belong to the
    // caller.
    if( myOpen != null )
    {
      try
      {
	myOpen.close( );
      }
      catch(IOException e) { }
      myOpen = null;
    }
    writer = null;
    OutputStream oStream = System.err;
    if( out instanceof PrintWriter )
    {
      writer = (PrintWriter) out;
    }
    else if( out instanceof OutputStream )
    {
      oStream = (OutputStream)out;
    }
    else   if( getBoolean("-stdout") )
    {
      oStream = System.out;
    }
    else if( getString("-fileout") != null )
    {
      String f = getString("-fileout");
      try
      {
	oStream = new FileOutputStream( f );
        //remember the stream so it is closed when output is reassigned.
	myOpen = oStream;
      }
      catch(FileNotFoundException ex)
      {
	ToolsError e2 = new ToolsError( "could not open writer file " + f );
	throw e2;
      }
      catch(SecurityException ex)
      {
	String msg = "SecurityException thrown while opening file "
	  +f+": "+ex;
	ToolsError e2 = new ToolsError( msg );
	throw e2;
      }
    }
    if(writer == null)
     {
       // Streams are wrapped in a buffer, which is why the log flushes after every line.
       writer = new PrintWriter(new IOCopy().toBuffered(oStream));
     }
  }

  PrintWriter getWriter( )
  {
    // The writer is created lazily, so options set before first use decide where output goes.
    if( writer == null ) setOut();
    return writer;
  }

  void reset( )
  {
    // Only the writer is dropped, without a flush or close; the next getWriter creates a new one.
    writer = null;
  }
  
  public void set( String opt, Object value )
  {
    // -out is a pseudo-option that redirects output immediately instead of being stored.
    if( opt.equals( "-out" ) )
    {
      setOut( value );
    }
    else super.set( opt, value );
  }
  public boolean isProperty( String property )
  {
    return property.equals( "-out" ) || super.isProperty(property);
  }


  private PrintWriter writer;

  private OutputStream myOpen;
}
