package oracle.aurora.server.tools.shell;

import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * "bindurl jndi_name url [-rebind] [-g|-grant s1,s2...] [-rg|-recursiveGrant s1,s2...]"
 *
 * Binds a java.net.URL and gives the schemas read and execute rights on it; with -rg also on
 * each directory of the name below the root.
 */
public class BindURL extends ToolImpl
{
    public Name name;
    public String url;
    public boolean rebind;
    public String[] grants;
    public boolean recursiveGrant;

    public BindURL() {}

    public void invoke() throws NamingException {
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            fail1("CANNOT_CREATE_OBJECT", url + ": " + e.getMessage());
        }
        bind(u);
    }

    /** Binds the object under name, then applies the grants. */
    protected void bind(Object o) throws NamingException {
        try {
            Context parent = wd.lookupParent(name);
            if (rebind)
                parent.rebind(wd.last(name), o);
            else parent.bind(wd.last(name), o);
        } catch (NamingException e) {
            fail1("CANNOT_CREATE_OBJECT", name + ": " + e.getMessage());
        }
        // Without -g or -rg, only the bind is done.
        if (grants == null)
            return;
        new Chmod(wd, name, grants, null, null, null, grants, null);
        // Each step drops the last component, starting from the parent of name. The loop stops
        // before a one-component name.
        if (recursiveGrant)
            for (Name dir = wd.lead(wd.transform(name)); dir.size() > 1; dir = wd.lead(dir))
                new Chmod(wd, dir, grants, null, null, null, grants, null);
    }

    /**
     * Takes -rebind, -g/-grant and -rg/-recursiveGrant at index i; returns the index of the last
     * argument used, or -1 if argv[i] is none of them.
     */
    protected int parseBindOption(String[] argv, int i) throws NamingException {
        String a = argv[i];
        if (a.equals("-rebind")) {
            rebind = true;
            return i;
        }
        if (a.equals("-g") || a.equals("-grant") || a.equals("-rg") || a.equals("-recursiveGrant")) {
            if (last(argv, i + 1)) fail0("MISSING_GRANT_SCHEMAS");
            // A later grant option replaces earlier grants, and whether they recurse follows that
            // later option.
            recursiveGrant = a.startsWith("-r");
            grants = parseCommaDelimited(argv[i + 1]);
            // Returns the index of the value so the caller's loop steps past it.
            return i + 1;
        }
        return -1;
    }

    protected void parseArgs(String[] argv) throws NamingException {
        // The name and the URL are positional and must come first.
        if (argv.length < 2 || argv[0].startsWith("-") || argv[1].startsWith("-")) error(usage());
        name = wd.parse(argv[0]);
        url = argv[1];
        for (int i = 2; i < argv.length; i++) {
            int used = parseBindOption(argv, i);
            if (used < 0) error(usage());
            i = used;
        }
    }
}
