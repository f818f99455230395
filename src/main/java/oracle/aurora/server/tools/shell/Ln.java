/*
 * Makes a name in the JNDI namespace refer to another entry, with names resolved through the
 * shell's working directory wd. parseArgs reads an optional -s or -symbolic flag and one or two
 * names, and invoke then binds the link under the parent of the target. For a symbolic link it
 * binds a Reference that carries the source path and names SymbolicLinkFactory. For a hard link it
 * binds the source's bound object itself, but refuses a Context. With no target given, the target
 * becomes wd.last(from).
 */
package oracle.aurora.server.tools.shell;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import oracle.aurora.jndi.ojds.SymbolicLinkFactory;
import oracle.aurora.util.tools.ToolException;

/**
 * "ln [-s|-symbolic] from to"
 * "ln from"
 *
 * "ln -s /public/mylink myentry"
 **/
public class Ln extends ToolImpl
{
    /**
     * Source name; a symbolic link stores only its string form.
     */
    public Name from;
    /**
     * Target name; when it is null, invoke uses wd.last(from).
     */
    public Name to;
    public boolean symbolic;
    
    public Ln() {}

    public Ln(String from, String to) throws NamingException {
        this.from = PARSER.parse(from);
        this.to = PARSER.parse(to);
    }

    public Ln(String from, String to, boolean symbolic) throws NamingException {
        this.symbolic = symbolic;
        this.from = PARSER.parse(from);
        this.to = PARSER.parse(to);
    }

    public Ln(Name from, Name to) {
        this.from = from;
        this.to = to;
    }

    public Ln(Name from, Name to, boolean symbolic) {
        this.symbolic = symbolic;
        this.from = from;
        this.to = to;
    }

    public void invoke() throws NamingException {
        Context fromDir = null;
        try {
            // If the source's parent cannot be resolved, the command ends before anything is
            // bound.
            fromDir = wd.lookupParent(from);
        } catch (NamingException ne) {
            throw new ToolException(ne);
        }

        if (to == null)
            to = wd.last(from);

        try {
            Context parent = wd.lookupParent(to);
            Object o = null;

            // A Reference is never a Context, so a symbolic link always reaches the bind below,
            // even when the source is a directory.
            if (symbolic) {
                // We need to use reference!
                RefAddr addr = new StringRefAddr
                    ("oracle.aurora.jndi.ojds.LINK", from.toString());
                Reference ref = new Reference
                    (Object.class.getName(), addr,
                     SymbolicLinkFactory.class.getName(), null);
                o = ref;
            } else {
                // lookupLink fetches the object bound at that name without following a link stored
                // there.
                o = fromDir.lookupLink(wd.last(from));
            }
            
            try {
                // The cast decides the case: if it succeeds the object is a Context and is
                // refused, and if it fails the object is bound.
                Context c = (Context) o; // check if it's a directory

                // a context cannot be hard linked
                fail3("CANNOT_LINK", from.toString(), to.toString(),
                      "Cannot make hard link to a Context");
                
            } catch (ClassCastException e) {
                parent.bind(wd.last(to), o);
            }
                
            
        } catch (ClassCastException e) {
            // A cast failure outside the inner check, such as while resolving the parent of to, is
            // reported against the leading part of to.
            fail1("NOT_A_DIRECTORY", wd.lead(to).toString());
        } catch (NameNotFoundException e) {
            fail1("NOT_FOUND", e.getMessage());
        } catch (ToolException e) {
            // Passed through unchanged, ahead of the general NamingException handler that reports
            // CANNOT_LINK.
            throw e;
        } catch (NamingException e) {
            fail3("CANNOT_LINK", from.toString(),
                  to.toString(), e.getMessage());
        }
    }

    
    /**
     * Parses its own argument list; it does not call super.parseArgs.
     */
    
    protected void parseArgs(String[] argv) throws NamingException {
        // Accepts one to three words. "ln -s /public/mylink myentry" gives extra 1, from
        // /public/mylink and to myentry, while "ln a" gives from a and a null to.
        if (argv.length == 0 || argv.length > 3) error(usage());
        
        if (argv[0].equals("-s") || argv[0].equals("-symbolic")) 
            symbolic = true;
        int extra = (symbolic) ? 1 : 0;
        
        if (argv.length < 1 + extra) error(usage());
        from = wd.parse(argv[0 + extra]);        
        
        if (argv.length > 1 + extra)
            to = wd.parse(argv[1 + extra]);

        // A symbolic link needs an explicit target, so "ln -s x" is rejected.
        if (to == null && symbolic) error(usage());
    }

}
