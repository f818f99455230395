/*
 * Option set for tool logging: it passes its option name lists to Options and owns the output
 * writer that getWriter hands out. setOut flushes and releases the previous destination, then
 * chooses a new one in a fixed order: a given IndentPrintWriter, a given PrintWriter (wrapped), a
 * given OutputStream, the -stdout flag, a file named by -fileout, and otherwise System.err. The
 * writer is built lazily on the first getWriter call, and the "-out" property is routed to setOut
 * rather than stored by Options.
 */
package oracle.aurora.util.tools;

import java.io.OutputStream;
import java.io.PrintWriter;

import oracle.aurora.util.IOCopy;
import oracle.aurora.util.IndentPrintWriter;

public class ToolLogOptions extends Options 
{
  public ToolLogOptions() 
   { this(null); 
   }

  public ToolLogOptions(Options def) 
   { super(oneList, twoList, substList, expandList, def); 
   }

  private static final String[] oneList = 
   { "-verbose", "-debug", "-stdout", "-time", "-nowarn", "-compat817", null
   };

  private static final String[] twoList = 
   { "-fileout", null
   };

  private static final String[] substList = 
   { "-v", "-verbose", null
   };

  private static final Object[] expandList =
   { null
   };
 
  boolean getVerbose() 
   { return getBoolean("-verbose"); 
   }
 
  boolean getTime() 
   { return getBoolean("-time"); 
   }

  boolean getDebug() 
   { return getBoolean("-debug"); 
   }

  /** the current output writer
   */
  private IndentPrintWriter writer;
  /**
   * Holds a stream only when this object opened it from -fileout, so that only that stream is
   * closed by a later setOut.
   */
  private OutputStream      myOpen; 

  void setOut() 
   { setOut(null); 
   }

  /**
   * Streams and writers supplied by the caller are flushed but never closed here. An IOException
   * from closing our own file is ignored, and myOpen is cleared either way.
   */
  public void setOut(Object oo) 
   { if (writer != null)
       { writer.flush(); 
       }
     if (myOpen != null)
       { try {myOpen.close();} 
         catch (java.io.IOException ex) {}
          myOpen = null; 
       }
     writer = null; 
     // This stays System.err unless a stream argument, -stdout or -fileout replaces it.
     OutputStream oStream = System.err; 
     if (oo instanceof IndentPrintWriter) 
       { writer = (IndentPrintWriter)oo; 
       }
     else if (oo instanceof PrintWriter) 
       { writer = new IndentPrintWriter((PrintWriter)oo); 
       }
     else if (oo instanceof OutputStream) 
       { oStream = (OutputStream)oo; 
       }
     else if (getBoolean("-stdout")) 
       { oStream = System.out; 
       }
     else if (getString("-fileout") != null) 
       { String f = getString("-fileout"); 
         try 
	    {oStream = new java.io.FileOutputStream(f); 
	     // Recording the stream lets the next setOut close the file before switching.
	     myOpen = oStream; 
	    }
         catch (java.io.FileNotFoundException ex) 
	    {throw new ToolError("could not open writer file " + f); 
            }
	 catch (java.lang.SecurityException ex)
	    { String msg = 
		"SecurityException thrown while opening file " + f + ": " + ex;
	      throw new ToolError(msg);
	    }
      }
    // Only the stream cases reach this point with a null writer, and the chosen stream is wrapped
    // through IOCopy.toBuffered.
    if (writer == null) 
       { writer = new IndentPrintWriter(new IOCopy().toBuffered(oStream)); }
   }

  /** get the current output writer
   */
  IndentPrintWriter getWriter() 
   { if (writer == null) 
        { setOut(); }
     return writer;
   }

  /**
   * Clearing the writer makes the next getWriter call setOut() again, which picks the destination
   * from the current options.
   */
  void reset() 
   { writer = null; 
   }

  /**
   * "-out" takes any object accepted by setOut; every other name goes to Options unchanged.
   */
  public void set(String nm, Object arg) 
   { if (nm.equals("-out")) 
       { setOut(arg); }
     else
	{super.set(nm, arg); }
   }

  /**
   * "-out" is reported as a property even though Options itself does not store it.
   */
  public boolean isProperty(String nm) 
   { return nm.equals("-out") || super.isProperty(nm); 
   }

}
