// Stand-in for the host VM's natives of oracle.aurora.rdbms.Schema: users and roles by name and
// owner number, from the stand-in's user table (Store).
package standin.vm;

import java.sql.SQLException;

import oracle.aurora.rdbms.Schema;
import oracle.sql.CHAR;

public class SchemaNatives
{
    /** The pseudo schemas of requests 1, 2 and 3 of lookupNumber(int). */
    private static final String[] REQUESTS = { null, "JAVASYSPRIV", "JAVAUSERPRIV", "OJVMSYS" };

    /** -3 (the login user) is the session's user; the flags refuse roles, PUBLIC or non-roles. */
    public static CHAR lookupName(int ownerNumber, boolean permitRole, boolean denyPublic, boolean denyNonRole,
                                  boolean[] isRole)
    {
        String name = ownerNumber == -3 ? Store.currentUser() : Store.ownerName(ownerNumber);
        int n = ownerNumber == -3 ? Store.ownerNumber(name) : ownerNumber;
        if (name == null || !allowed(n, permitRole, denyPublic, denyNonRole, isRole))
            return null;
        return chars(name);
    }

    /** A null name is the current schema; an unknown or refused name gives -1. */
    public static int lookupNumber(CHAR name, boolean permitRole, boolean denyPublic, boolean denyNonRole,
                                   boolean[] isRole)
    {
        int n = Store.ownerNumber(name == null ? Store.currentUser() : name.toString());
        return n >= 0 && allowed(n, permitRole, denyPublic, denyNonRole, isRole) ? n : -1;
    }

    public static int lookupNumber(int request)
    {
        return request > 0 && request < REQUESTS.length ? Store.ownerNumber(REQUESTS[request]) : -1;
    }

    /** No editions here: the base schema is the schema itself. */
    public static int initializeEditionInfo(Schema schema, Object holder)
    {
        return schema.ownerNumber();
    }

    /**
     * Whether to_user may run code with the rights of on_user. The stand-in keeps no grants of
     * INHERIT PRIVILEGES, so every user has the host's default one, to PUBLIC: the check passes.
     * Action 2 (CIP_SIGNAL) signals without checking.
     */
    public static boolean checkInheritPrivileges_(int onUserId, int toUserId, int action)
    {
        if (action == 2)
            throw new SecurityException("ORA-06598: insufficient INHERIT PRIVILEGES privilege");
        return true;
    }

    private static boolean allowed(int n, boolean permitRole, boolean denyPublic, boolean denyNonRole,
                                   boolean[] isRole)
    {
        boolean role = Store.isRole(n);
        if (isRole != null)
            isRole[0] = role;
        if (n == Schema.PUBLIC_OWNER_NUMBER)
            return !denyPublic;
        return role ? permitRole : !denyNonRole;
    }

    static CHAR chars(String s)
    {
        try
        {
            return new CHAR(s, CHAR.DEFAULT_CHARSET);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
