/*
 * Changes the owner of an OJDS ProtectedObject to a named schema, optionally for a whole context
 * tree. invoke resolves the target through its parent with lookupLink, checks that both the schema
 * and the object exist, and passes them to chown. chown sets the owner and, with -R, repeats for
 * each child of a context.
 */
package oracle.aurora.server.tools.shell;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.aurora.jndi.ojds.ProtectedObject;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.util.tools.ToolException;

public class Chown extends ToolImpl {
    public Name       name;
    public String schema;
    public boolean     recurse = false;

    public Chown () { }

    public Chown (String owner, String n) throws ToolException {
      schema = owner;
      try {
        name = wd.parse(n);
      } catch (NamingException ne) { throw new ToolException(ne); }
      invoke();
    }

    /**
     * A non-OJDS object is reported through error with its name rather than thrown as a
     * ToolException, and recursion is attempted only after that.
     */
    protected void chown (String name, Object object, Schema s)
            throws ToolException {
      try {
        ProtectedObject p_obj = (ProtectedObject) object;
        p_obj.setOwner(s);
      }
      catch (ClassCastException e) {
        error("not supported for other than OJDS namespace: " + name);
      }
      catch (NoPermissionException e) { error(e.getMessage()); }
      catch (NamingException e) {
        fail2("CANNOT_CHOWN", name.toString(), e.toString());
      }

      if (recurse) {
        try {
          // A target that is not a Context ends recursion for that branch, and the same Schema is
          // applied to every descendant.
          Context ctx = (Context) object;
          NamingEnumeration list = ctx.list("");
          while (list.hasMore()) {
            NameClassPair b = (NameClassPair) list.nextElement();
            chown(b.getName(), ctx.lookupLink(b.getName()), s);
          }
        }
        catch (ClassCastException e) { /* not a context: nothing to recurse into */ return; }
        catch (NoPermissionException e) { error(e.getMessage());}
        catch (NamingException e) {
          fail2("CANNOT_LIST", name.toString(), e.toString());
        }
      }
    }

    public void invoke () throws ToolException {
      try {

        Context dir = wd.lookupParent(name);
        Object o = dir.lookupLink(wd.last(name));
        Schema s = Schema.lookup(schema);
        if (s == null) fail1("NO_SUCH_USER", schema);
        if (o == null) fail1("INVALID_OBJECT", name.toString());
        chown(wd.last(name).toString(), o, s);
      } catch (NoPermissionException e) { error(e.getMessage());
      } catch (NamingException e) {
        fail2("CANNOT_CHOWN", name.toString(), e.getMessage());
      }
    }

    /**
     * Accepts owner and name, or -R followed by owner and name. Only two or three arguments are
     * allowed, and -R requires exactly three.
     */
    protected void parseArgs (String[] argv) throws NamingException {
      if ((argv.length < 2) | (argv.length > 3)) error(usage());
      if (argv[0].equals("-R")) {
        recurse = true;
        if (argv.length != 3) error(usage());
        schema = argv[1];
        name = wd.parse(argv[2]);
      } else {
        if (argv.length != 2) error (usage());
        schema = argv[0];
        name = wd.parse(argv[1]);
      }
    }
}
