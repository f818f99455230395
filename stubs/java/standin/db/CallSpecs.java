// Stand-in database server part: the call specs of the PL/SQL packages the project calls.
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
        JavaDictionary.install();
        PolicyTables.install();
        Ojds.install();
        Ojvmjava.install();
    }

    public static void add(String name, String target)
    {
        specs.put(name.toLowerCase(), target);
        StandinDb.aliasAdded(name.toLowerCase(), target);
    }

    /**
     * Makes each "pkg.fn" the H2 function PKG.FN too, so that SQL can call it
     * ("select pkg.fn(?) from dual"); the driver drops a leading "sys.". Loaded on first use.
     */
    static void createAliases(Statement s) throws SQLException
    {
        for (Map.Entry<String, String> e : specs.entrySet())
            createAlias(s, e.getKey(), e.getValue());
    }

    static void createAlias(Statement s, String name, String target) throws SQLException
    {
        String[] n = name.toUpperCase().split("\\.");
        if (n.length != 2)
            return;
        s.execute("create schema if not exists \"" + n[0] + "\"");
        s.execute("drop alias if exists \"" + n[0] + "\".\"" + n[1] + "\"");
        s.execute("create force alias \"" + n[0] + "\".\"" + n[1] + "\" for '" + target + "'");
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
