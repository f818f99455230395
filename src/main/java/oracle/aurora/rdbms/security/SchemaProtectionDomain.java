/*
 * Protection domain whose identity is a schema: the code source carries the schema, and
 * permissions come from the policy table's proxy for that schema. Equality and hashing use only
 * the schema, so two domains for the same schema are interchangeable as keys. implies consults the
 * policy first, then for SchemaJServerPermission falls back to that permission's implicit
 * collection for this domain's schema. Static helpers hand out the all-permitting system domain
 * for owner number 0 and cache one domain for each other schema.
 */
package oracle.aurora.rdbms.security;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.util.Hashtable;

import oracle.aurora.rdbms.Schema;


public class SchemaProtectionDomain extends ProtectionDomain
{
  static final int SYSTEM_OWNER_NUMBER = 0;
  public static final Class theClass = SchemaProtectionDomain.class;

  private static SchemaProtectionDomain sysProtectionDomain = null;
  private static AccessControlContext sysAccessControlContext = null;
  private static Hashtable schemaToDomain = new Hashtable();

  /**
   * The table is fetched on each construction rather than captured once, so each new domain uses
   * whatever table PolicyTableManager returns at that moment.
   */
  private static PolicyTableProxy.TableGetter getter 
  = new PolicyTableProxy.TableGetter()
    { public PolicyTable table() 
      { return PolicyTableManager.getTable(); }
    };

  public SchemaProtectionDomain(Schema schema)
  {
    super (
       new SchemaCodeSource(schema), 
       getter.table().getProxy(schema)
    );
  }

  public SchemaProtectionDomain(Schema schema, Class clazz)
  {
    super (
       new SchemaCodeSource(schema, clazz), 
       getter.table().getProxy(schema)
    );
  }

  public Schema getSchema()
  {
    return ((SchemaCodeSource)getCodeSource()).getSchema();
  }

  public int hashCode()
  {
    return getSchema().hashCode();
  }

  public boolean equals(Object rhs)
  {
    boolean result;

    // Domains that are not schema domains fall back to ProtectionDomain's equality.
    if (rhs instanceof SchemaProtectionDomain)
      result = getSchema().equals(((SchemaProtectionDomain)rhs).getSchema());
    else
      result = super.equals(rhs);

    return result;
  }

  public String toString()
  {
    return getSchema().toString();
  }

  public boolean implies(Permission p)
  {
    boolean result = super.implies(p);

    // Implicit permissions are consulted only after the policy proxy denies, so they can widen the
    // result but never narrow it.
    if (!result && p instanceof SchemaJServerPermission) {
      PermissionCollection tester = 
	((SchemaJServerPermission)p).implicitPermissions(getSchema());
      result = tester.implies(p);
    }
    return result;
  }

  public static SchemaProtectionDomain getSysProtectionDomain()
  {
    // Created on the first request and reused after that.
    if (sysProtectionDomain == null) sysProtectionDomain = new SysProtectionDomain();
    return sysProtectionDomain;
  }

  private static synchronized AccessControlContext getSysAccessControlContext()
  {
    if (sysAccessControlContext == null)
    {
      // A context containing only the system domain, so checks run under it are granted
      // everything.
      ProtectionDomain [] array = new ProtectionDomain [] { getSysProtectionDomain() };
      sysAccessControlContext = new AccessControlContext ( array );
    }
    return sysAccessControlContext;
  }

  private static SchemaProtectionDomain getProtectionDomain(Schema s)
  {
    SchemaProtectionDomain result;

    // Owner number 0 maps to the shared system domain, which is never stored in schemaToDomain.
    if (s.ownerNumber() == SYSTEM_OWNER_NUMBER)
      result = getSysProtectionDomain();
    else 
    {
      // The Hashtable lookup relies on Schema equality; a miss creates and stores a domain that
      // later calls reuse.
      result = (SchemaProtectionDomain)schemaToDomain.get(s);
      if (result == null)
      {
	result = new SchemaProtectionDomain(s);
	schemaToDomain.put(s, result);
      }
    }
    return result;
  }

  private static ProtectionDomain ownerProtectionDomain(int ownerNumber) 
  {
    if (ownerNumber == SYSTEM_OWNER_NUMBER) 
      return getSysProtectionDomain();
    else
      return new SchemaProtectionDomain(Schema.lookup(ownerNumber));
  }

  private static ProtectionDomain fabricateProtectionDomain(int owner) 
  {
    // Owner 0 is not special-cased here, unlike ownerProtectionDomain.
    return new SchemaProtectionDomain(Schema.lookup(owner));
  }

  private static ProtectionDomain fabricateProtectionDomain(int owner, Class clazz) 
  {
    return new SchemaProtectionDomain(Schema.lookup(owner), clazz);
  }

  private static boolean debugFlag()
  {
    return PolicyTableManager.getDebugLevel() > 3;
  }



}
