/*
 * Writes objects like ObjectOutputStream but adds to every class descriptor an int that names the
 * owning schema of the class. annotateClass reduces an array class to its innermost component type
 * through getComponentType before it looks up the class handle.
 */
package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class DbmsObjectOutputStream
    extends ObjectOutputStream
{
    public DbmsObjectOutputStream(OutputStream out)
        throws IOException
    {
        super(out);
    }

    protected void
    annotateClass(Class clazz)
        throws IOException
    {
        // For int[][] the component is int, so primitive arrays at any depth get the same -1
        // marker as primitives.
        Class component = clazz.isArray() ? getComponentType(clazz) : clazz;
        if (component.isPrimitive())
        {
            writeInt(-1);
            return;
        }

        ClassHandle handle = ClassHandle.lookup(component);
        if (handle == null)
            writeInt(-1);
        else
            writeInt(handle.schema().ownerNumber());
    }

    protected Class
    getComponentType(Class clazz)
    {
        // Expects an array class and recurses until the component is not itself an array, for
        // example String[][] gives String.
        Class component = clazz.getComponentType();
        if (component.isArray())
            return getComponentType(component);
        else
            return component;
    }
}
