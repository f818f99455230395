/*
 * Forwards every call to one VersionedObject built from the given connection, adding no state or
 * logic of its own.
 */
package oracle.aurora.rdbms.security;

import java.sql.Connection;

class DefinersVersionedObject {
  VersionedObject vo;
  DefinersVersionedObject (Connection connection) {
    vo = new VersionedObject(connection);
  }
  void refresh() {
    vo.refresh();
  }
  Object get() {
    return vo.get();
  }
  void prepareForReplace() {
    vo.prepareForReplace();
  }
  void replace(Object o) {
    vo.replace(o);
  }
}
