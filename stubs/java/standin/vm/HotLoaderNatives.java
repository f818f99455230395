// Stand-in for the host VM's natives of oracle.aurora.vm.HotLoader.
package standin.vm;

/**
 * The stand-in keeps each session's classes, with their static state, for the whole session
 * (VmLoader), so a class is saved when the session's VM defined it; a class of the server's own
 * class path or of the JDK cannot be saved.
 */
public class HotLoaderNatives
{
    public static boolean save0(Class clazz)
    {
        return clazz != null && clazz.getClassLoader() == HotLoaderNatives.class.getClassLoader();
    }
}
