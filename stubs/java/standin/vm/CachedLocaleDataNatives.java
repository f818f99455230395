// Stand-in for the host VM's natives of oracle.aurora.vm.CachedLocaleData.
package standin.vm;

public class CachedLocaleDataNatives
{
    /** The class that called into CachedLocaleData (the first frame outside it). */
    public static Class getCallerClass()
    {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
                  .filter(c -> c != CachedLocaleDataNatives.class && !c.getName().startsWith("oracle.aurora.vm.CachedLocaleData"))
                  .findFirst().orElse(null));
    }
}
