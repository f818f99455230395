// Stand-in for the host's natives of oracle.aurora.rdbms.DbmsJava: roles from the database's
// grants, names, and the session's language.
package standin.vm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DbmsJavaNatives
{
    /** The roles granted to the owner (directly), and PUBLIC, which every user has. */
    public static int[] grantedRoles(int ownerNumber, boolean enabledOnly)
    {
        // enabledOnly is ignored, so every direct grant counts as enabled. Roles granted to a
        // granted role are not followed, though in Oracle such a role brings them along.
        String name = Store.ownerName(ownerNumber);
        List<Integer> roles = new ArrayList<Integer>();
        roles.add(1);
        try (PreparedStatement p = Store.prepare("select GRANTEDROLE from INFORMATION_SCHEMA.RIGHTS where GRANTEE = ?"
                                                 + " and GRANTEDROLE is not null", name);
             ResultSet r = p.executeQuery())
        {
            while (r.next())
            {
                int n = Store.ownerNumber(r.getString(1));
                if (n > 1 && !roles.contains(n))
                    roles.add(n);
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        int[] a = new int[roles.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = roles.get(i);
        return a;
    }

    /** SYS has every role and everyone has PUBLIC; else the role must be granted. */
    public static boolean hasRole_(int schemaNumber, int roleNumber)
    {
        if (schemaNumber == 0 || roleNumber == 1)
            return true;
        String user = Store.ownerName(schemaNumber);
        String role = Store.ownerName(roleNumber);
        return user != null && role != null && Store.isRole(roleNumber) && Store.granted(user, role);
    }

    /** The stand-in keeps names whole, so a long name is its own short name and the reverse. */
    public static String longName(String name)
    {
        return name;
    }

    public static String shortName(String name)
    {
        return name;
    }

    /** No jar is being loaded unless startLoadingJar is running. */
    public static String jarNameToPrepend()
    {
        return null;
    }

    // The jar functions, kept by the stand-in server as for its clients (standin.db.JavaDictionary);
    // the text of a failure goes to DbmsJava.jarLoadingRdbmsErrorMessage.

    public static int startLoadingJar(String name, oracle.aurora.rdbms.Schema schema, String path, int flags,
                                      java.io.InputStream contents)
    {
        String[] msg = new String[1];
        try
        {
            byte[] b = (contents == null ? null : contents.readAllBytes());
            return jar(standin.db.JavaDictionary.startLoadingJar(name, schema.toString(), path, flags, b, msg), msg);
        }
        catch (java.io.IOException | SQLException e)
        {
            return jar(-1, new String[] { e.getMessage() });
        }
    }

    public static int finishLoadingJar(int flags)
    {
        String[] msg = new String[1];
        try
        {
            return jar(standin.db.JavaDictionary.finishLoadingJar(flags, msg), msg);
        }
        catch (SQLException e)
        {
            return jar(-1, new String[] { e.getMessage() });
        }
    }

    public static int jarStatus(String name, oracle.aurora.rdbms.Schema schema)
    {
        String[] msg = new String[1];
        try
        {
            return jar(standin.db.JavaDictionary.jarStatus(name, schema.toString(), msg), msg);
        }
        catch (SQLException e)
        {
            return jar(-1, new String[] { e.getMessage() });
        }
    }

    public static int dropJar(String name, oracle.aurora.rdbms.Schema schema)
    {
        String[] msg = new String[1];
        try
        {
            return jar(standin.db.JavaDictionary.dropJar(name, schema.toString(), msg), msg);
        }
        catch (SQLException e)
        {
            return jar(-1, new String[] { e.getMessage() });
        }
    }

    private static int jar(int status, String[] msg)
    {
        oracle.aurora.rdbms.DbmsJava.jarLoadingRdbmsErrorMessage = msg[0];
        return status;
    }

    /**
     * The session's NLS language and territory (alter session set nls_language/nls_territory:
     * the variables @NLS_LANGUAGE, @NLS_TERRITORY), else the server's default locale as a
     * database language and territory (AMERICAN, AMERICA where it has none).
     */
    public static void getLangAndTerr(String[] langAndTerr)
    {
        oracle.gss.util.NLSLocale nls = oracle.gss.util.NLSLocale.getInstance();
        Object lang = Store.one("select @NLS_LANGUAGE"), terr = Store.one("select @NLS_TERRITORY");
        if (lang == null)
            lang = nls.getNLSLanguage(java.util.Locale.getDefault());
        if (terr == null)
            terr = nls.getNLSTerritory(java.util.Locale.getDefault());
        langAndTerr[0] = lang == null ? "AMERICAN" : lang.toString();
        langAndTerr[1] = terr == null ? "AMERICA" : terr.toString();
    }

    /** The jar kept whole under this name in the schema (loadjava -jarsasdbobjects, SYS.JAVAJAR$). */
    public static java.io.InputStream getJarStream(String name, oracle.aurora.rdbms.Schema schema) throws SQLException
    {
        byte[] b = Store.bytes("select DATA from SYS.JAVAJAR$ where OWNER = ? and NAME = ?", schema.toString(), name);
        if (b == null)
            throw new SQLException("ORA-04043: object " + name + " does not exist", "42000", 4043);
        return new java.io.ByteArrayInputStream(b);
    }
}
