package oracle.aurora.security;

import java.security.BasicPermission;

/**
 * A named permission of the server VM, such as "Debug", "HotLoader" or
 * "LoadClassInPackage.a.b"; a name ending in ".*" or "*" covers every name it prefixes.
 */
public class JServerPermission extends BasicPermission
{
  public static final Class theClass = JServerPermission.class;

  public JServerPermission(String name)
  {
    super(name);
  }

  /**
   * BasicPermission ignores actions, so this equals the one-argument form.
   */
  public JServerPermission(String name, String actions)
  {
    super(name, actions);
  }

  /**
   * Checks the permission of this name through the installed security manager, if any.
   */
  public static void check(String name)
  {
    SecurityManager sm = System.getSecurityManager();
    // With no security manager installed, every check passes silently.
    if (sm != null) sm.checkPermission(new JServerPermission(name));
  }
}
