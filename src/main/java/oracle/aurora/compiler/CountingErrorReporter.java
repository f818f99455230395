package oracle.aurora.compiler;

/** Report errors based on some input, and produce a summary when closed.
  * Decorates some other ErrorReporter, adding in the behaviour of counting
  * errors and warnings and producing an informative message upon closure.
  */
public class CountingErrorReporter implements ErrorReporter {

	public CountingErrorReporter(ErrorReporter far, int limit, MessageGetter msgs) {
		this.far = far;
		this.limit = limit;
		this.msgs = msgs;
	}

	/** Report a compile error at a given position.
	  * The report is first counted, then is either passed to a further
	  * reporter or, once the error limit is reached, rejected.
	 */
	public void report
		(ErrorPosition position, int level, String message)
       throws TooManyErrorsException {
		// Only error and warning levels are counted. Info and abort reports pass through without
		// being counted.
		if (level == ErrorLevel)
			++errorCount;
		else if (level == WarnLevel)
			++warningCount;
		// We want to give an error when we see too many errors, just before we quit.
		if (errorCount == limit) {
			far.report(ErrorPosition.none(), ErrorLevel, msgs.getText("too.many.errors", limit));
		}
		// Non-error reports still pass through after the limit. An error at or beyond the limit
		// throws instead of being forwarded, including the error that reaches it. With a limit of
		// 0 the count never equals the limit, so errors keep throwing without that message.
		if (level != ErrorLevel || errorCount < limit) {
			far.report(position, level, message);
		} else {
			throw new TooManyErrorsException();
		}
	}
	ErrorReporter far;
	int limit;
        int warningCount = 0,
            errorCount = 0;
        MessageGetter msgs;
        boolean closed = false;
        /**
         * Close the error reporting. A summary message reporting warnings and errors is given.
         * No further calls to report are permitted.
         */
        public void close() {
            if (!closed) {
                // The summary goes through far, which may itself throw TooManyErrorsException;
                // that is swallowed so that far is still closed.
                try {
                    String warnMsg = "";
                    String errMsg = "";
                    String sep = "";
                    if (warningCount > 0) {
                        warnMsg = msgs.getText("main.warnings", warningCount);
                    }
                    if (errorCount > 0) {
                        errMsg = msgs.getText("main.errors", errorCount);
                    }
                    // The separator is used only when both parts are present, for example errors,
                    // then ", ", then warnings.
                    if (errorCount > 0 && warningCount > 0) {
                        sep = ", ";
                    }
                    if (errorCount > 0 || warningCount > 0)
                    {
                        far.report(ErrorPosition.none(), InfoLevel, errMsg + sep + warnMsg);
                    }
                } catch (TooManyErrorsException ignored)
                {}
                far.close();
            }
            // Repeated calls neither report again nor close far a second time.
            closed = true;
        }
	/**
	 * These return far's counts, not the errorCount and warningCount kept here.
	 */
	public int getErrorCount() {
	    return far.getErrorCount();
	}
	public int getWarningCount() {
	    return far.getWarningCount();
	}
};
