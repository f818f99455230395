// Stand-in for the host VM's natives of oracle.aurora.vm.HotLoader.
package standin.vm;

/**
 * The stand-in VM keeps the classes it defined, with their static state, as long as the server
 * runs, so a class is saved when the VM defined it (a class of the server's class path through
 * VmLoader, or a stored one); a class of the JDK or of the stand-in server cannot be saved.
 */
public class HotLoaderNatives
{
    public static boolean save0(Class clazz)
    {
        VmLoader vm = (VmLoader)HotLoaderNatives.class.getClassLoader();
        synchronized (vm)
        {
            return clazz != null && (clazz.getClassLoader() == vm || vm.storedClasses.containsKey(clazz));
        }
    }
}
