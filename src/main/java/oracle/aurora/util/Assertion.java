package oracle.aurora.util;

/**
 * This is the base class for levelized assertions. A common use for this
 * scheme is to suppress the costly and/or extensive error checking code
 * typically associated with Assertions in a prototype or released product.
 * 
 * The methods on() and on(level) are used by clients when deciding
 * whether or not to execute the corresponding code block.
 * 
 */
public class Assertion {
	// The default assertion level.

	public static final int DefaultLevel = 0;
	// The threshold which has to exceed a level before code guarded
	// by that level is executed. In other words, if suppressionLevel = 5,
	// then only those bodies guarded with on(), on(1), ... on(4)
	// are allowed.

	protected int suppressionLevel;

	// Construct an Assertion with a given level.

	public Assertion(int suppress)
	{
		// Any int is accepted; a level of 0 or less turns every on(level) check with level 0 or
		// more off.
		suppressionLevel = suppress;
	}

	// Construct an Assertion with level '0'.

	public Assertion() { this(DefaultLevel); }

	// Return the suppression level.

	public int getSuppressionLevel() {
		return suppressionLevel;
	}

	// Change the suppression level.

	public void setSuppressionLevel(int s) {
		suppressionLevel = s;
	}

	// Return true if the current suppression level exceeds the default level.
  
	public boolean on() { return on(DefaultLevel); }

	// Return true if the current suppression level exceeds the given level.

	public boolean on(int level)
	{
	    // Strict comparison: with suppressionLevel 1 only on(0) and below pass, so the default
	    // instance with level 0 makes on() false.
	    return level < suppressionLevel;
	}

	// Throw an AssertionException when the predicate is false.

	public static void oassert(boolean predicate) { 
	   // A null message gives the plain text "Assertion violated".
	   oassert(predicate, null);
	}

	// Throw an AssertionException with an optional assertion message
	// which is printed with any Exception traceback data.

	public static void oassert(boolean predicate, String message) { 
	    if (!predicate) {
		// Thrown unconditionally when the predicate fails; on() does not gate this, callers must
		// test it themselves.
		throw new AssertionException(message == null
					     ? "Assertion violated"
					     : "Assertion violated: " + message);
	    }
	}

	// Assert that a reference is non-null.
	
	public static void oassert(Object element) { 
		oassert(element != null);
	}

	// Assert that a reference is non-null, with an optional message.
	
	public static void oassert(Object element, String message) { 
		oassert(element != null, message);
	}
}
