// Stand-in for the host VM's natives of oracle.aurora.rdbms.OracleRuntimeMXBImpl: the values the
// stand-in VM has, taken from the JVM it runs in. The host's other values (newspace, JIT, intern
// table, query cache, ...) have no stand-in: those natives stay unlinked.
package standin.vm;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

public class OracleRuntimeMXBImplNatives
{
    public static String getPlatform0(Object self)
    {
        return System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }

    public static long getMaxMemorySize0(Object self)
    {
        return Runtime.getRuntime().maxMemory();
    }

    public static long getSessionSize0(Object self)
    {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public static long getWholeJVM_ExecutionElapsedTime0(Object self)
    {
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    public static long getWholeJVM_CallHeapGcCount0(Object self)
    {
        long n = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
            n += Math.max(0, gc.getCollectionCount());
        return n;
    }

    public static long getWholeJVM_CallHeapUsedSize0(Object self)
    {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    public static long getWholeJVM_CallHeapTotalSize0(Object self)
    {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted();
    }
}
