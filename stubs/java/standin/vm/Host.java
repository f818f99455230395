// Stand-in for the host's own procedures over the Java schema objects (package standin_vm of the
// stand-in server): each does its work through the project's classes (oracle.aurora.rdbms).
package standin.vm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.NameInUseException;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SharedDataHandle;

public class Host
{
    /**
     * standin_vm.schema(name): "NAME number" of the user or role, found again by its number, with
     * " role" for a role and " granted" if the current schema has the role (or PUBLIC); "-" for
     * none.
     */
    public static String schema(String name)
    {
        Schema s = Schema.lookup(name);
        boolean role = false;
        if (s == null && (s = Schema.lookupRole(name)) != null)
            role = true;
        if (s == null)
            return "-";
        Schema again = role ? Schema.lookupRole(s.ownerNumber()) : Schema.lookup(s.ownerNumber());
        return again + " " + again.ownerNumber() + (role ? " role" : "")
            + ((role || s == Schema.publicSchema) && Schema.currentSchema().hasRole(s) ? " granted" : "");
    }

    /** standin_vm.current: the current schema's name. */
    public static String currentSchema()
    {
        return Schema.currentSchema().toString();
    }

    /**
     * standin_vm.export(kind, name): the text of the source (kind 28) or resource (30) of this
     * name in the current schema, read through its handle; null if there is none.
     */
    public static String export(int kind, String name) throws IOException
    {
        Handle h = Handle.lookup(name, Schema.currentSchema(), kind);
        if (h == null)
            return null;
        try (InputStream in = h.inputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** standin_vm.share(name, value): publishes the text under the name in the current schema. */
    public static void share(String name, String value) throws NameInUseException
    {
        SharedDataHandle.create(name, null, new StringBuilder(value), true);
    }

    /** standin_vm.shared(name): the text published under the name, or null. */
    public static String shared(String name) throws ClassNotFoundException
    {
        SharedDataHandle h = Handle.lookupSharedData(name);
        return h == null ? null : h.access().toString();
    }
}
