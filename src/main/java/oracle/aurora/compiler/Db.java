package oracle.aurora.compiler;

import java.io.PrintWriter;

/** Global diagnostics and general output utilities that we didn't quite
  * find homes for.
  *
  * Typical use within a local debugging setting (go ahead and add to it):
  *
  * <pre>
  *      Db.push("In routine x");
  *      Db.mem("during routine x");
  *      Db.output("just at y", "is y").
  * </pre>
  */
public class Db {
  /**
   * Shared static state for all Db calls. start() replaces it, which drops any timer and the
   * indentation.
   */
  static DbData data = new DbData();

  /** Output a message for diagnostic tracing. 
    */
  public static void output(String msg) {
      data.indent();
      data.writer.write(msg);
      data.writer.println();
      data.writer.flush();
  }

  /** Output a message for diagnostics with a parameter.
    * The message is of the form "string = object".
    * Sometimes this is simpler than writing several lines
    * for the special cases.
    * @param msg The message.
    * @param obj The object.
    */
  public static void output(String msg, Object obj) {
	data.indent();
	data.writer.write(msg);
	data.writer.write(" = ");
	data.writer.write(obj == null ? "<null>" : obj.toString());
	data.writer.println();
	data.writer.flush();
  }

  /** Output a message about current memory usage.
    * This is typically used to observe that memory is being allocated 
    * inexorably at some point. Note that the memory will be collected
    * with each call to this method.
    */
  public static void mem(String s) {
    Runtime r = Runtime.getRuntime();
    // Running the collector before measuring makes the difference from the previous call reflect
    // data that is still reachable rather than garbage.
    r.gc();
    long inUse = r.totalMemory() - r.freeMemory();
    long change = inUse - data.inUse;
    output("at " + s + " memory in use " + inUse + " changed by " + change);
    // Stores the reading so that the next call reports its change relative to this one.
    data.inUse = inUse;
  }

  /** Increase indentation of output.
    * Control over indentation is helpful when displaying values
    * during debug invocations.
    */
  public static void push() {
    ++data.indentation;
  }

  /** Output a message and increase indentation.
    * @param msg The output message.
    */
  public static void push(String msg) {
    output(msg);
    push();
  }

  /** Decrease indentation of output. */
  public static void pop() {
    --data.indentation;
  }

  /** Output a message and decrease indentation of output.
    * @param msg The output message.
    */
  public static void pop(String msg) {
    // Indentation is reduced before printing, so the message lines up with the matching push.
    pop();
    output(msg);
  }

  /** Identify that a device is entered and activate timer.
    * @param category The category of the device that is entered.
    */
  public static void enter(Object category) {
      enter(category, null);
  }

  /** Identify that a device is entered, passing identification.
    * The identification part is used if there is a need to identify a
    * particular occurrence rather than gather things by category.
    * @param category The category of the device that is entered.
    * @param what An identification for the particular entry point.
    */
  public static void enter(Object category, Object what) {
      // When no timer is set, entering does nothing, including the trace output.
      if (data.timer == null) return;
      String id = what == null ? null : what.toString();
      String cat = category.toString();
      data.timer = data.timer.enter(cat, id);
      if (id != null) {
	  // Output and indentation happen only when there is an id or tracing is on. leave() applies
	  // the same rule, so push and pop stay paired.
	  output("entering " + cat + ": " + id);
	  push();
      } else if (data.traceOn) {
	  output("entering " + cat);
	  push();
      }
  }
  
  /** Identify that a device is left and stop timer.
    * @param category The category of the device that is left.
    */
  public static void leave(Object category) {
      if (data.timer != null) {
	  String id = category.toString();
	  String timerId = data.timer.getCategory();
	  // A mismatch is only reported. The current timer is still left, whatever category was given.
	  if (!id.equals(timerId)) {
	      output("enter/leave mismatch. leaving " + id + " while timing " + timerId);
	  }
      }
      leave();
  }

    /** Identify that a device is left and stop timer.
     */
    public static void leave() {
	if (data.timer != null) {
	    String id = data.timer.getId();
	    if (id != null) {
		String cat = data.timer.getCategory();
		// The timer's own id and traceOn decide whether to pop, matching the rule in enter.
		pop();
		output("leaving " + cat + ": " + id + ", " + data.timer.getTime() + " msec.");
	    } else if (data.traceOn) {
		pop();
		output("leaving " + data.timer.getCategory());
	    }
	    // At the root, leave returns the root itself, so extra leaves do not walk past the top.
	    data.timer = data.timer.leave();
	}
	else 
		{
			output("timer is null");
		}
    }

  /** Reset all the Db state.
    */
  public static void start() {
    data = new DbData();
  }
  /**
   * Prints the timer tree only when a timer exists. It does not reset the state.
   */
  public static void done() {
      if (data != null && data.timer != null) {
	  data.timer.print(data.writer);
	  data.writer.flush();
      }
  }
  static void setWriter(PrintWriter w) {
      data.writer = w;
  }
};
