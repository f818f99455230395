package oracle.aurora.jndi.ojds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NoPermissionException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.db.TestDb;

/** The namespace from a client JVM: InitialContext -> OjdsClientContext -> SQL -> Server -> OjdsServerContext. */
class OjdsNamespaceTest
{
    /**
     * Shared by every test; created in start and closed in stop.
     */
    static TestDb db;

    @BeforeAll
    static void start() throws Exception
    {
        // The user/password pairs here are the accounts that login and the direct JDBC connections
        // use later.
        db = new TestDb("scott/tiger", "adams/wood");
    }

    @AfterAll
    static void stop() throws Exception
    {
        db.close();
    }

    /**
     * Each call builds a new InitialContext, so two logins give two independent sessions with
     * different users, as rightsOwnerAndNames needs.
     */
    static InitialContext login(String user, String password) throws Exception
    {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "oracle.aurora.jndi.ojds.OjdsInitialContextFactory");
        env.put(Context.PROVIDER_URL, "ojds://thin:" + db.database());
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password);
        return new InitialContext(env);
    }

    /**
     * A TreeSet makes the result independent of the server's enumeration order; for example,
     * entries when, b and list give "[b, list, when]".
     */
    static String names(NamingEnumeration<NameClassPair> e) throws Exception
    {
        TreeSet<String> s = new TreeSet<String>();
        while (e.hasMore())
            s.add(e.next().getName());
        return s.toString();
    }

    @Test
    void bindLookupListRenameUnbindDestroy() throws Exception
    {
        InitialContext ic = login("scott", "tiger");
        Context a = ic.createSubcontext("a");
        a.bind("when", new Date(42));
        // A composite name through the root reaches the same subcontext as binding through a.
        ic.bind("a/list", new ArrayList<String>(List.of("x")));
        a.createSubcontext("b");
        // composeName prefixes the given name with the context's own name, so "b" in context "a"
        // becomes "a/b".
        assertEquals("a/b", a.composeName("b", "a"));
        ((DirContext) a).bind("painted", "x", new BasicAttributes("color", "red"));
        assertEquals("red", ((DirContext) a).getAttributes("painted").get("color").get());
        a.unbind("painted");
        assertEquals(new Date(42), ic.lookup("a/when"));
        assertEquals(List.of("x"), a.lookup("list"));
        // A leading slash resolves from the root, the same as the relative name "a/b".
        assertTrue(ic.lookup("/a/b") instanceof Context);
        assertEquals("[b, list, when]", names(ic.list("a")));
        Map<String, Object> objects = new TreeMap<String, Object>();
        for (NamingEnumeration<Binding> e = ic.listBindings("a"); e.hasMore();)
        {
            Binding b = e.next();
            // Subcontexts are replaced by a marker string, so the map comparison does not depend
            // on how context objects compare for equality.
            objects.put(b.getName(), b.getObject() instanceof Context ? "Context" : b.getObject());
        }
        assertEquals(Map.of("b", "Context", "list", List.of("x"), "when", new Date(42)), objects);
        // The rename moves the binding across contexts, so "when" leaves a's listing and reappears
        // as "then" under a/b.
        ic.rename("a/when", "a/b/then");
        assertEquals(new Date(42), ic.lookup("a/b/then"));
        assertEquals("[b, list]", names(a.list("")));
        // A context that still holds a binding cannot be destroyed; "then" must be unbound first,
        // and "list" must be unbound before "a" is destroyed.
        assertThrows(ContextNotEmptyException.class, () -> ic.destroySubcontext("a/b"));
        ic.unbind("a/b/then");
        ic.destroySubcontext("a/b");
        a.unbind("list");
        ic.destroySubcontext("a");
        assertThrows(NameNotFoundException.class, () -> ic.lookup("a"));
    }

    @Test
    void aWrongPasswordGivesTheServersError() throws Exception
    {
        // The login is inside the lambda as well, so the failure may come from the login or from
        // the first list. Either way, the server's ORA-01017 text must be carried in the exception
        // message.
        CommunicationException e = assertThrows(CommunicationException.class, () -> login("scott", "wrong").list(""));
        assertTrue(e.getMessage().contains("ORA-01017"), e.getMessage());
    }

    @Test
    void urlNames() throws Exception
    {
        InitialContext ic = login("scott", "tiger");
        // A full ojds URL works as a name on the same InitialContext, for every operation from
        // create to destroy.
        String url = "ojds://thin:" + db.database();
        ic.createSubcontext(url + "/u");
        ic.bind(url + "/u/v", "hello");
        assertEquals("hello", ic.lookup(url + "/u/v"));
        assertEquals("[v]", names(ic.list(url + "/u")));
        ic.unbind(url + "/u/v");
        ic.destroySubcontext(url + "/u");
        assertThrows(NameNotFoundException.class, () -> ic.lookup(url + "/u"));
    }

    @Test
    void rightsOwnerAndNames() throws Exception
    {
        InitialContext scott = login("scott", "tiger");
        InitialContext adams = login("adams", "wood");
        scott.createSubcontext("s");
        scott.bind("s/x", "one");
        // Binding an existing name fails instead of replacing it.
        assertThrows(NameAlreadyBoundException.class, () -> scott.bind("s/x", "two"));
        assertThrows(NameNotFoundException.class, () -> scott.lookup("s/y"));
        // ADAMS can neither bind into nor read SCOTT's context s, but can still bind at the top
        // level.
        assertThrows(NoPermissionException.class, () -> adams.bind("s/y", "three"));
        assertThrows(NoPermissionException.class, () -> adams.lookup("s/x"));
        adams.bind("t", "mine");
        // Reads the repository tables directly: the node bound as "s" under parent node 1 must be
        // owned by SCOTT.
        try (Connection c = DriverManager.getConnection(db.url(), "scott", "tiger");
             ResultSet r = c.createStatement().executeQuery(
                 "select i.owner from ojds$inode$ i, ojds$bindings$ b where b.parent = 1 and b.id = 's' and i.node = b.child"))
        {
            r.next();
            assertEquals("SCOTT", r.getString(1));
        }
    }

    @Test
    void aCommandHalfSentByAnotherSession() throws Exception
    {
        // The ADAMS connection stays open while SCOTT works, so the three bytes it wrote are still
        // pending while SCOTT's bind and lookup run; these must still succeed.
        try (Connection c = DriverManager.getConnection(db.url(), "adams", "wood");
             CallableStatement w = c.prepareCall("begin ojds_namespace.write(?); end;"))
        {
            w.setBytes(1, new byte[] { 1, 2, 3 });
            w.execute();
            InitialContext scott = login("scott", "tiger");
            scott.bind("half", "sent");
            assertEquals("sent", scott.lookup("half"));
        }
    }
}
