/*
 * Runs the shell client in separate JVMs against one test database and checks its printed output.
 * Commands arrive on standard input, through -command or from scripts. The tests cover the
 * built-in commands, running classes loaded into a server session, running client-side classes
 * with runjava, the jdwp debugger hook and the namespace commands. start compiles Hello and
 * Client, loads Hello into the first schema and grants the permission Hello needs to ask for its
 * context class loader, so every later test can run Hello. Tests add classes to the shared
 * directory and schema as they go and never drop them.
 */
package oracle.aurora.server.tools.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.aurora.util.tools.ToolException;
import standin.db.TestDb;

/** bin/ojvmjava (ShellClient) against the stand-in server: ShellStoredProc and ShellServer there. */
class ShellTest
{
    /**
     * Started once with three users: the connecting schema, a second schema that runs granted
     * classes, and an administrative one for permissions and the namespace root.
     */
    static TestDb db;
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        db = new TestDb("scott/tiger", "adams/wood", "sys/sys");
        dir = Files.createTempDirectory("ojvmjava");
        // Hello prints its arguments joined by commas, then the first line of data.txt if its
        // context class loader finds that resource.
        String hello = "public class Hello { public static void main(String[] a) throws Exception {"
            + " System.out.println(\"Hello \" + String.join(\",\", a));"
            + " java.io.InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(\"data.txt\");"
            + " if (in != null) System.out.println(\"data: \" + new java.io.BufferedReader(new java.io.InputStreamReader(in)).readLine()); } }";
        Files.writeString(dir.resolve("Hello.java"), hello);
        // Client is Hello renamed and is never loaded, so it can only run from the client's class
        // path.
        Files.writeString(dir.resolve("Client.java"), hello.replace("Hello", "Client"));
        // data.txt exists only in dir, so its line appears only when a class runs with dir on its
        // class path.
        Files.writeString(dir.resolve("data.txt"), "from the client\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.toString(),
                                                                 dir.resolve("Hello.java").toString(),
                                                                 dir.resolve("Client.java").toString()));
        // Errors: 0 is loadjava's summary line when Hello.class loaded without failure.
        assertTrue(run("", "oracle.aurora.server.tools.loadjava.LoadJavaMain", "-thin", "-user", user(),
                       dir.resolve("Hello.class").toString()).contains("Errors: 0"));
        // Hello's code runs under the policy table: it asks for the thread's context class loader
        assertTrue(run("begin dbms_java.grant_permission('SCOTT', 'SYS:java.lang.RuntimePermission', 'getClassLoader', null); end;\n/\n",
                       "standin.db.StandinSql", "-user", "sys/sys@" + db.database()).contains("successfully"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        db.close();
    }

    static String user()
    {
        return "scott/tiger@" + db.database();
    }

    static void assertLine(String regex, String out)
    {
        // MULTILINE lets ^ and $ match at each line of the output rather than only at its ends.
        assertTrue(java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.MULTILINE).matcher(out).find(),
                   regex + " in\n" + out);
    }

    /** Runs a main class in its own JVM in dir with the input; its output. */
    static String run(String input, String... mainAndArgs) throws Exception
    {
        // TestDb.java turns the main class and its arguments into a command line for a new JVM.
        Process p = new ProcessBuilder(TestDb.java(mainAndArgs)).directory(dir.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing standard input gives the shell end of input, which ends a session that has no
        // exit command.
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit status is ignored; callers check only the text.
        p.waitFor();
        return out;
    }

    static String ojvmjava(String input, String... args) throws Exception
    {
        // Four fixed arguments (client class, -thin, -user, connect string) come before the
        // caller's.
        String[] a = new String[args.length + 4];
        a[0] = ShellClient.class.getName();
        a[1] = "-thin";
        a[2] = "-user";
        a[3] = user();
        System.arraycopy(args, 0, a, 4, args.length);
        return run(input, a);
    }

    @Test
    void interactiveBuiltins() throws Exception
    {
        // Eleven commands are fed in; exit stops reading, so the echo after it never runs.
        String out = ojvmjava("whoami\necho a  b\necho \"a \\\"b c\\\" d\"\nhelp whoami\nversion\nversion pwd\nversion exit\nfoo x\nexit\necho after\n");
        assertTrue(out.contains("--OJVMJAVA--"), out);
        // Each command's output follows the $ prompt, so whoami prints SCOTT on the prompt line.
        assertTrue(out.contains("$ SCOTT\n"), out);
        // echo prints each word followed by one space, so the two spaces between a and b collapse
        // to one and a trailing space remains.
        assertTrue(out.contains("$ a b \n"), out);
        // Backslash-escaped quotes inside a quoted word survive as plain quotes in the printed
        // word.
        assertTrue(out.contains("$ a \"b c\" d \n"), out);
        assertTrue(out.contains("whoami  print schema associated with connection"), out);
        // version prints 1.0 whatever follows it; version exit does not leave the shell, which is
        // why foo x still runs.
        assertTrue(out.contains("$ 1.0\n$ 1.0\n$ 1.0\n"), out);
        assertTrue(out.contains("foo: command not found"), out);
        assertFalse(out.contains("after"), out);
    }

    @Test
    void commandScriptRedirectionConnect() throws Exception
    {
        // &1 is replaced by one, the first argument after the -command string.
        assertEquals("connected to scott\nx one \n", ojvmjava("", "-command", "echo x &1", "one"));
        // The script echoes its two arguments, reconnects, sends whoami's output to who.txt with
        // &>, then tries setschema NOBODY before java Hello.
        Files.writeString(dir.resolve("s.ojs"), "echo &1 &2\nconnect -thin -user " + user() + "\nwhoami &> who.txt\n"
                          + "java setschema NOBODY\njava Hello\n");
        String out = ojvmjava("", "@s.ojs", "p", "q");
        // &1 and &2 are p and q; the second connect prints its own connected line.
        assertTrue(out.startsWith("connected to scott\np q \nconnected to scott\n"), out);
        assertEquals("SCOTT\n", Files.readString(dir.resolve("who.txt")));
        // The output ends with the message about NOBODY, so nothing from java Hello follows it.
        assertTrue(out.endsWith("Schema doesn't exist: NOBODY\n"), out);
    }

    @Test
    void failuresReachMainWhichExitsWith1() throws Exception
    {
        // invoke runs in this JVM and reports a failed connect by throwing ToolException carrying
        // the ORA-01017 message.
        ToolException e = assertThrows(ToolException.class, () -> new ShellClient().invoke(
            new String[] { "-thin", "-user", "scott/wrong@" + db.database(), "-command", "whoami" }));
        assertTrue(e.getMessage().startsWith("ORA-01017"), e.getMessage());
        // No -user is given, and a missing script is named with @; both also end in ToolException.
        assertThrows(ToolException.class, () -> new ShellClient().invoke(new String[] { "-thin", "-command", "whoami" }));
        assertThrows(ToolException.class, () -> new ShellClient().invoke(new String[] { "-thin", "-user", user(), "@nosuch.ojs" }));
    }

    @Test
    void javaAndRunjava() throws Exception
    {
        // java runs Hello, loaded in start, in the server session, and the arguments a and b print
        // as a,b.
        assertTrue(ojvmjava("", "-command", "java Hello a b").endsWith("Hello a,b\n"));
        assertTrue(ojvmjava("", "-oschema", "scott", "-command", "java Hello o").endsWith("Hello o\n"));
        // With runjava on, java -cp runs the class on the client from dir, so Client runs although
        // never loaded, and data.txt is found. Nope exists nowhere and is reported as not found.
        String out = ojvmjava("runjava on\njava -cp " + dir + " Hello r\njava -cp " + dir + " Client c\njava Nope\n", "-batch");
        assertTrue(out.contains("Hello r\ndata: from the client\n\nrunjava call succeeded\n"), out);
        assertTrue(out.contains("Client c\ndata: from the client\n"), out);
        assertTrue(out.contains("runjava call returned:\n  class not found: Nope"), out);
    }

    @Test
    void javaOfAClassGrantedByAnotherSchema() throws Exception
    {
        // Wv uses Wh, a second class from the same source file, and prints Wh.v() followed by its
        // static counter n after incrementing it.
        Files.writeString(dir.resolve("Wv.java"), "public class Wv { static int n; public static void main(String[] a) {"
                          + " System.out.println(Wh.v() + ++n); } }\nclass Wh { static String v() { return \"scott's\"; } }\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.toString(),
                                                                 dir.resolve("Wv.java").toString()));
        // Both classes are loaded into the first schema, but execute is granted on Wv only.
        run("", "oracle.aurora.server.tools.loadjava.LoadJavaMain", "-thin", "-user", user(), "Wv.class", "Wh.class");
        run("grant execute on java class \"Wv\" to ADAMS;\n", "standin.db.StandinSql", "-user", user());
        // ADAMS runs it first: Wh is SCOTT's, as Wv names it; each session has its own statics
        String out = run("", ShellClient.class.getName(), "-thin", "-user", "adams/wood@" + db.database(),
                         "-command", "java -schema SCOTT Wv");
        // scott's1 means Wh came from the first schema and n started from 0 in the second user's
        // new session.
        assertTrue(out.endsWith("\nscott's1\n"), out);
        // The SCOTT:Wv form names the owning schema in the class name instead of with -schema,
        // with the same result.
        out = run("", ShellClient.class.getName(), "-thin", "-user", "adams/wood@" + db.database(), "-command", "java SCOTT:Wv x");
        assertTrue(out.endsWith("\nscott's1\n"), out);
        // Run by its owner in yet another session, n again starts from 0.
        out = ojvmjava("", "-command", "java Wv");
        assertTrue(out.endsWith("\nscott's1\n"), out);
    }

    @Test
    void runjavaPropertyForThatRunOnly() throws Exception
    {
        Files.writeString(dir.resolve("Prop.java"), "public class Prop { public static void main(String[] a) {"
                          + " System.out.println(\"p=\" + System.getProperty(\"p\")); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.toString(),
                                                                 dir.resolve("Prop.java").toString()));
        run("", "oracle.aurora.server.tools.loadjava.LoadJavaMain", "-thin", "-user", user(), "Prop.class");
        // Granting read on property p lets Prop read it under the policy table.
        run("begin dbms_java.grant_permission('SCOTT', 'SYS:java.util.PropertyPermission', 'p', 'read', null); end;\n/\n",
            "standin.db.StandinSql", "-user", "sys/sys@" + db.database());
        // -Dp=1 applies only to the java command it is given on, so the second run prints p=null.
        String out = ojvmjava("runjava on\njava -Dp=1 Prop\njava Prop\n", "-batch");
        assertTrue(out.contains("p=1\n") && out.contains("p=null\n"), out);
    }

    @Test
    void workOfACommandIsCommittedAtTheEnd() throws Exception
    {
        // Cput inserts a row through the server-side connection and does not commit it itself.
        Files.writeString(dir.resolve("Cput.java"), "public class Cput { public static void main(String[] a) throws Exception {"
                          + " java.sql.DriverManager.getConnection(\"jdbc:oracle:kprb:\").createStatement()"
                          + ".executeUpdate(\"insert into CPUT values ('kept')\"); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.toString(),
                                                                 dir.resolve("Cput.java").toString()));
        run("", "oracle.aurora.server.tools.loadjava.LoadJavaMain", "-thin", "-user", user(), "Cput.class");
        // The table is created after Cput is loaded, before the shell runs it.
        run("create table CPUT (V varchar2(9));\n", "standin.db.StandinSql", "-user", user());
        ojvmjava("", "-command", "java Cput");
        // The row is read from a different session, so it is seen only if the shell committed
        // after java Cput returned.
        assertTrue(run("select * from CPUT;\n", "standin.db.StandinSql", "-user", user()).contains("\nkept\n1 row(s)"));
    }

    @Test
    void jdwpConnectOffRefused() throws Exception
    {
        // Port 0 asks the system for any free port, which plays the debugger listening for the
        // session.
        try (ServerSocket debugger = new ServerSocket(0))
        {
            int port = debugger.getLocalPort();
            // The thread accepts one connection and waits on a single read, so it ends once the
            // session connects and then closes or sends data.
            Thread t = new Thread(() -> {
                try (java.net.Socket s = debugger.accept())
                {
                    s.getInputStream().read();
                }
                catch (java.io.IOException e)
                {
                }
            });
            t.start();
            String out = ojvmjava("jdwp " + port + "\njdwp\njdwp off\n", "-batch");
            // The join is bounded to ten seconds so a session that never connects fails the
            // assertion instead of hanging the test.
            t.join(10000);
            assertFalse(t.isAlive(), "the session did not connect and disconnect");
            // jdwp with a port connects and shows listen mode, the bare jdwp prints the mode, and
            // jdwp off sets it off.
            assertTrue(out.endsWith("jdwp mode is listen on port " + port + " on localhost\njdwp mode set to off\n"), out);
            // With the listening socket closed, the next connect to the same port is refused.
            debugger.close();
            out = ojvmjava("jdwp " + port + "\njdwp\n", "-batch");
            assertTrue(out.contains("Connection refused"), out);
            // After the refused connect, the shell turns jdwp mode off by itself and reports it as
            // off.
            assertTrue(out.endsWith("Turning jdwp mode off\njdwp mode set to off\njdwp mode is off\n"), out);
        }
    }

    @Test
    void namespace() throws Exception
    {
        // Builds a tree under /t with directories, references, a URL binding, data sources and a
        // symbolic link, then moves, removes and lists. The bind of bad and the bindds of ds2 are
        // the two commands expected to fail.
        String out = ojvmjava("mkdir -p /t/a/b\ncd /t\npwd\n"
                              + "bind ref -c java.lang.String -f my.RefFactory -string k v -binary b 0x0aff\n"
                              + "bind -rebind ref -c java.lang.String -f my.RefFactory -string k v -binary b 0x0aff\n"
                              + "bind bad -c x -binary b 0x1\nbindurl u http://example.com/x -g ADAMS\n"
                              + "bindds ds -url jdbc:oracle:thin:@" + db.database() + " -u scott/tiger\nbindds ds2 -dstype xa\n"
                              + "ln -s /t/u lnk\nmv ref a\nmv a/ref a\nchmod +r ADAMS a\nls -l\nls -l a\nrm a\nrm -r a/b\nls -R\n", "-batch");
        // The hex-bytes message from binding bad is the first output after pwd, so neither bind of
        // ref printed anything.
        assertTrue(out.startsWith("connected to scott\n/t/\nThe binary reference content format must contain hex bytes."), out);
        assertLine("^driver type is not supplied$", out);
        // chmod +r ADAMS on a puts ADAMS in the first column of a's listing.
        assertLine("^ADAMS +SCOTT +SCOTT +SCOTT .* Context +a$", out);
        assertLine("^SCOTT +SCOTT +SCOTT +SCOTT .* SerializedObject +ds$", out);
        assertLine("^SCOTT +SCOTT +SCOTT +SCOTT .* SymbolicLink +lnk$", out);
        // The -g ADAMS given when binding u shows in the first and third columns.
        assertLine("^ADAMS +SCOTT +ADAMS +SCOTT .* SerializedObject +u$", out);
        assertLine("^SCOTT +SCOTT +SCOTT +SCOTT .* Ref +ref$", out);
        // rm without -r refuses the directory a, so a keeps ref; rm -r a/b then removes only b.
        assertLine("^cannot remove a : use \"-r\" to remove directory \"a\"$", out);
        // The final ls -R shows a, ds, lnk and u at the top and ref inside a; bad and ds2 were
        // never created.
        assertTrue(out.endsWith(".:\na/     ds     lnk    u      \n\n./a:\nref    \n"), out);
        // The administrative user's shell is a session of its own; chown ADAMS on /t/u changes the
        // fourth column of its listing.
        out = run("pwd\nchown ADAMS /t/u\nls -l /t/u\n", ShellClient.class.getName(), "-batch", "-u", "sys/sys@" + db.database());
        assertTrue(out.startsWith("connected to sys\n/\n"), out);   // a session of its own, in the root
        assertLine("^ADAMS +SCOTT +ADAMS +ADAMS .* SerializedObject +/t/u$", out);
    }
}
