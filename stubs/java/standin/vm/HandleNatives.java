// Stand-in for the host VM's natives of oracle.aurora.rdbms.Handle: schema objects as rows of the
// stand-in's object store (Store, SYS.JAVAOBJ$), the row number being the handle's index.
package standin.vm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.ModifyPermissionException;
import oracle.aurora.rdbms.NameInUseException;
import oracle.aurora.rdbms.ObjectTypeChangedException;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.WouldReplaceException;

import standin.db.JavaDictionary;
import standin.db.JavaResolution;

public class HandleNatives
{
    /**
     * A jar member's name may come as "///jar///name" or, from a resolver walk, as "jar///name";
     * it is kept in the first form. A class may be found through a synonym (classRow).
     */
    public static boolean lookup_(String name, int ownerNumber, int type, Object holder)
    {
        if (name.indexOf("///") > 0)
            name = "///" + name;
        if (type == 29)
        {
            long[] row = classRow(ownerNumber, name);
            return row != null && fill(row[0], holder);
        }
        try (PreparedStatement p = Store.prepare("select OBJ#, MTIME from SYS.JAVAOBJ$ where OWNER# = ? and NAME = ?"
                                                 + " and TYPE# = ?", ownerNumber, name, type);
             ResultSet r = p.executeQuery())
        {
            if (!r.next())
                return false;
            Store.fill(holder, r.getLong(1), name, ownerNumber, type, r.getTimestamp(2));
            return true;
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The row number of the handle's object; ObjectTypeChangedException if it is gone. */
    static long obj(Handle h)
    {
        long obj = (Long)Store.get(h, "index");
        if (Store.one("select OBJ# from SYS.JAVAOBJ$ where OBJ# = ? and TYPE# = ?", obj, h.type()) == null)
            throw new ObjectTypeChangedException(h + " no longer exists");
        return obj;
    }

    /** Objects may be changed by their owner and by SYS, also through DefinersVersionedObject (SYS's rights). */
    static void checkModify(int owner, String what)
    {
        String user = Store.currentUser();
        int n = Store.ownerNumber(user);
        if (n != owner && n != Schema.SYSTEM_OWNER_NUMBER && StackWalker.getInstance().walk(s -> s.noneMatch(
                f -> f.getClassName().equals("oracle.aurora.rdbms.security.DefinersVersionedObject"))))
            throw new ModifyPermissionException(user + " may not modify " + what);
    }

    static void checkModify(Handle h)
    {
        checkModify(h.schema().ownerNumber(), h.toString());
    }

    /**
     * Creates or replaces the object's row (flags: 2 replace) and fills the holder; gives the row
     * number. NameInUseException if it exists and may not be replaced.
     */
    static long create(String name, int owner, int type, byte[] data, int flags, boolean replace,
                       String[] patterns, int[] owners, String refs, Object holder)
    {
        String what = Store.ownerName(owner) + "." + name;
        checkModify(owner, what);
        Object old = Store.one("select OBJ# from SYS.JAVAOBJ$ where OWNER# = ? and NAME = ? and TYPE# = ?",
                               owner, name, type);
        if (old != null && !replace)
            throw new NameInUseException(what + " already exists");
        if (old != null && type == 29
            && Store.one("select SOURCE# from SYS.JAVAOBJ$ where OBJ# = ?", old) != null)
            throw new WouldReplaceException(what + " was made from a source and would be replaced");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String resolver = resolver(patterns, owners);
        if (old == null)
            Store.update("insert into SYS.JAVAOBJ$ (OWNER#, NAME, TYPE#, DATA, STATUS, FLAGS, RESOLVER, REFS, MTIME)"
                         + " values (?, ?, ?, ?, 0, ?, ?, ?, ?)", owner, name, type, data, flags, resolver, refs, now);
        else
            Store.update("update SYS.JAVAOBJ$ set DATA = ?, STATUS = 0, FLAGS = ?, RESOLVER = ?, REFS = ?, MTIME = ?"
                         + " where OBJ# = ?", data, flags, resolver, refs, now, old);
        long obj = ((Number)Store.one("select OBJ# from SYS.JAVAOBJ$ where OWNER# = ? and NAME = ? and TYPE# = ?",
                                      owner, name, type)).longValue();
        Store.fill(holder, obj, name, owner, type, now);
        if (type == 29)
            ((VmLoader)HandleNatives.class.getClassLoader()).forget(owner);
        return obj;
    }

    static String resolver(String[] patterns, int[] owners)
    {
        if (patterns == null)
            return null;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < patterns.length; i++)
            b.append(owners[i]).append(' ').append(patterns[i]).append('\n');
        return b.toString();
    }

    public static int status_(Handle h)
    {
        return ((Number)Store.one("select STATUS from SYS.JAVAOBJ$ where OBJ# = ?", obj(h))).intValue();
    }

    /**
     * Marks the object valid if every class it refers to is found through its resolver, in the
     * database or among the VM's own classes, else records the names not found in user_errors;
     * gives the new status.
     */
    public static int resolve_(Handle h)
    {
        long obj = obj(h);
        checkModify(h);
        if (h.type() == 28)
            return standin.compiler.ServerCompile.compile(h);
        List<String> errors = h.type() != 29 ? new ArrayList<String>() : JavaResolution.unresolved(
            Store.bytes("select DATA from SYS.JAVAOBJ$ where OBJ# = ?", obj), n -> find(h, n) != null || systemClass(n));
        int status = errors.isEmpty() ? 1 : 0;
        Store.update("update SYS.JAVAOBJ$ set STATUS = ? where OBJ# = ?", status, obj);
        setErrors(h, errors);
        return status;
    }

    /** Replaces the object's lines in user_errors. */
    static void setErrors(Handle h, List<String> lines)
    {
        try
        {
            JavaDictionary.setErrors(h.schema().toString(), h.name(), h.type(), lines);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The row (OBJ#, OWNER#) of a class found through the handle's resolver, or null. */
    static long[] find(Handle h, String className)
    {
        String resolver = (String)Store.one("select RESOLVER from SYS.JAVAOBJ$ where OBJ# = ?", obj(h));
        if (resolver == null)
            resolver = h.schema().ownerNumber() + " *\n1 *\n";
        for (String term : resolver.split("\n"))
        {
            int sp = term.indexOf(' ');
            String pattern = term.substring(sp + 1);
            if (pattern.equals("*") || pattern.endsWith("*") && className.startsWith(pattern.substring(0, pattern.length() - 1))
                || pattern.equals(className))
            {
                long[] row = classRow(Integer.parseInt(term.substring(0, sp)), className);
                if (row != null)
                    return row;
            }
        }
        return null;
    }

    /**
     * The row (OBJ#, OWNER#) of the class of that name in the owner's schema, or else of the class
     * a synonym of that name there stands for (PUBLIC's synonyms); null if neither.
     */
    static long[] classRow(int owner, String name)
    {
        try (PreparedStatement p = Store.prepare("select 0, OBJ#, OWNER# from SYS.JAVAOBJ$ where OWNER# = ? and NAME = ? and TYPE# = 29"
                                                 + " union all select 1, c.OBJ#, c.OWNER# from SYS.JAVAOBJ$ s join SYS.JAVAOBJ$ c"
                                                 + " on c.OWNER# = s.TARGETOWNER# and c.NAME = s.TARGET and c.TYPE# = 29"
                                                 + " where s.OWNER# = ? and s.NAME = ? and s.TYPE# = 5 order by 1",
                                                 owner, name, owner, name);
             ResultSet r = p.executeQuery())
        {
            return r.next() ? new long[] { r.getLong(2), r.getLong(3) } : null;
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** True for the classes the VM has without the database (the JDK, the server's own). */
    static boolean systemClass(String slashName)
    {
        return HandleNatives.class.getClassLoader().getResource(slashName + ".class") != null;
    }

    public static void drop_(Handle h, boolean dropDerived)
    {
        long obj = obj(h);
        checkModify(h);
        if (dropDerived)
            Store.update("delete from SYS.JAVAOBJ$ where SOURCE# = ?", obj);
        else
            Store.update("update SYS.JAVAOBJ$ set SOURCE# = null where SOURCE# = ?", obj);
        Store.update("delete from SYS.JAVAEXEC$ where OBJ# = ?", obj);
        Store.update("delete from SYS.JAVAOBJ$ where OBJ# = ?", obj);
        if (h.type() == 28 || h.type() == 29)
            setErrors(h, new ArrayList<String>());
    }

    private static List<String[]> terms(Handle h)
    {
        String resolver = (String)Store.one("select RESOLVER from SYS.JAVAOBJ$ where OBJ# = ?", obj(h));
        if (resolver == null)
            return null;
        List<String[]> l = new ArrayList<String[]>();
        for (String term : resolver.split("\n"))
            if (!term.isEmpty())
                l.add(term.split(" ", 2));
        return l;
    }

    public static String[] resolverPatterns(Handle h)
    {
        List<String[]> l = terms(h);
        if (l == null)
            return null;
        String[] p = new String[l.size()];
        for (int i = 0; i < p.length; i++)
            p[i] = l.get(i)[1];
        return p;
    }

    public static int[] resolverOwners(Handle h)
    {
        List<String[]> l = terms(h);
        if (l == null)
            return null;
        int[] o = new int[l.size()];
        for (int i = 0; i < o.length; i++)
            o[i] = Integer.parseInt(l.get(i)[0]);
        return o;
    }

    public static void setResolver_(Handle h, String[] patterns, int[] ownerNumbers)
    {
        long obj = obj(h);
        checkModify(h);
        Store.update("update SYS.JAVAOBJ$ set RESOLVER = ?, STATUS = 0 where OBJ# = ?", resolver(patterns, ownerNumbers), obj);
    }

    public static void setDefiners_(Handle h, boolean definers)
    {
        long obj = obj(h);
        checkModify(h);
        Store.update("update SYS.JAVAOBJ$ set FLAGS = bitand(FLAGS, 30) + ? where OBJ# = ?", definers ? 1 : 0, obj);
    }

    /** The owner, SYS, and grantees (a user, PUBLIC, or a role the user has) may execute. */
    public static boolean hasExecutePrivilege_(Handle h, int ownerNumber)
    {
        long obj = obj(h);
        if (ownerNumber == h.schema().ownerNumber() || ownerNumber == Schema.SYSTEM_OWNER_NUMBER)
            return true;
        String user = Store.ownerName(ownerNumber);
        try (PreparedStatement p = Store.prepare("select GRANTEE# from SYS.JAVAEXEC$ where OBJ# = ?", obj);
             ResultSet r = p.executeQuery())
        {
            while (r.next())
            {
                int g = r.getInt(1);
                if (g == ownerNumber || g == Schema.PUBLIC_OWNER_NUMBER
                    || user != null && Store.isRole(g) && Store.granted(user, Store.ownerName(g)))
                    return true;
            }
            return false;
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void setExecutePrivilege(Handle h, int ownerNumber, boolean grant)
    {
        long obj = obj(h);
        checkModify(h);
        Store.update("delete from SYS.JAVAEXEC$ where OBJ# = ? and GRANTEE# = ?", obj, ownerNumber);
        if (grant)
            Store.update("insert into SYS.JAVAEXEC$ values (?, ?)", obj, ownerNumber);
    }

    /** Stored objects are never part of the VM's bootstrap set here. */
    public static boolean classesBinP(Handle h)
    {
        obj(h);
        return false;
    }

    public static String jarName(Handle h)
    {
        return (String)Store.one("select JAR from SYS.JAVAOBJ$ where OBJ# = ?", obj(h));
    }

    public static boolean derivedFrom_(Handle h, Object holder)
    {
        Object src = Store.one("select SOURCE# from SYS.JAVAOBJ$ where OBJ# = ?", obj(h));
        return src != null && fill(((Number)src).longValue(), holder);
    }

    /** Fills the holder from row obj; false if there is no such row. */
    static boolean fill(long obj, Object holder)
    {
        try (PreparedStatement p = Store.prepare("select NAME, OWNER#, TYPE#, MTIME from SYS.JAVAOBJ$ where OBJ# = ?", obj);
             ResultSet r = p.executeQuery())
        {
            if (!r.next())
                return false;
            Store.fill(holder, obj, r.getString(1), r.getInt(2), r.getInt(3), r.getTimestamp(4));
            return true;
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
