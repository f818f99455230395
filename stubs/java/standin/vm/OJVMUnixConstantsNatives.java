// Stand-in for the host VM's natives of oracle.aurora.vm.OJVMUnixConstants: this platform's
// values, as the JDK's own file-system code has them (sun.nio.fs.UnixConstants, run with
// --add-opens java.base/sun.nio.fs).
package standin.vm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class OJVMUnixConstantsNatives
{
    /** Each public int field gets the value of the platform constant of the same name. */
    public static void initialize_fields(oracle.aurora.vm.OJVMUnixConstants self)
    {
        try
        {
            Class<?> platform = Class.forName("sun.nio.fs.UnixConstants");
            for (Field f : self.getClass().getFields())
                if (f.getType() == int.class && !Modifier.isStatic(f.getModifiers()))
                {
                    Field p = platform.getDeclaredField(f.getName());
                    p.setAccessible(true);
                    f.setInt(self, p.getInt(null));
                }
        }
        catch (ReflectiveOperationException e)
        {
            throw new UnsupportedOperationException("no Unix constants on this platform: " + e, e);
        }
    }
}
