/*
 * Declares the contract for entries kept in the persistent namespace: rights checks, the node
 * number and how to bind it under a parent. Its constants give every implementer the public schema
 * name, the system schema and one shared namespace instance, `db`.
 */
package oracle.aurora.jndi.ojds;

import java.security.AccessController;
import java.security.PrivilegedAction;

import oracle.aurora.rdbms.Schema;
import oracle.sql.NUMBER;

public interface OjdsStorable {

  static final String publicSchemaName = Schema.publicSchema.getName();

  static final Schema theSystemSchema = Schema.systemSchema;

  /**
   * Created once when the interface is initialized, under doPrivileged; a construction failure is
   * rethrown as an Error, which makes initialization of the interface fail.
   */
  static final OjdsServerNamespace db = (OjdsServerNamespace)
          AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
              try {
                return new OjdsServerNamespace();
              } catch (Exception e) {
                throw new Error(
                        "Fatal internal Ojds namespace error", e);
              }
            }
          });

  NamespaceBinding binding(NUMBER parent, String name);

  public boolean check_execute_rights() throws PersistentStoreException;

  public boolean check_read_rights() throws PersistentStoreException;

  public boolean check_write_rights() throws PersistentStoreException;

  NUMBER node();
}
