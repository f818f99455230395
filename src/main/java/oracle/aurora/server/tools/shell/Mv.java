package oracle.aurora.server.tools.shell;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * An mv command for the Aurora Shell.
 */

public class Mv extends ToolImpl {

  /**
   * The original name of the object.
   */
  public Name from;

  /**
   * The destination name of the object.
   */
  public Name to;

  /**
   * Invoke this tool
   */
  public void invoke() throws NamingException {
    try { 

	Context fromDir = wd.lookupParent(from);
	Context toDir   = wd.lookupParent(to);
    
	Object o    = fromDir.lookupLink(wd.last(from));
        // An unbound target is looked up as null: the object is bound under that name.
        Object toObj = null;
        try { toObj = wd.lookupLink(to); } catch (NameNotFoundException e) { }
         // Moving a name onto itself is a no-op; without this check the unbind at the end would
         // delete the object.
         if (wd.transform(from).equals(wd.transform(to)))
	  return;

	if (toObj != null) {
	    // When the target is a directory the object moves into it under its own last name,
	    // replacing an entry of that name if one exists.
	    if (toObj instanceof Context) {
		// Moving an entry into the directory that already holds it leaves it where it is.
		if (wd.lead(wd.transform(from)).equals(wd.transform(to)))
		  return;
		try {
		    ((Context) toObj).lookupLink(wd.last(from));
		    ((Context) toObj).rebind((wd.last(from)), o);
		} catch (NamingException e) {
		    ((Context) toObj).bind((wd.last(from)), o);
		}
        } else {
            // A directory cannot overwrite a non-directory target.
            if (o instanceof Context) {
                fail1("MOVE_ERROR", from.toString());
        }
            toDir.rebind(wd.last(to), o);
        }
	} else {
	    toDir.bind(wd.last(to), o);
	}
	// The source is unbound only after the new binding succeeded, so a failed bind leaves the
	// original in place.
	fromDir.unbind(wd.last(from));
	
   } catch (NamingException e) {
      fail3("CANNOT_MOVE", from.toString(), to.toString(), e.getMessage());
   }
  }

  /**
   * Parse the command-line arguments.
   */
  protected void parseArgs (String[] argv) throws NamingException {


    if (argv.length != 2) {
      error(usage());
    }
 
    from = wd.parse(argv[0]);
    to = wd.parse(argv[1]);

  }
}
