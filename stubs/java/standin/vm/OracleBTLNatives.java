// Stand-in for the host VM's natives of oracle.aurora.perf.OracleBTL: backtrace logging of the
// session into a log file.
package standin.vm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * initBTL opens (empties) the log file and starts logging; while logging is on, internalTest
 * writes the backtrace of its caller into the log, until the file holds max_file_size bytes;
 * verbose echoes each entry to System.err. stopBTL/startBTL pause and resume, terminateBTL closes
 * the file. The int parameters (callCountdown 0 .. conservativeGCRoots 3) are kept per session.
 */
public class OracleBTLNatives
{
    private static FileOutputStream file;
    private static PrintStream log;
    private static long max;
    private static boolean verbose, on;
    private static final Map<Integer, Integer> parameters = new HashMap<Integer, Integer>();

    public static synchronized boolean initBTL(String fileName, int fileType, long maxFileSize, boolean verb)
    {
        if (fileType != 0 || fileName == null)
            return false;
        terminateBTL();
        try
        {
            file = new FileOutputStream(fileName);
        }
        catch (IOException e)
        {
            return false;
        }
        log = new PrintStream(file, true);
        max = maxFileSize;
        verbose = verb;
        on = true;
        return true;
    }

    public static synchronized boolean startBTL()
    {
        return log != null && (on = true);
    }

    public static synchronized boolean stopBTL()
    {
        boolean was = on;
        on = false;
        return log != null && was;
    }

    public static synchronized void terminateBTL()
    {
        on = false;
        if (log != null)
            log.close();
        log = null;
    }

    /** Logs the backtrace of the caller. */
    public static synchronized void internalTest()
    {
        if (!on)
            return;
        StringBuilder b = new StringBuilder("backtrace " + Thread.currentThread().getName() + "\n");
        StackTraceElement[] st = new Throwable().getStackTrace();
        for (int i = 2; i < st.length; i++)
            b.append("\tat ").append(st[i]).append('\n');
        try
        {
            if (max > 0 && file.getChannel().size() + b.length() > max)
                return;
        }
        catch (IOException e)
        {
            return;
        }
        log.print(b);
        if (verbose)
            System.err.print(b);
    }

    public static synchronized boolean setIntParameter(int parameter, int value)
    {
        if (parameter < 0 || parameter > 3)
            return false;
        parameters.put(parameter, value);
        return true;
    }

    public static synchronized int getIntParameter(int parameter)
    {
        Integer v = parameters.get(parameter);
        return v == null ? 0 : v;
    }
}
