// Stand-in for the host VM's Java security for code loaded from a schema: the host installs the
// project's security manager (EnvironmentSpecific.securityManager()), defines each class of a
// schema in its owner's protection domain (SchemaProtectionDomain: permissions from the policy
// table), and names the grant to give when that domain refuses (EnvironmentSpecific.instructionsFor).
package standin.vm;

import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.AccessController;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.security.SchemaProtectionDomain;
import oracle.aurora.vm.EnvironmentSpecific;

public class SchemaDomains
{
    /** The protection domain of the classes of schema owner; installs the security manager first. */
    public static ProtectionDomain domain(int owner)
    {
        install();
        return owner == Schema.SYSTEM_OWNER_NUMBER ? SchemaProtectionDomain.getSysProtectionDomain()
            : new Refusing(Schema.lookup(owner));
    }

    /**
     * Once per server: the host's own code (everything not loaded from a schema) holds every
     * permission, and the project's security manager checks the rest.
     */
    static synchronized void install()
    {
        if (System.getSecurityManager() != null)
            return;
        Policy.setPolicy(new Policy()
        {
            public boolean implies(ProtectionDomain domain, Permission permission)
            {
                return true;
            }

            public PermissionCollection getPermissions(CodeSource source)
            {
                Permissions all = new Permissions();
                all.add(new AllPermission());
                return all;
            }
        });
        SecurityManager sm = EnvironmentSpecific.securityManager();
        sm.checkPermission(new RuntimePermission("setSecurityManager"));   // loads what its checks use first
        System.setSecurityManager(sm);
        EnvironmentSpecific.setDoneBootStrap();   // the VM is up: the manager's checks apply from now on
    }

    /**
     * True when the check comes from the host's own work for the schema's code: a class of the
     * stand-in (its natives, the java command's class path) is called by that code, as the host's
     * natives are, which are not checked.
     */
    static boolean hostWork()
    {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s.map(f -> f.getDeclaringClass())
            .filter(c -> c.getName().startsWith("standin.") && c != SchemaDomains.class && c != Refusing.class
                         || c.getProtectionDomain() instanceof SchemaProtectionDomain)
            .findFirst()).map(c -> c.getName().startsWith("standin.")).orElse(false);
    }

    /** A schema's domain whose refusal says how to grant the permission. */
    static class Refusing extends SchemaProtectionDomain
    {
        Refusing(Schema schema)
        {
            super(schema);
        }

        /** Evaluated with the VM's rights (the host does it natively, not on the checked code's stack). */
        public boolean implies(Permission p)
        {
            return AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> {
                if (super.implies(p) || hostWork())
                    return true;
                throw new AccessControlException("access denied " + p + ": " + EnvironmentSpecific.instructionsFor(this, p), p);
            });
        }
    }
}
