/*
 * Creates one or more directories in the shell's naming tree, optionally creating missing
 * ancestors and setting read, write and execute rights on each directory it makes. Names come from
 * a constructor or from parseArgs, which reads an optional leading -path or -p switch. invoke
 * resolves each name against the working directory wd and, when createPath is set, builds missing
 * ancestors through the recursive ensureParent. It then creates the final subcontext under its
 * parent. Rights are applied only when grants is set and the created object is a ProtectedObject.
 */
package oracle.aurora.server.tools.shell;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import oracle.aurora.jndi.ojds.ProtectedObject;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.util.tools.ToolException;

/** A mkdir command for the Aurora Shell.
 */

public class Mkdir extends ToolImpl {


  /** The name to the directory to create
   */
  public Name[] dirName;

  /** Whether the createPath switch is set
   */
  public boolean createPath = false; 

  /** Whether to grant rights for the directory
   */
  private boolean grants = false;

  /** The users for whom to grant read rights */
  private Schema[] rGrants = null;
  /** The users for whom to grant write rights */
  private Schema[] wGrants = null;
  /** The users for whom to grant execute rights */
  private Schema[] xGrants = null;

  //-----< mkdir >------------------------------------------------------------

  public Mkdir () { } 

  /**
   * Stores the given array itself as the list of directories to create; no grants are set.
   */
  public Mkdir (Name[] name, boolean createpath) throws NamingException { 
    createPath = createpath; 
    dirName = name;
  }
  
  public Mkdir (String name, boolean createpath) throws NamingException { 
    createPath = createpath; 
    dirName = new Name[1];
    // A single name parsed with PARSER and not yet resolved against wd; invoke transforms it
    // later.
    dirName[0] = PARSER.parse(name);
  }

  /**
   * A null r, w or x array leaves that right unset, so invoke skips it even when grants is true.
   */
  public Mkdir (String name, boolean createpath, boolean grants, 
      String[] r, String[] w, String[] x)
      throws NamingException {

    this (name, createpath);
    this.grants = grants;
    if (r != null) this.rGrants = rightsToUsers(r);
    if (w != null) this.wGrants = rightsToUsers(w);
    if (x != null) this.xGrants = rightsToUsers(x);
  }
  
  public Mkdir (Name name, boolean createpath) throws NamingException { 
    createPath = createpath; 
    dirName = new Name[1];
    dirName[0] = name;
  }
  
  public Mkdir (Name name, boolean createpath, boolean grants, 
      String[] r, String[] w, String[] x)
      throws NamingException { 

    this (name, createpath);
    this.grants = grants;
    if (r != null) this.rGrants = rightsToUsers(r);
    if (w != null) this.wGrants = rightsToUsers(w);
    if (x != null) this.xGrants = rightsToUsers(x);
  }

 /**
  * Creates parentDir and, depth first, any missing ancestors above it, but only when createPath is
  * set. For example, to make /a/b/c when only /a exists, invoke calls this with /a/b. Its parent
  * /a is found, so no recursion happens, and b is created under /a.
  */
 protected void ensureParent(Name parentDir) throws NamingException {
    if (createPath){
      Name parentparent = wd.lead(parentDir);
	    if (!parentparent.isEmpty()) {
	      try {
          wd.lookup(parentparent);
	      } catch (NameNotFoundException e) {
          // Only a NameNotFoundException triggers recursion, so the grandparent is created before
          // parentDir is bound under it.
          ensureParent(parentparent);
	      }
	    }

	    Object o = null;

	    try {
  	    Name child = wd.last(parentDir);
        Context parent = null;
        try {
          parent = (Context) wd.lookup(parentparent);
        } catch (ClassCastException e){
          NamingException ex = new NotContextException("Not a Context: " + parentparent);
          ex.setRootCause(e);
          throw ex;
        }
  	    // The new subcontext gets the same rights as the final directory, because the grant fields
  	    // are shared by every created level.
  	    o = parent.createSubcontext(child);
      } catch (NamingException e) {
   	      fail1("CANNOT_CREATE_DIRECTORY", e.getMessage());
      }
      try {
        ProtectedObject po = (ProtectedObject) o;
        if (grants) {
          if (rGrants != null) po.setReadRights(rGrants);
          if (wGrants != null) po.setWriteRights(wGrants);
          if (xGrants != null) po.setExecuteRights(xGrants);
        }
  	  } catch (ClassCastException e) { }
	  }
  }
 

  //-----< invoke() >---------------------------------------------------------

  public void invoke() throws NamingException {

    for (int i = 0; i < dirName.length; i++) {
      
      Name transform = wd.transform(dirName[i]);
      Name parentDir = wd.lead(transform);

      // An empty or root parent always exists, so there is nothing to look up or create above the
      // name.
      if (!parentDir.isEmpty() && !parentDir.toString().equals("/")) {
        try {
          wd.lookup(parentDir);
        } catch (NamingException e) {
          // Without -path, a missing parent is reported as a failure rather than created.
          if (createPath){
            ensureParent(parentDir);
          }else{
            fail1("CANNOT_CREATE_DIRECTORY", e.getMessage());
          }
        }
      }
      //now when the parents are created..
      Object o = null;
      try {
        // Binds the new directory under its now-existing parent, using the last component as the
        // child name.
        o = wd.lookupParent(transform).createSubcontext(wd.last(transform));
      } catch (NamingException e) {
	      fail1("CANNOT_CREATE_DIRECTORY", e.getMessage());
	    }
      try {
	      // if o is not a protected object then we just don't set the grants
	      ProtectedObject po = (ProtectedObject) o;

	      if (grants) {
	        if (rGrants != null) po.setReadRights(rGrants);
	        if (wGrants != null) po.setWriteRights(wGrants);
	        if (xGrants != null) po.setExecuteRights(xGrants);
	      }
	    } catch (ClassCastException e){ }
	  }
  }

  //-----< parse command-line arguments >-------------------------------------

  protected void parseArgs (String[] argv) throws NamingException {

    if (argv.length == 0) {
      error(usage());
    }

    // The switch is recognised only as the first argument; later arguments are all taken as names.
    if (argv[0].equals("-path") || argv[0].equals("-p")) {

      if(argv.length == 1) error(usage());

      // we are creating a full path 

      createPath = true;
      dirName = new Name[argv.length - 1];
      for (int i = 0; i < (argv.length - 1); i++) {
	dirName[i] = wd.parse(argv[i+1]);
      }
      	
    } else {

      // we are not creating a full path

      dirName = new Name[argv.length];
      // Without the switch, each name is checked against its parent context. A lookup that yields
      // a Context accepts the name, and a non-Context result is a usage error. A NamingException
      // still accepts the name, so invoke reports the real problem.
      for (int i = 0; i < argv.length; i++) {
	try {
	  Name transform = wd.transform(wd.parse(argv[i]));
	  Name parentName = wd.last(wd.lead(transform));
	  Context parentCtx = wd.lookupParent(transform);

	  if (parentCtx.lookup(parentName) instanceof Context) {
	    dirName[i] = wd.parse(argv[i]);
	  } else {
	    error(usage());
	  }
	} catch (ToolException e) {
	  fail1("INVALID_DIRECTORY", e.getMessage());
	} catch (NamingException e) {
	  dirName[i] = wd.parse(argv[i]);
	}
      }
    }
  }
}
