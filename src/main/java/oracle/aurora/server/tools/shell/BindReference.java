/*
 * Parses a bind command line into the parts of a javax.naming.Reference and binds it under a name.
 * parseArgs accepts -context and -rebind both before and after the name, collects the class,
 * factory and location, and turns each -string or -binary pair into a RefAddr in addrs. A class
 * name is required. invoke builds the Reference with the addresses in command-line order, makes it
 * a context reference when asked, and binds or rebinds it in the parent context of the name.
 */
package oracle.aurora.server.tools.shell;

import java.util.Vector;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import oracle.aurora.jndi.ojds.OjdsInitialContext;
import oracle.aurora.util.tools.ToolException;

/**
 * "bind [-context] [-rebind] name [-context] [-rebind] -c classname [-f factory] [-l URL]
 *  ((-binary | -string) typename content)*"
 *
 * Binds a javax.naming.Reference; binary content is written "0x" followed by hex byte pairs.
 */
public class BindReference extends ToolImpl
{
    public Name name;
    public boolean context;
    public boolean rebind;
    public String className;
    public String factory;
    public String location;
    public Vector addrs = new Vector();

    public BindReference() {}

    public void invoke() throws NamingException {
        Reference ref = new Reference(className, factory, location);
        for (int i = 0; i < addrs.size(); i++)
            ref.add((RefAddr) addrs.elementAt(i));
        Object o = ref;
        try {
            // A context reference is made a stored reference marked as a context before binding.
            if (context)
                o = OjdsInitialContext.getReferenceFactory().create(ref, true);
            Context parent = wd.lookupParent(name);
            if (rebind)
                parent.rebind(wd.last(name), o);
            else parent.bind(wd.last(name), o);
        } catch (NamingException e) {
            fail1("CANNOT_CREATE_OBJECT", name + ": " + e.getMessage());
        }
    }

    protected void parseArgs(String[] argv) throws NamingException {
        int n = 0;
        // The loop stops at the first argument that is neither flag, and that argument must be the
        // name, so "bind -context -rebind a/b ..." binds a/b.
        for (; n < argv.length && (argv[n].equals("-context") || argv[n].equals("-rebind")); n++)   // as help writes them
            if (argv[n].equals("-context")) context = true; else rebind = true;
        if (argv.length == n || argv[n].startsWith("-")) error(usage());
        name = wd.parse(argv[n]);
        for (int i = n + 1; i < argv.length; i++) {
            String a = argv[i];
            if (a.equals("-context"))
                context = true;
            else if (a.equals("-rebind"))
                rebind = true;
            else if (a.equals("-c") || a.equals("-class")) {
                // The argument after the option is taken as its value even when it starts with
                // '-'.
                if (last(argv, i + 1)) fail0("MISSING_CLASS_NAME");
                className = argv[++i];
            }
            else if (a.equals("-f") || a.equals("-factory")) {
                if (last(argv, i + 1)) fail0("MISSING_FACTORY_NAME");
                factory = argv[++i];
            }
            else if (a.equals("-l") || a.equals("-location")) {
                if (last(argv, i + 1)) fail0("MISSING_FACTORY_URL");
                location = argv[++i];
            }
            else if (a.equals("-binary") || a.equals("-string")) {
                if (last(argv, i + 1)) fail0("MISSING_REFERENCE_TYPE");
                // Both a type and a content must follow, so "-string t" at the end of the line
                // fails as missing content.
                if (last(argv, i + 2)) fail0("MISSING_REFERENCE_CONTENT");
                String type = argv[++i];
                String content = argv[++i];
                // -string keeps the content as text. -binary converts it with hexBytes, so
                // "0x0aFF" gives the two bytes 10 and -1.
                addrs.addElement(a.equals("-string") ? (RefAddr) new StringRefAddr(type, content)
                                 : new BinaryRefAddr(type, hexBytes(content)));
            }
            else error(usage());
        }
        if (className == null) fail0("MISSING_CLASS_NAME");
    }

    /** "0xAFDE..." as its bytes. */
    protected byte[] hexBytes(String content) throws ToolException {
        if (!content.startsWith("0x") && !content.startsWith("0X")) fail0("INVALID_BINARY_REFADDR");
        String hex = content.substring(2);
        // The digits after the prefix must come in pairs, so "0x" alone or "0xABC" fails.
        if (hex.length() == 0 || hex.length() % 2 != 0) fail0("MUST_BE_HEX_BYTES");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) fail0("MUST_BE_HEX_BYTES");
            // Each pair is the high nibble then the low one: "7f" is 7*16+15 = 127, and "ff" is
            // 255, stored as the byte -1.
            bytes[i] = (byte) (hi * 16 + lo);
        }
        return bytes;
    }
}
