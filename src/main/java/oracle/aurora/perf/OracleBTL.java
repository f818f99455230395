package oracle.aurora.perf;

/**
 * This class exposes the native Backtrace Logging (BTL) methods.
 */
public final class OracleBTL
{
  /**
   * Every member is static, so the private constructor only stops instances from being made.
   */
  private OracleBTL() {} // no construction

  /**
   * Initialize the Backtrace Logging mechanism.
   * @param fileName The name of the backtrace log file.
   * @param fileType The type of backtrace log output file.	Must be one of:
   *	<UL>
   *	<LI> OracleBTL.defaultType
   *	</UL>
   * @param max_file_size The max file size of the destination log file.
   * @return true if the initialization was successfull, else false.
   */
  public static native boolean initBTL(String fileName, int fileType, long max_file_size, boolean verbose);


  /**
   * Restart the Backtrace Logging, appending to the same destination log
   * file specified in the init call.
   * @return true if the start was successfull, else false.
   */
  public static native boolean startBTL();


  /**
   * Stop Backtrace Logging.
   * @return true if the stop was successfull, else false.
   */
  public static native boolean stopBTL();


  /**
   * Terminate Backtrace Logging.
   * The destination log file is closed and no more calls are allowed except
   * a restart via the {@link #initBTL} call.
   */
  public static native void terminateBTL();


  /**
   * A method used only for internal testing.
   */
  public static native void internalTest();




  /** Default backtrace log file type. */
  public static final int defaultType = 0;

  /**
   * BTL parameter numbers, for use with {@link #setIntParameter}
   * and {@link #getIntParameter}.
   */

  /** Backtrace logging level parameter. */
  public static final int backtraceLogging = 1;



  /** Session consing parameter. */
  public static final int sessionConsing = 2;


  /** Conservative GC roots parameter. */
  public static final int conservativeGCRoots = 3;


  /** Log call countdown parameter. */
  public static final int callCountdown = 0;


  /**
   * Set an integer parameter.
   *
   * @param parameter The parameter # (cookie)
   * @param value The new value.
   * @return true if the set was successfull; false otherwise.
   */
  public static native boolean setIntParameter(int parameter, int value);


  /**
   * Get an integer parameter.
   *
   * @param parameter The parameter # (cookie)
   * @return parameter's current value.
   */
  public static native int getIntParameter(int parameter);


}
