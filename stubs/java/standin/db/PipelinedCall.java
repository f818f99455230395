// Stand-in for the database server: SQL calling a pipelined table function implemented in Java.
package standin.db;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * standin_vm.pipe(target, argument, columns), as in
 * <pre>  select * from standin_vm.pipe('a.B.rows', 'x', 'VARCHAR,INTEGER')</pre>
 * runs the static method target (one String parameter) in the session's VM as the host runs a
 * pipelined table function: the rows it sets and sends through
 * oracle.aurora.rdbms.PipelinedTableFunction (standin.vm.PipelinedTableFunctionNatives) are the
 * rows of the result, in columns C1, C2, ... of the SQL types named in columns (the row type a
 * table function declares).
 */
public class PipelinedCall
{
    public static ResultSet pipe(Connection conn, String target, String arg, String columns) throws SQLException
    {
        SimpleResultSet rs = new SimpleResultSet();
        String[] types = columns.split(",");
        for (int i = 0; i < types.length; i++)
            rs.addColumn("C" + (i + 1), JDBCType.valueOf(types[i].trim().toUpperCase()).getVendorTypeNumber(), 0, 0);
        if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection"))
            return rs;
        Connection prev = StandinDb.session.get();
        StandinDb.session.set(conn);
        ClassLoader context = standin.vm.Vm.beginCall();
        try
        {
            // All rows are collected before the result set is returned. A host pipelined function
            // streams each row to the query as it is piped.
            List<?> rows = (List<?>)Class.forName("standin.vm.PipelinedTableFunctionNatives", true, StandinDb.loader)
                .getMethod("run", String.class, String.class).invoke(null, target, arg);
            for (Object r : rows)
                rs.addRow(Arrays.copyOf((Object[])r, types.length));
        }
        catch (InvocationTargetException ex)
        {
            throw new SQLException("ORA-29532: Java call terminated by uncaught Java exception: " + ex.getCause(),
                                   "65000", 29532, ex.getCause());
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException(ex);
        }
        finally
        {
            if (prev == null)
                standin.vm.Vm.endOfCall();
            StandinDb.session.set(prev);
            Thread.currentThread().setContextClassLoader(context);
        }
        return rs;
    }
}
