package standin.db;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in database server part: the call specs of the PL/SQL packages the project calls. Each
 * maps "package.procedure" (lower case, without a leading "sys.") to "class.method", a public
 * static Java method: the project's own entry point where the tree has one, else a stand-in
 * method doing the host's work. Add a call spec with one line in the static block. The class is
 * loaded through StandinDb.loader. Parameters are converted from the PL/SQL values; an array
 * parameter (other than byte[]) given a bind is an OUT/IN OUT parameter: element 0 goes in and
 * comes back out. A function's result is the value of "? := package.function(...)".
 */
public class CallSpecs
{
    private static final Map<String, String> specs = new ConcurrentHashMap<String, String>();

    static
    {
        add("dbms_java.set_compiler_option", "standin.db.DbmsJava.setCompilerOption");
        add("ojds_context.mkcontext", "standin.db.Ojds.mkcontext");
        add("ojds_context.mkreference", "standin.db.Ojds.mkreference");
        add("ojds_context.addperm", "standin.db.Ojds.addperm");
        add("ojds_context.link", "standin.db.Ojds.link");
        add("ojds_context.relink", "standin.db.Ojds.relink");
        add("ojds_context.unlink", "standin.db.Ojds.unlink");
        add("ojds_context.rmEmptyCtx", "standin.db.Ojds.rmEmptyCtx");
        add("ojds_namespace.write", "oracle.aurora.jndi.ojds.Server.write");
        add("ojds_namespace.execute", "oracle.aurora.jndi.ojds.Server.execute");
        add("ojds_namespace.read", "standin.db.Ojds.read");
        add("dbms_debug_jdwp.connect_tcp", "standin.db.Ojds.connect_tcp");
        add("dbms_debug_jdwp.disconnect", "standin.db.Ojds.disconnect");
    }

    public static void add(String name, String target)
    {
        specs.put(name.toLowerCase(), target);
    }

    /**
     * Makes each "pkg.fn" the H2 function PKG.FN too, so that SQL can call it
     * ("select pkg.fn(?) from dual"); the driver drops a leading "sys.". Loaded on first use.
     */
    static void createAliases(Statement s) throws SQLException
    {
        for (Map.Entry<String, String> e : specs.entrySet())
        {
            String[] n = e.getKey().toUpperCase().split("\\.");
            if (n.length != 2)
                continue;
            s.execute("create schema if not exists \"" + n[0] + "\"");
            s.execute("drop alias if exists \"" + n[0] + "\".\"" + n[1] + "\"");
            s.execute("create force alias \"" + n[0] + "\".\"" + n[1] + "\" for '" + e.getValue() + "'");
        }
    }

    /** The target of a PL/SQL name, or null. */
    static String lookup(String name)
    {
        String n = name.toLowerCase();
        if (n.startsWith("sys."))
            n = n.substring(4);
        return specs.get(n);
    }
}
