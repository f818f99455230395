// Stand-in for the host VM's natives of oracle.aurora.rdbms.PipelinedTableFunction: the pipe of
// the stand-in call that runs a table function implemented in Java (standin.db.PipelinedCall).
package standin.vm;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.aurora.rdbms.PipelinedTableFunction;
import oracle.sql.CHAR;
import oracle.sql.Datum;

/**
 * One pipe per running table function (per thread): the columns of the row being built, the
 * rows sent, which the call hands to SQL when the function returns, and the function's root
 * object. Outside such a call pipeStatus is PIPE_NO_PIPE and the other natives throw.
 */
public class PipelinedTableFunctionNatives
{
    private static final ThreadLocal<Pipe> pipes = new ThreadLocal<Pipe>();

    private static class Pipe
    {
        final List<Object[]> rows = new ArrayList<Object[]>();
        Object[] row = new Object[0];
        Object root;
        boolean done;
    }

    /** Runs the static method target (class.method, one String parameter): the rows it sent. */
    public static List<Object[]> run(String target, String arg) throws Throwable
    {
        int dot = target.lastIndexOf('.');
        // found as the current schema names it (Class.forName through the VM's loader would give
        // any schema's class of that name that was asked for first)
        Class<?> c = oracle.aurora.vm.EnvironmentSpecific.classForNameAndSchema(target.substring(0, dot),
            oracle.aurora.vm.EnvironmentSpecific.CurrentSchema, oracle.aurora.vm.EnvironmentSpecific.PublicSchema);
        Pipe p = new Pipe(), prev = pipes.get();
        pipes.set(p);
        try
        {
            c.getMethod(target.substring(dot + 1), String.class).invoke(null, arg);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
        finally
        {
            pipes.set(prev);
        }
        return p.rows;
    }

    private static Pipe pipe()
    {
        Pipe p = pipes.get();
        if (p == null || p.done)
            throw new IllegalStateException("no pipe: not running as a pipelined table function");
        return p;
    }

    private static void set(int col, Object value)
    {
        Pipe p = pipe();
        if (col < 1)
            throw new IndexOutOfBoundsException("column " + col);
        if (col > p.row.length)
            p.row = Arrays.copyOf(p.row, col);
        p.row[col - 1] = value;
    }

    /** The call runs the function once, as its first call. */
    public static int pipeStatus(PipelinedTableFunction self)
    {
        Pipe p = pipes.get();
        return p == null || p.done ? PipelinedTableFunction.PIPE_NO_PIPE : PipelinedTableFunction.PIPE_FIRST_CALL;
    }

    /** Rows sent and not yet handed to SQL: all of them, until the function returns. */
    public static long pipeRowsPending(PipelinedTableFunction self)
    {
        return pipe().rows.size();
    }

    public static void pipeSetString(PipelinedTableFunction self, int col, String v) { set(col, v); }
    public static void pipeSetCHAR(PipelinedTableFunction self, int col, CHAR v) { set(col, v == null ? null : v.toString()); }
    public static void pipeSetDatum(PipelinedTableFunction self, int col, Datum v) { set(col, v == null ? null : v.toString()); }
    public static void pipeSetBoolean(PipelinedTableFunction self, int col, boolean v) { set(col, v); }
    public static void pipeSetByte(PipelinedTableFunction self, int col, byte v) { set(col, v); }
    public static void pipeSetChar(PipelinedTableFunction self, int col, char v) { set(col, String.valueOf(v)); }
    public static void pipeSetShort(PipelinedTableFunction self, int col, short v) { set(col, v); }
    public static void pipeSetInt(PipelinedTableFunction self, int col, int v) { set(col, v); }
    public static void pipeSetLong(PipelinedTableFunction self, int col, long v) { set(col, v); }
    public static void pipeSetFloat(PipelinedTableFunction self, int col, float v) { set(col, v); }
    public static void pipeSetDouble(PipelinedTableFunction self, int col, double v) { set(col, v); }
    public static void pipeSetToBinaryFloat(PipelinedTableFunction self, int col, float v) { set(col, v); }
    public static void pipeSetToBinaryDouble(PipelinedTableFunction self, int col, double v) { set(col, v); }
    public static void pipeSetObject(PipelinedTableFunction self, int col, Object v, String typeName) { set(col, v); }

    /** The row built so far becomes the next row of the result; the next row starts empty. */
    public static void pipeSend(PipelinedTableFunction self)
    {
        Pipe p = pipe();
        p.rows.add(p.row);
        p.row = new Object[p.row.length];
    }

    /** No more rows: the pipe is closed. */
    public static void pipeDone(PipelinedTableFunction self)
    {
        pipe().done = true;
    }

    public static void pipeSetRoot(PipelinedTableFunction self, Object root)
    {
        pipe().root = root;
    }

    public static Object pipeGetRoot(PipelinedTableFunction self)
    {
        return pipe().root;
    }
}
