/*
 * Removes objects and, with -r, whole directories from the shell's naming tree. parseArgs fills
 * name and recurse from the command line, or a constructor supplies the names. invoke handles each
 * name separately: plain bindings are unbound, while contexts are emptied depth first by rmrf and
 * then destroyed. A failure on one name is printed and the loop moves on to the next. removeIDL
 * looks up an IFR removal method by reflection inside privileged actions.
 */
package oracle.aurora.server.tools.shell;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

import oracle.aurora.jndi.ojds.OjdsBasedContext;
import oracle.aurora.util.tools.ToolException;

/**
 * A rm command for the Aurora Shell.
 */

public class Rm extends ToolImpl {

  /**
   * The recurse switch
   */
  public boolean recurse = false;

  /**
   * The names of the objects to remove
   */
  public Name[] name;
  
  private String idlFileName = null;

  //------------------------------------------------------------------------------------------
                      
  public Rm() { }

  /**
   * Names are parsed with OjdsBasedContext.PARSER and stored without checks; invoke resolves them
   * through wd.
   */
  public Rm(String[] theName) throws NamingException {
     name = new Name[theName.length];
     for (int i = 0; i < theName.length; i++) {
       this.name[i] = OjdsBasedContext.PARSER.parse(theName[i]);
     } 
   }

   public Rm(Name[] theName) throws ToolException {
     name = theName;
   }

   public Rm(String theName) throws NamingException {
     name = new Name[1];
     name[0] = OjdsBasedContext.PARSER.parse(theName);
   }
 
   public Rm(Name theName) throws ToolException {
     name = new Name[1];
     name[0] = theName;
   }
 
  //------------------------------------------------------------------------------------------

  /**
   * Invokes this tool. Does the actual removal. 
   */

  public void invoke() throws NamingException {

      // Each name is handled in its own try, so a permission or naming failure is printed and the
      // remaining names are still processed.
      for (int i=0; i< name.length; i++) {
        try {
          Context dir = wd.lookupParent(name[i]);
          // lookupLink returns a link object itself rather than following it, so removing a link
          // leaves its target alone.
          Object o = dir.lookupLink(wd.last(name[i]));

          // The cast decides the path: a Context needs the recurse switch and is emptied first,
          // and anything else goes to unbind through the ClassCastException handler.
          try {
            Context context = (Context) o;
	    if (!recurse) {
              fail1("MUST_USE_RECURSE", wd.last(name[i]).toString());
            }
            // Entries are removed before destroySubcontext, because JNDI lets a provider refuse to
            // destroy a non-empty context.
            NamingEnumeration ne = context.list("");
            if (ne.hasMore()) { 
                rmrf(context,ne);
            }
            dir.destroySubcontext(wd.last(name[i]));
          } catch (ClassCastException e) {
                    dir.unbind (wd.last(name[i]));
          }
       } catch (NoPermissionException e) {
          System.out.println(getMessage2("NO_PERMISSION", name[i].toString(), e.getMessage()));
       } catch (NamingException e) {
         System.out.println(getMessage2("CANNOT_REMOVE", name[i].toString(), e.getMessage()));
       }
     }
  }

  /**
   * Parse the command-line arguments.
   */
  protected void parseArgs (String[] argv) throws NamingException {


    if (argv.length == 0) {
      error (usage());
    }
    // Only a leading -r sets recurse. For "rm -r a b" the names are a and b; for "rm a -r", "-r"
    // is taken as a name; and "rm -r" alone leaves an empty array, so invoke removes nothing.
    if (argv.length >= 1 && (!argv[0].equals("-r"))) {

      recurse = false;

      name = new Name[argv.length] ;
      for (int i = 0; i < argv.length; i++) {
        this.name[i] = wd.parse(argv[i]);
        // A first component of "." is rejected, so the current directory cannot be removed this
        // way.
        if (this.name[i].get(0).equals(".")) fail0("CANNOT_REMOVE_CURRENT_DIRECTORY");
      }
    }else{                      // get rid of the switch if it is set

      recurse = true;
       
      this.name = new Name[argv.length - 1] ;
      for (int i = 0; i < argv.length - 1; i++) {
        this.name[i] = wd.parse( argv[i+1]) ;
        if (this.name[i].get(0).equals(".")) fail0("CANNOT_REMOVE_CURRENT_DIRECTORY");
      }
    }
  }

  /**
   * Remove subdirectories.
   * @param par_ctx the Context to remove the subdirectories from
   * @param list a NamingEnumeration of the subdirectories
   */
  protected void rmrf (Context par_ctx, NamingEnumeration list) throws NamingException {
        
      // Consumes the enumeration. It skips "." and "..", and an entry is recursed into only when
      // its class name is exactly javax.naming.Context. Every other entry is unbound.
      while ((list.hasMore())) {
          
        NameClassPair b = (NameClassPair) list.next();
        if (!b.getName().equals(".") && !b.getName().equals("..")) {
   
          if (b.getClassName().equals( "javax.naming.Context")) {
            Context ch_ctx = (Context) par_ctx.lookup(b.getName());
            NamingEnumeration ne = ch_ctx.list("");	    
            // Each child context is emptied before it is destroyed, so the removal proceeds from
            // the deepest level up.
            if (ne.hasMore()) {  rmrf(ch_ctx,ne); } 
            par_ctx.destroySubcontext(b.getName());
          } else {
            par_ctx.unbind(b.getName());
          }
        }
      } 
    }

 private void removeIDL(String fileName) throws NamingException {
 
      // Redirects standard output and error while invoking
      // IFR.removeIFR, restoring them afterwards
      final PrintStream out = System.out;
      final PrintStream err = System.err;
      ByteArrayOutputStream output = new ByteArrayOutputStream(500);
      final PrintStream ps = new PrintStream(output);    
      AccessController.doPrivileged(new RedirectIO(ps, ps));
      
      try {
      // Finds the static removeIFR(String) method of the IFR class at run time. It returns Boolean
      // true if the call succeeds and false on any exception.
      Boolean b = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {

        public Object run() {
        Method ifr = null;
        try {
            Class theClass = Class.forName("oracle.aurora.server.ifr.IFR");
            ifr = theClass.getDeclaredMethod("removeIFR", new Class[]{ String.class});
            ifr.invoke(theClass, new Object[] {fileName});
              return new Boolean("true");
             } catch (Exception e) {
              return new Boolean("false");
            }
          }
        } );
       }
       finally {AccessController.doPrivileged(new RedirectIO(out, err));}
    }
 
    // Privileged action holding output and error streams; run() does nothing
    class RedirectIO implements PrivilegedAction { 
      
      private PrintStream out;
      private PrintStream err;

      public RedirectIO(PrintStream out, PrintStream err) { }
        public Object run() {  
        return null; 
      }

   }
}
