// Stand-in for the host's Java VM: joins the class loader of the server-side classes (VmLoader)
// to the stand-in database server (standin.db).
package standin.vm;

import standin.db.CallSpecs;
import standin.db.StandinDb;

/**
 * Installs the stand-in VM in the server: call-spec targets (and the classes of H2 functions) are
 * loaded through one VmLoader. The state the host keeps per session (the end-of-call callbacks,
 * objects fixed in the session) the natives keep per database session.
 */
public class Vm
{
    private Vm()
    {
    }

    /** Makes the server load call-spec targets through the stand-in VM, and adds its call specs. */
    public static void install()
    {
        StandinDb.loader = new VmLoader(Vm.class.getClassLoader());
        CallSpecs.add("dumpclass.dumpclasstofile", "oracle.aurora.server.tools.dumpclass.ServerDump.dumpClassToFile");
        CallSpecs.add("standin_vm.schema", "standin.vm.Host.schema");
        CallSpecs.add("standin_vm.current", "standin.vm.Host.currentSchema");
        CallSpecs.add("standin_vm.export", "standin.vm.Host.export");
        CallSpecs.add("standin_vm.share", "standin.vm.Host.share");
        CallSpecs.add("standin_vm.shared", "standin.vm.Host.shared");
    }

    /**
     * What the host does at the end of each top-level call: runs the session's end-of-call
     * callbacks (EndOfCallRegistry.runCallbacks), if any class registered one.
     */
    public static void endOfCall()
    {
        if (!(StandinDb.loader instanceof VmLoader))
            return;
        Class<?> r = ((VmLoader)StandinDb.loader).loaded("oracle.aurora.memoryManager.EndOfCallRegistry");
        if (r == null)
            return;
        try
        {
            r.getMethod("runCallbacks").invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
