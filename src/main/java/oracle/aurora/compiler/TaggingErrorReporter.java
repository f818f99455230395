/*
 * Wraps another error reporter, adding a tag chosen by severity level to the front of each
 * message, and passes closing and counts through unchanged.
 */
package oracle.aurora.compiler;

/**
 * An error reporter that prepends characters to the reported messages.
 *
 */

public class TaggingErrorReporter implements ErrorReporter {
    ErrorReporter far;
    String[] tags;

    public TaggingErrorReporter(ErrorReporter far, String[] tags) {
        this.far = far;
        this.tags = tags;
    }

    public void report(ErrorPosition position, int level, String message) throws TooManyErrorsException {
        // The level indexes tags directly, so tags needs an entry for every level reported; a null
        // message becomes the tag followed by "null".
        far.report(position, level, tags[level] + message);
    }

    public void close() {
        far.close();
    }

    public int getErrorCount() {
        return far.getErrorCount();
    }

    public int getWarningCount() {
        return far.getWarningCount();
    }
}
