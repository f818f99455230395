package standin.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Test helper: runs the stand-in database server (standin.db.StandinDb, as stubs/standin-db
 * does) in a separate JVM on a free port with a temporary folder and the given users
 * ("name/password"), and stops it on close().
 * <pre>
 *   try (TestDb db = new TestDb("scott/tiger")) { ... db.url() ... db.database() ... }
 * </pre>
 */
public class TestDb implements AutoCloseable
{
    public final int port;
    public final Path dir;
    private final Process process;
    private final StringBuffer output = new StringBuffer();

    public TestDb(String... users) throws IOException
    {
        // Port 0 lets the system pick a free port; the socket is closed so the server can bind it.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        dir = Files.createTempDirectory("standin-db");
        List<String> cmd = java(StandinDb.class.getName(), "--port", String.valueOf(port), "--dir", dir.toString());
        for (String u : users)
        {
            cmd.add("--user");
            cmd.add(u);
        }
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder seen = new StringBuilder();
        // Blocks until the server prints "listening", so callers can connect at once; earlier
        // lines are kept for the error message.
        for (String line; (line = out.readLine()) != null && !line.contains("listening");)
            seen.append(line).append('\n');
        // Output ending before "listening" means the server exited.
        if (!process.isAlive())
            throw new IOException("standin-db did not start:\n" + seen);
        // Keeps reading after startup so the server never blocks on a full output pipe;
        // StringBuffer because output() reads from other threads.
        Thread drain = new Thread(() -> {
            try
            {
                for (String line; (line = out.readLine()) != null;)
                    output.append(line).append('\n');
            }
            catch (IOException ex)
            {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** The command running a main class with this JVM's class path and --add-exports/--add-opens. */
    public static List<String> java(String... mainAndArgs)
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Passes on --add-exports and --add-opens so the child can reach the same internal
        // packages as this JVM.
        for (String a : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (a.startsWith("--add-"))
                cmd.add(a);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.addAll(List.of(mainAndArgs));
        return cmd;
    }

    /** What the server has printed since it started listening. */
    public String output()
    {
        return output.toString();
    }

    /** "localhost:PORT:orcl", the database part of a -user option. */
    public String database()
    {
        return "localhost:" + port + ":orcl";
    }

    /** The thin driver URL of sid orcl. */
    public String url()
    {
        return "jdbc:oracle:thin:@" + database();
    }

    public void close() throws Exception
    {
        // Waits for the server to exit before its folder is deleted.
        process.destroy();
        process.waitFor();
        try (var files = Files.walk(dir))
        {
            // Reverse order deletes files before the directories holding them.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
