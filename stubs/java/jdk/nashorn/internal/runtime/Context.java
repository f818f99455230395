// Stand-in for the host's patched script engine: only the code source of a script loaded from a
// schema resource, which JDK 17 and the standalone engine lack. Written from its callers
// (rdbms/DbmsJavaScript.ScriptResourceCS, rdbms/security/PolicyTable.getPermissions).
package jdk.nashorn.internal.runtime;

import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;

public final class Context {
  private Context() {}

  /** Code source of a script resource; subclasses name the schema that holds the script. */
  public abstract static class ScriptResourceCS extends CodeSource {
    protected ScriptResourceCS(URL url, CodeSigner[] signers) {
      super(url, signers);
    }

    public abstract String getSchemaName();
  }
}
