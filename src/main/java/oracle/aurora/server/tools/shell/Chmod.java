/*
 * Adds or removes read, write and execute grantees on an OJDS ProtectedObject, optionally across a
 * whole context tree. Arguments come either from parseArgs or from a constructor that fills the
 * six grantee arrays and calls invoke at once. invoke resolves the target with lookupLink on its
 * parent, and chmod applies each right whose add or remove list is non-empty. Each setXRights
 * method reads the current grantees, merges them and writes the result back. Objects outside the
 * OJDS namespace are rejected with a ToolException.
 */
package oracle.aurora.server.tools.shell;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.aurora.jndi.ojds.ProtectedObject;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.util.tools.ToolException;

public class Chmod extends ToolImpl {
  /**
   * Set by -R; when true, chmod descends into every child of a context target.
   */
  public boolean recurse = false;
  public Name name;
  /**
   * Grantee names for each right and direction. An empty array leaves that side unchanged, which
   * is why the constructors turn null into an empty array instead of leaving null.
   */
  public String[] read_add = new String[0];
  public String[] write_add = new String[0];
  public String[] execute_add = new String[0];
  public String[] read_remove = new String[0];
  public String[] write_remove = new String[0];
  public String[] execute_remove = new String[0];

    public Chmod () { }

    public Chmod (WorkingDirectory _wd, String n,
                  String[] r_add, String[] r_remove,
                  String[] w_add, String[] w_remove,
                  String[] e_add, String[] e_remove) throws NamingException {
      wd = _wd;
      name = wd.parse(n);
      String[] nullArray = new String[0];
      read_add = r_add == null
          ? nullArray
          : r_add;
      read_remove = r_remove == null
          ? nullArray
          : r_remove;
      write_add = w_add == null
          ? nullArray
          : w_add;
      write_remove = w_remove == null
          ? nullArray
          : w_remove;
      execute_add = e_add == null
          ? nullArray
          : e_add;
      execute_remove = e_remove == null
          ? nullArray
          : e_remove;
      // Because invoke runs here, constructing the object performs the change; callers have no
      // separate step.
      invoke();
    }

    public Chmod (WorkingDirectory _wd, Name n,
                  String[] r_add, String[] r_remove,
                  String[] w_add, String[] w_remove,
                  String[] e_add, String[] e_remove) throws NamingException {
      wd = _wd;
      name = n;
      String[] nullArray = new String[0];
      read_add = r_add == null
          ? nullArray
          : r_add;
      read_remove = r_remove == null
          ? nullArray
          : r_remove;
      write_add = w_add == null
          ? nullArray
          : w_add;
      write_remove = w_remove == null
          ? nullArray
          : w_remove;
      execute_add = e_add == null
          ? nullArray
          : e_add;
      execute_remove = e_remove == null
          ? nullArray
          : e_remove;
      invoke();
    }

    public Chmod (WorkingDirectory _wd, String n,
                  String r_add, String r_remove,
                  String w_add, String w_remove,
                  String e_add, String e_remove) throws NamingException {
      wd = _wd;
      name = wd.parse(n);
      // Each string is a comma-separated grantee list, and null is treated as the empty string
      // before parsing.
      read_add = parseCommaDelimited( r_add == null
          ? ""
          : r_add );
      read_remove = parseCommaDelimited( r_remove == null
          ? ""
          : r_remove );
      write_add = parseCommaDelimited( w_add == null
          ? ""
          : w_add );
      write_remove = parseCommaDelimited( w_remove == null
          ? ""
          : w_remove );
      execute_add = parseCommaDelimited( e_add == null
          ? ""
          : e_add );
      execute_remove = parseCommaDelimited( e_remove == null
          ? ""
          : e_remove );
      invoke();
    }

    protected boolean changeExecute () {
      return execute_add.length > 0 || execute_remove.length > 0;
    }

    protected boolean changeRead () {
      return read_add.length > 0 || read_remove.length > 0;
    }

    protected boolean changeWrite () {
      return write_add.length > 0 || write_remove.length > 0;
    }

    protected void chmod (String name, Object object) throws ToolException {
      // Only rights with a pending add or remove are touched, so a read-only change leaves write
      // and execute grants as they were.
      try {
        ProtectedObject p_obj = (ProtectedObject)
            object;
        if (changeRead())    setReadRights    (p_obj);
        if (changeWrite())   setWriteRights   (p_obj);
        if (changeExecute()) setExecuteRights (p_obj);
      } catch (ClassCastException e) {
        // This throws before the recursive step, so one non-OJDS object stops the walk rather than
        // being skipped.
        throw new ToolException ("not supported for other than OJDS namespace");
      } catch (NamingException e) {
        fail2("CANNOT_CHMOD", name.toString(), e.getMessage());
      }

      if (recurse) {
        try {
          // A child that is not a Context ends recursion for that branch only. Children are
          // fetched with lookupLink, so a link is handled as an entry and not followed.
          Context ctx = (Context) object;
          NamingEnumeration list = ctx.list("");
          while (list.hasMoreElements()) {
            NameClassPair b = (NameClassPair) list.nextElement();
            chmod(b.getName(), ctx.lookupLink(b.getName()));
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
        // Calling lookupLink on the parent fetches the last component itself, without following it
        // if it is a link.
        Object o = dir.lookupLink(wd.last(name));
        chmod(wd.last(name).toString(), o);
      } catch (ToolException e) {
        error(e.getMessage());
      } catch (NamingException e) {
        fail2("CANNOT_CHMOD", name.toString(), e.getMessage());
      }
    }

    /**
     * Builds base plus add minus remove as a set keyed by Schema, so duplicates collapse and a
     * grantee in both add and remove ends up removed. Example: base {A,B}, add {C}, remove {A}
     * gives {B,C}; removing D instead is reported through GRANTEE_EXIST_NOT. The result follows
     * Hashtable key order, not the order of base.
     */
    private Schema[] merge (Schema[] base, Schema[] add, Schema[] remove)
        throws ToolException {
      Hashtable set = new Hashtable();
      for (int i = 0; i < base.length; i++) set.put(base[i], base[i]);
      for (int i = 0; i < add.length; i++) set.put(add[i], add[i]);
      for (int i = 0; i < remove.length; i++) {
        if (set.containsKey(remove[i])) set.remove(remove[i]);
        else fail1("GRANTEE_EXIST_NOT", remove[i].toString());
      }
      Enumeration e = set.keys();
      Schema[] rslt = new Schema[set.size()];
      for (int i = 0; i < rslt.length; i++) {
        rslt[i] = (Schema) e.nextElement();
      }
      return rslt;
    }

    /**
     * Accepts either mode, grantees, name or -R, mode, grantees, name; any other argument count is
     * reported with the usage text.
     */
    protected void parseArgs (String[] argv) throws NamingException {
      if (argv.length == 4) {
        if (!argv[0].equals("-R")) error(usage());
        recurse = true;
      }
      int extra = (recurse)? 1 : 0;
      if (argv.length != 3 + extra) error(usage());
      String[] grantee = parseCommaDelimited(argv[1+extra]);
      name = wd.parse(argv[2+extra]);

      // Bits 3, 2 and 1 stand for read, write and execute. Letters go into the add set until a '-'
      // switches to the remove set, and a '+' switches back. Example: "r-w" sets add bit 3 and
      // remove bit 2, so the grantees gain read and lose write.
      BitSet addbits = new BitSet(3);
      BitSet rmvbits = new BitSet(3);
      BitSet rwxbits = addbits;
      for (int i = 0; i < argv[0+extra].length(); i++)
        switch (argv[0+extra].charAt(i)) {
        case '+': rwxbits = addbits; break;
        case '-': rwxbits = rmvbits; break;
        case 'e':
        case 'x': rwxbits.set(1); break;
        case 'r': rwxbits.set(3); break;
        case 'w': rwxbits.set(2); break;
        default: error(usage()); break;
        }

      // The same grantee list is used for every right the mode string selected.
      if (addbits.get(3)) read_add    = grantee;
      if (addbits.get(2)) write_add   = grantee;
      if (addbits.get(1)) execute_add = grantee;

      if (rmvbits.get(3)) read_remove    = grantee;
      if (rmvbits.get(2)) write_remove   = grantee;
      if (rmvbits.get(1)) execute_remove = grantee;
    }


    protected void setExecuteRights (ProtectedObject o) throws ToolException {
      try {
        // The current grants are read from the object each time, so the change is applied to what
        // the object holds now.
        Schema[] new_rights = merge(o.getExecuteRights(),
                                    rightsToUsers(execute_add),
                                    rightsToUsers(execute_remove));
        o.setExecuteRights(new_rights);
      } catch (NamingException e) {
        fail2("CANNOT_CHMOD", name.toString(), e.getMessage());
      }
    }


    protected void setReadRights (ProtectedObject o) throws ToolException {
      try {
        Schema[] new_rights = merge(o.getReadRights(),
                                    rightsToUsers(read_add),
                                    rightsToUsers(read_remove));
        o.setReadRights(new_rights);
      } catch (NamingException e) {
        fail2("CANNOT_CHMOD", name.toString(), e.getMessage());
      }
    }


    protected void setWriteRights (ProtectedObject o) throws ToolException {
      try {
        Schema[] new_rights = merge(o.getWriteRights(),
                                    rightsToUsers(write_add),
                                    rightsToUsers(write_remove));
        o.setWriteRights(new_rights);
      } catch (NamingException e) {
        fail2("CANNOT_CHMOD", name.toString(), e.getMessage());
      }
    }
}
