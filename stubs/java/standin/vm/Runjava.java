// Stand-in for the host's DBMS_JAVA.RUNJAVA: runs a java command line in the calling session,
// with the class path and the output served by the client's back channel (standin.db.Ojvmjava).
package standin.vm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.aurora.vm.EnvironmentSpecific;
import standin.db.Ojvmjava;

/**
 * dbms_java.runjava(command): "[-classpath|-cp path] [-Dname=value]... class args...". The class
 * is the one stored in the current schema (else PUBLIC) or, failing that, one found on the class
 * path; the class path also serves resources through the thread's context class loader. In
 * runjava mode "on" the class path names directories and jars of the client, read through the
 * back channel (requests 1 and 0); in mode server_file_system they are read here. While main
 * runs, System.out and System.err go to the client (request 3). The result is null, or the text
 * of what went wrong.
 */
public class Runjava
{
    public static String runjava(String command) throws Exception
    {
        Ojvmjava.Channel ch = Ojvmjava.channel();
        List<String> words = new ArrayList<String>(Arrays.asList(command.trim().split("\\s+")));
        String path = null;
        Map<String, String> props = new HashMap<String, String>(), was = new HashMap<String, String>();
        while (!words.isEmpty() && words.get(0).startsWith("-"))
        {
            String w = words.remove(0);
            if ((w.equals("-classpath") || w.equals("-cp")) && !words.isEmpty())
                path = words.remove(0);
            else if (w.startsWith("-D") && w.indexOf('=') > 2)
                props.put(w.substring(2, w.indexOf('=')), w.substring(w.indexOf('=') + 1));
            else
                return "unrecognized option: " + w;
        }
        if (words.isEmpty() || words.get(0).isEmpty())
            return "no class name given";
        String name = words.remove(0);
        String[] args = words.toArray(new String[0]);
        PathLoader loader = new PathLoader(ch, path);
        Class<?> c;
        try
        {
            c = EnvironmentSpecific.classForNameAndSchema(name, EnvironmentSpecific.CurrentSchema,
                                                          EnvironmentSpecific.PublicSchema);
        }
        catch (ClassNotFoundException e)
        {
            try
            {
                c = loader.loadClass(name);
            }
            catch (ClassNotFoundException e2)
            {
                return "class not found: " + name;
            }
        }
        PrintStream out = System.out, err = System.err;
        PrintStream client = (ch == null ? out : new PrintStream(new ToClient(ch), true));
        Thread t = Thread.currentThread();
        ClassLoader context = t.getContextClassLoader();
        try
        {
            for (Map.Entry<String, String> p : props.entrySet())   // for this run only, as java -D
                was.put(p.getKey(), System.setProperty(p.getKey(), p.getValue()));
            System.setOut(client);
            System.setErr(client);
            t.setContextClassLoader(loader);
            c.getMethod("main", String[].class).invoke(null, (Object) args);
            return null;
        }
        catch (InvocationTargetException e)
        {
            Throwable x = e.getCause();
            StackTraceElement[] st = x.getStackTrace();
            int n = st.length;
            while (n > 1 && !(st[n - 1].getMethodName().equals("main") && st[n - 1].getClassName().equals(name)))
                n--;
            x.setStackTrace(Arrays.copyOf(st, n));   // the frames of the run class, as a java program shows
            x.printStackTrace();
            return x.toString();
        }
        catch (NoSuchMethodException | IllegalAccessException e)
        {
            return e.toString();
        }
        finally
        {
            client.flush();
            for (Map.Entry<String, String> p : was.entrySet())
                if (p.getValue() == null)
                    System.clearProperty(p.getKey());
                else
                    System.setProperty(p.getKey(), p.getValue());
            t.setContextClassLoader(context);
            System.setOut(out);
            System.setErr(err);
        }
    }

    /** Output to the client's back channel, as text, each time it is flushed. */
    static class ToClient extends ByteArrayOutputStream
    {
        private final Ojvmjava.Channel ch;

        ToClient(Ojvmjava.Channel ch)
        {
            this.ch = ch;
        }

        public synchronized void flush() throws IOException
        {
            if (size() == 0)
                return;
            String text = new String(toByteArray(), StandardCharsets.UTF_8);
            reset();
            try
            {
                ch.ask(3, text);
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
        }
    }

    /** Classes and resources of the class path: directories and jars. */
    static class PathLoader extends ClassLoader
    {
        private final Ojvmjava.Channel ch;
        private final List<String> dirs = new ArrayList<String>();
        private final Map<String, byte[]> jarEntries = new HashMap<String, byte[]>();

        PathLoader(Ojvmjava.Channel ch, String path) throws Exception
        {
            super(Runjava.class.getClassLoader());
            this.ch = ch;
            if (path == null)
                return;
            boolean client = (ch != null && !ch.serverFiles);
            for (String e : path.split(File.pathSeparator))
            {
                if (e.isEmpty())
                    continue;
                if (client)
                {
                    Ojvmjava.Request r = ch.ask(1, e);
                    if (r == null || r.path == null || r.path.equals("/dev/null/"))
                        continue;
                    if (r.status == 0)
                        dirs.add(r.path);
                    else
                        addJar(ch.read(r.path));
                }
                else if (new File(e).isDirectory())
                    dirs.add(new File(e).getAbsolutePath() + "/");
                else if (new File(e).isFile())
                    addJar(Files.readAllBytes(new File(e).toPath()));
            }
        }

        private void addJar(byte[] jar) throws IOException
        {
            if (jar == null)
                return;
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(jar)))
            {
                for (ZipEntry e; (e = z.getNextEntry()) != null;)
                    if (!e.isDirectory() && !jarEntries.containsKey(e.getName()))
                        jarEntries.put(e.getName(), z.readAllBytes());
            }
        }

        /** The bytes of the named entry on the class path, or null. */
        byte[] entry(String name)
        {
            if (jarEntries.containsKey(name))
                return jarEntries.get(name);
            for (String d : dirs)
                try
                {
                    byte[] b;
                    if (ch != null && !ch.serverFiles)
                        b = ch.read(d + name);
                    else
                        b = (new File(d + name).isFile() ? Files.readAllBytes(new File(d + name).toPath()) : null);
                    if (b != null)
                        return b;
                }
                catch (Exception e)
                {
                    return null;
                }
            return null;
        }

        protected Class<?> findClass(String name) throws ClassNotFoundException
        {
            byte[] b = entry(name.replace('.', '/') + ".class");
            if (b == null)
                throw new ClassNotFoundException(name);
            return defineClass(name, b, 0, b.length);
        }

        public InputStream getResourceAsStream(String name)
        {
            InputStream in = super.getResourceAsStream(name);
            if (in != null)
                return in;
            byte[] b = entry(name);
            return (b == null ? null : new ByteArrayInputStream(b));
        }
    }
}
