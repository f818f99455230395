package oracle.aurora.compiler;

public interface ErrorReporter {
  /**
   * The levels are ordered by severity. CountingErrorReporter counts only WarnLevel and
   * ErrorLevel.
   */
  int InfoLevel = 0, WarnLevel = 1, ErrorLevel = 2, AbortLevel = 3;
  /** Report a compile error or warning at a given position.
   */
  void report(ErrorPosition position, int level, String message)
    throws TooManyErrorsException;
  /** 
   * Close the error reporting. 
   * No further calls to report are permitted.
   *
   */
  void close();

  /** the number of errors reported.
    */
  int getErrorCount();
  /** the number of warnings reported.
    */
  int getWarningCount();
}
