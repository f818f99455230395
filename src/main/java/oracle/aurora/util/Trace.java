/*
 * Prints numbered trace messages with the caller's stack frame to a PrintStream, System.out by
 * default. A message prints only when its level is below suppressionLevel; with the defaults both
 * are 1, so nothing prints until the suppression level is raised. doTrace builds a header from a
 * running counter, the level, optionally the thread name and active thread count, and the message.
 * It then takes a stack trace of its own call and drops the frames of this class, so the first
 * remaining frame is the caller's. With fullStack set it prints the whole remaining stack instead
 * of that one frame.
 */
package oracle.aurora.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

// ### Needs to track current context of which machine node -- the object instance?
public class Trace {
    /**
     * Covers the Throwable header line and the doTrace frame itself, which are always skipped
     * before the scan.
     */
    protected static final int SKIP_LINES = 2;

    protected int     suppressionLevel;
    protected boolean fullStack;
    protected boolean giveThread;
    protected int     counter;
    /**
     * Reused buffer for the stack text; doTrace clears it after each use and is synchronized, so
     * concurrent calls don't mix their output.
     */
    protected StringWriter straceSW;
    protected PrintWriter  stracePW;
    protected PrintStream  outStream;
    public static final int     DEF_LEVEL      = 1;
    public static final boolean DEF_FULLSTACK  = false;
    public static final boolean DEF_GIVETHREAD = false;
    public static final int DEF_SUPP   = DEF_LEVEL;

    public Trace() {
        this(DEF_SUPP, DEF_FULLSTACK, DEF_GIVETHREAD);
    }

    public Trace(int suppress) {
        this(suppress, DEF_FULLSTACK, DEF_GIVETHREAD);
    }

    public Trace(int suppress, boolean fullStack) {
        this(suppress, fullStack, DEF_GIVETHREAD);
    }

    public Trace(int suppress, boolean fullStack, boolean giveThread) {
        suppressionLevel = suppress;
        this.fullStack   = fullStack;
        this.giveThread  = giveThread;
        counter = 0;
        straceSW = new StringWriter();
        stracePW = new PrintWriter(straceSW);
        outStream = System.out;

        // Prints only if suppress is above DEF_LEVEL, as with Trace(2).
        trace("Trace instance created");
    }

    public final boolean wouldTrace() {
        return wouldTrace(DEF_LEVEL);
    }

    /**
     * Levels below suppressionLevel pass: with suppressionLevel 3, levels 0, 1 and 2 print and
     * level 3 does not.
     */
    public final boolean wouldTrace(int level) {
        return (level < suppressionLevel);
    }

    public PrintStream getOutputStream() { return outStream; }

    public PrintStream setOutputStream(PrintStream ps) {
        PrintStream result = outStream;
        outStream = ps;
        return result;
    }

    public void trace() {
        if (wouldTrace(DEF_LEVEL))
            doTrace(null, DEF_LEVEL);
    }

    public void trace(String msg) {
        if (wouldTrace(DEF_LEVEL))
            doTrace(msg, DEF_LEVEL);
    }

    public void trace(String msg, int level) {
        if (wouldTrace(level))
            doTrace(msg, level);
    }

    // so that someone can extend this class and always get stuff, if needed and they can make subclass with never/always
    public void doTrace(String msg) {
        doTrace(msg, DEF_LEVEL);
    }

    // NOTE: Would be worthwhile experimenting to see if it's better to create PrintWriters and StringWriters (and maybe StringBuffers) ahead of time.
    public synchronized void doTrace(String msg, int level) {

        // Checked again because doTrace is public and can be called directly, without going
        // through trace.
        if (!wouldTrace(level))
            return;

        StringBuffer buf = new StringBuffer();

        buf.append("\n"+ (counter++) +":tr[" + level + "]");
        if (giveThread) {
            buf.append("[" + (Thread.currentThread().getName()) +":" + (Thread.activeCount()) +"]");
        }
        if (msg != null)
            buf.append(" - " + msg);

        Throwable t = new Throwable();
        t.fillInStackTrace();
        t.printStackTrace(stracePW);
        stracePW.flush();

        String strace = straceSW.toString();
        straceSW.getBuffer().setLength(0);

        String ls = System.getProperty("line.separator"); // Might be slow, could do upstairs...

        int start = 0;
        int i;
        // Skip lines within this object's methods
        for (i = 0; i < SKIP_LINES; i++) {
            start = strace.indexOf(ls, start) + ls.length();
        }
        // Skip remaining lines from this class (note, relies on NO SUBCLASSING)
        while (true) {
            // A line is skipped while it contains the class name. A tag beyond end means the match
            // is on a later line, so the current frame is the caller's and the scan stops.
            int end = strace.indexOf(ls, start);
            int tag = strace.indexOf("oracle.aurora.util.Trace", start);
            if (tag == -1 || tag > end)
                break;
            start = end + ls.length();
        }

        // Without fullStack, only the first caller frame, up to the next line separator, is
        // printed.
        buf.append("\n" + (fullStack?
                           strace.substring(start) :
                           strace.substring(start, strace.indexOf(ls, start))) + "\n");
        outStream.println(buf.toString());
        outStream.flush();
    }

    public int getSuppressionLevel() { return suppressionLevel; }
    public void setSuppressionLevel(int lev) { suppressionLevel = lev; }

    public boolean getFullStack() { return fullStack; }
    public void setFullStack(boolean fs) { fullStack = fs; }

    public boolean getGiveThread() { return giveThread; }
    public void setGiveThread(boolean gt) { giveThread = gt; }

    public int getSkipLines() { return 0; }
    public int setSkipLines(int nVal) { return nVal; }
}
