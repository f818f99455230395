/*
 * Reaches server-side entry points through SQL and through client tools run in child JVMs, against
 * one test database started for the class with three accounts. Setup compiles the Probe source
 * against the test classpath into a temporary directory and loads its class file into SCOTT's
 * schema. Later tests call Probe's static methods as pipelined table functions, or run its main
 * through the shell client. The SCOTT connection, the directory and the database persist across
 * all tests; call and load wrap single statements, and ojvmjava feeds the shell client on standard
 * input.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.script.ScriptEngineManager;
import javax.tools.ToolProvider;

import standin.db.TestDb;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server-side entry points no tool reaches, through SQL on a running stand-in server:
 * JavaScript resources, the JMX agent, the jserver: URL handler, pipelined table functions,
 * backtrace logging and the platform constants.
 */
class ServerHooksTest
{
    static TestDb db;
    static Connection scott;
    /**
     * Holds Probe.java and Probe.class, and later the backtrace log file.
     */
    static Path dir;

    /** Server-side code of SCOTT's, loaded as a class file as loadjava loads it. */
    static final String PROBE =
        "import oracle.aurora.perf.OracleBTL; import oracle.aurora.rdbms.PipelinedTableFunction;\n"
        + "import oracle.aurora.vm.OJVMUnixConstants;\n"
        + "public class Probe implements oracle.sql.hadoop.PipeOpener {\n"
        + "  public static void rows(String arg) {\n"
        + "    PipelinedTableFunction p = PipelinedTableFunction.theInstance(new Probe());\n"
        + "    for (String w : arg.split(\" \")) { p.pipeSetString(1, w); p.pipeSetInt(2, w.length()); p.pipeSend(); }\n"
        + "    p.pipeSetString(1, \"pending \" + p.pipeRowsPending()); p.pipeSend(); p.pipeDone();\n"
        + "  }\n"
        + "  public static void locale(String arg) {\n"
        + "    PipelinedTableFunction p = PipelinedTableFunction.theInstance(new Probe());\n"
        + "    p.pipeSetString(1, java.util.Locale.getDefault().toString()); p.pipeSend(); p.pipeDone();\n"
        + "  }\n"
        + "  public static void hot(String arg) {\n"
        + "    oracle.aurora.vm.EnvironmentSpecific.getCachedLocales(\"greet\").put(java.util.Locale.US, arg);\n"
        + "    oracle.aurora.vm.EnvironmentSpecific.getCachedLocales(\"unused\");   // no table to save\n"
        + "    PipelinedTableFunction p = PipelinedTableFunction.theInstance(new Probe());\n"
        + "    p.pipeSetString(1, oracle.aurora.vm.HotLoader.save(Probe.class) + \" \"\n"
        + "                    + oracle.aurora.vm.CachedLocaleData.saveAll(java.util.Locale.US)); p.pipeSend(); p.pipeDone();\n"
        + "  }\n"
        + "  public static void main(String[] a) {\n"
        + "    System.out.println(OracleBTL.initBTL(a[0], OracleBTL.defaultType, 0, false));\n"
        + "    OracleBTL.internalTest(); OracleBTL.terminateBTL();\n"
        + "    OJVMUnixConstants u = new OJVMUnixConstants();\n"
        + "    System.out.println(u.O_RDONLY + \" \" + u.ENOENT + \" \" + u.R_OK);\n"
        + "  }\n"
        + "}\n";

    @BeforeAll
    static void start() throws Exception
    {
        // SYS is needed by vmClassesAreSys and ADAMS by pipelinedTableFunction.
        db = new TestDb("scott/tiger", "adams/wood", "sys/manager");
        new oracle.jdbc.driver.OracleDriver();
        scott = DriverManager.getConnection(db.url(), "scott", "tiger");
        dir = Files.createTempDirectory("hooks");
        Files.writeString(dir.resolve("Probe.java"), PROBE);
        // Compiling with the test classpath lets Probe's imports of server classes resolve; a
        // non-zero result fails setup.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
            System.getProperty("java.class.path"), "-d", dir.toString(), dir.resolve("Probe.java").toString()));
        // Probe is loaded as a class file rather than as source, so the server does no compiling.
        load("create or replace java class using ?", Files.readAllBytes(dir.resolve("Probe.class")));
    }

    @AfterAll
    static void stop() throws Exception
    {
        scott.close();
        db.close();
    }

    /**
     * The statement must have exactly one placeholder, bound to the bytes.
     */
    static void load(String ddl, byte[] data) throws SQLException
    {
        try (PreparedStatement p = scott.prepareStatement(ddl))
        {
            p.setBytes(1, data);
            p.execute();
        }
    }

    /**
     * Only SQL starting with "begin ?" gets a VARCHAR out parameter at index 1, with arguments
     * bound from 2; anything else binds arguments from 1 and returns null. For example, "call
     * jmx_agent.start(?, 'false', 'false')" with "abc" binds "abc" at index 1.
     */
    static String call(String sql, Object... args) throws SQLException
    {
        try (CallableStatement cs = scott.prepareCall(sql))
        {
            int out = sql.startsWith("begin ?") ? 1 : 0;
            if (out == 1)
                cs.registerOutParameter(1, Types.VARCHAR);
            for (int i = 0; i < args.length; i++)
                cs.setObject(i + 1 + out, args[i]);
            cs.execute();
            return out == 1 ? cs.getString(1) : null;
        }
    }

    @Test
    void javaScript() throws Exception
    {
        load("create java resource named \"hello.js\" using ?", "print('hello ' + (6 * 7));".getBytes("UTF-8"));
        call("call dbms_javascript.run('hello.js')");
        // Script output reaches db.output() asynchronously, so this polls up to 50 times, 100 ms
        // apart (about five seconds).
        for (int i = 0; i < 50 && !db.output().contains("hello 42"); i++)
            Thread.sleep(100);
        assertTrue(db.output().contains("hello 42"), db.output());
        // A missing resource fails with 29532 and names the cause in the message.
        SQLException e = assertThrows(SQLException.class, () -> call("call dbms_javascript.run('nothere.js')"));
        assertEquals(29532, e.getErrorCode());
        assertTrue(e.getMessage().contains("No such resource found"), e.getMessage());
    }

    /** A script function called through a mirror gets the mirrored object itself as this. */
    @Test
    void mirrorCallPassesReceiver() throws Exception
    {
        // Mirrors a plain script object holding one function.
        DbmsJavaScript.ObjectMirror o = DbmsJavaScript.mirror(new ScriptEngineManager().getEngineByName("nashorn")
            .eval("({ f: function(x) { return this === x; } })"));
        // o is passed as both the receiver and the argument, so the function returns true only if
        // its this is the mirrored object itself.
        assertEquals(true, ((DbmsJavaScript.ObjectMirror)o.getMember("f")).call(o, o));
    }

    @Test
    void jmxAgent() throws Exception
    {
        // Binding port 0 makes the system pick a free port; the socket is closed right away so the
        // agent can bind that port.
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        // A non-numeric port is refused. The start below then succeeds, so this refusal started no
        // agent.
        assertEquals(29532, assertThrows(SQLException.class,
            () -> call("call jmx_agent.start(?, 'false', 'false')", "abc")).getErrorCode());
        call("call jmx_agent.start(?, 'false', 'false')", String.valueOf(port));
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        try (JMXConnector c = JMXConnectorFactory.connect(url))
        {
            // The Platform attribute is compared with this JVM's os.name and os.arch, joined by
            // one space.
            assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.arch"), c.getMBeanServerConnection()
                         .getAttribute(new ObjectName("oracle.jvm:type=OracleRuntime"), "Platform"));
        }
        // one agent a server, on any port
        assertEquals(29532, assertThrows(SQLException.class,
            () -> call("call jmx_agent.start(?, 'false', 'false')", String.valueOf(port + 1))).getErrorCode());
    }

    /** bin/ojvmjava -thin -user scott/tiger@... with the input: its output. */
    static String ojvmjava(String input) throws Exception
    {
        // Runs the shell client in a child JVM with stderr merged into stdout. Closing stdin after
        // the input ends the shell's session, and all output is read before waitFor so a full pipe
        // cannot stall the child.
        Process p = new ProcessBuilder(TestDb.java("oracle.aurora.server.tools.shell.ShellClient", "-thin", "-user",
                                                   "scott/tiger@" + db.database())).redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes("UTF-8"));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        return out;
    }

    @Test
    void jserverUrl() throws Exception
    {
        load("create java resource named \"greeting.txt\" using ?", "hi".getBytes("UTF-8"));
        // Runs the URL handler's main with a base URL and a relative name, in SCOTT's session.
        String out = ojvmjava("java oracle.aurora.rdbms.url.jserver.Handler jserver:/resource/schema/SCOTT/ greeting.txt\n");
        // Expects the resolved URL, "from url", the resource bytes in hex ("68 69" for "hi") and
        // the byte count.
        assertTrue(out.contains("= jserver:/resource/schema/SCOTT/greeting.txt\nfrom url\n68 69 \n2 bytes"), out);
    }

    @Test
    void pipelinedTableFunction() throws Exception
    {
        StringBuilder rows = new StringBuilder();
        // The arguments are Probe's method, its string argument and the row's column types.
        try (PreparedStatement p = scott.prepareStatement("select * from standin_vm.pipe('Probe.rows', ?, 'VARCHAR,INTEGER')"))
        {
            p.setString(1, "alpha be");
            try (ResultSet r = p.executeQuery())
            {
                while (r.next())
                    rows.append(r.getString(1)).append(' ').append(r.getObject(2)).append(';');
            }
        }
        // "alpha be" splits into alpha (5) and be (2). The third row carries "pending 2", and its
        // integer column is never set, so it reads null.
        assertEquals("alpha 5;be 2;pending 2 null;", rows.toString());
        // ADAMS has no Probe, nor a grant on SCOTT's
        try (Connection adams = DriverManager.getConnection(db.url(), "adams", "wood"))
        {
            // Run in a session of ADAMS, the same query must fail.
            assertThrows(SQLException.class,
                () -> adams.createStatement().executeQuery("select * from standin_vm.pipe('Probe.rows', 'x', 'VARCHAR')"));
        }
    }

    @Test
    void backtraceLogAndPlatformConstants() throws Exception
    {
        Path log = dir.resolve("btl.log");
        // Two shell commands: the first gives a writable log path; the second gives a path inside
        // a directory that does not exist.
        String out = ojvmjava("java Probe " + log + "\njava Probe " + dir.resolve("no/such/dir") + "\n");
        // initBTL prints true for the writable path and false for the missing directory. The
        // constants line is the same in both runs, each run after a "$ " prompt.
        assertTrue(out.contains("$ true\n0 2 4\n$ false\n0 2 4\n"), out);
        // The log from the first run must hold a backtrace with a Probe.main frame.
        assertTrue(Files.readString(log).contains("at Probe.main("), Files.readString(log));
    }

    /** The first row of the pipelined table function Probe.target(arg). */
    static String pipe(Connection c, String target, String arg) throws SQLException
    {
        // Only one VARCHAR column is declared, and only the first row is read.
        try (PreparedStatement p = c.prepareStatement("select * from standin_vm.pipe(?, ?, 'VARCHAR')"))
        {
            p.setString(1, target);
            p.setString(2, arg);
            try (ResultSet r = p.executeQuery())
            {
                r.next();
                return r.getString(1);
            }
        }
    }

    static String locale(Connection c) throws SQLException
    {
        return pipe(c, "Probe.locale", "");
    }

    @Test
    void vmClassesAreSys() throws Exception
    {
        // the refusal names the grant: the permission's class is SYS's
        SQLException e = assertThrows(SQLException.class, () -> pipe(scott, "Probe.hot", "hi"));
        // The refusal must spell out the exact dbms_java call that would grant the HotLoader
        // permission to SCOTT.
        assertTrue(e.getMessage().contains("dbms_java.grant_permission( 'SCOTT', "
                                           + "'SYS:oracle.aurora.security.JServerPermission', 'HotLoader', '' )"), e.getMessage());
        // SYS loads its own copy of Probe, so Probe.hot then runs as SYS's code.
        try (Connection sys = DriverManager.getConnection(db.url(), "sys", "manager");
             PreparedStatement p = sys.prepareStatement("create or replace java class using ?"))
        {
            p.setBytes(1, Files.readAllBytes(dir.resolve("Probe.class")));
            p.execute();
            // "true true" joins the results of HotLoader.save and CachedLocaleData.saveAll.
            assertEquals("true true", pipe(sys, "Probe.hot", "hello"));
            // the VM's locale data is SYS's shared data
            try (ResultSet r = sys.createStatement().executeQuery("select object_type from user_objects"
                                                                  + " where object_name = 'LocaleData_greet_en_US'"))
            {
                assertTrue(r.next());
                assertEquals("JAVA DATA", r.getString(1));
            }
        }
    }

    @Test
    void eachSessionsLocale() throws Exception
    {
        try (Connection french = DriverManager.getConnection(db.url(), "scott", "tiger"))
        {
            // NLS language and territory are set for this session only; its Java default locale
            // must follow them, while the shared SCOTT session keeps another.
            french.createStatement().execute("alter session set nls_language='FRENCH'");
            french.createStatement().execute("alter session set nls_territory='FRANCE'");
            assertEquals("fr_FR", locale(french));
            String other = locale(scott);   // the server's
            assertFalse(other.equals("fr_FR"), other);
        }
    }
}
