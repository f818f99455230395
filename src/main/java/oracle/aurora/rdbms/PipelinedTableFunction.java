package oracle.aurora.rdbms;

import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.hadoop.PipeOpener;

/**
 * This external pipelined table function interface provides
 * the basic per-Resource Manager interface to the calling server-side 
 * external pipelined table function implementor.  
 * 
 * External pipelined table function implementors SHOULD access 
 * this interface through the public PipeOpener (V2) interface, 
 * and should remain Resource Manager Independent.
 * 
 * This class is (should be) internal.
 */

public final class PipelinedTableFunction 
{
  /**
   * Status codes reported by pipeStatus. PIPE_EXPLODED is 4, the next bit after 1 and 2, so the
   * values can be tested as bit flags.
   */
  public static final int PIPE_NO_PIPE        = 0;
  public static final int PIPE_FIRST_CALL     = 1;
  public static final int PIPE_LATER_CALL     = 2;
  public static final int PIPE_EXPLODED       = 4;

  private PipelinedTableFunction() {}

  private static final PipelinedTableFunction theInstance = 
      new PipelinedTableFunction();
  
  /**
   * The PipeOpener argument is only used as a gate. Callers that pass null get null back instead
   * of the shared instance.
   */
  public static PipelinedTableFunction theInstance(PipeOpener requiredObject)
  { 
    if (requiredObject == null)
    {
      // We're running without (or with a null object?) PipeOpener.
      return null;
    }
    return theInstance;
  }

  public native int pipeStatus();
  public native long pipeRowsPending();

  public native void pipeSetString(int colNum, String value);
  public native void pipeSetCHAR(int colNum, CHAR value);
  public native void pipeSetDatum(int colNum, Datum value);

  public native void pipeSetBoolean(int colNum, boolean value);
  public native void pipeSetByte(int colNum, byte value);
  public native void pipeSetChar(int colNum, char value);
  public native void pipeSetShort(int colNum, short value);
  public native void pipeSetInt(int colNum, int value);
  public native void pipeSetLong(int colNum, long value);

  public native void pipeSetFloat(int colNum, float value);
  public native void pipeSetDouble(int colNum, double value);

  public native void pipeSetToBinaryFloat(int colNum, float value);
  public native void pipeSetToBinaryDouble(int colNum, double value);

  public native void pipeSetObject(
      int colNum, Object obj, String typeName);

  /**
   * Presumably called after setting the columns of one row, to emit that row; pipeDone then ends
   * the pipe.
   */
  public native void pipeSend();
  public native void pipeDone();
  public native void pipeSetRoot(Object inputTF);
  public native Object pipeGetRoot();
}
