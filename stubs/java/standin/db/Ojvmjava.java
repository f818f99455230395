// Stand-in database server part: the host's side of the ojvmjava shell.
package standin.db;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in database server part: the host's side of the ojvmjava shell. The call specs
 * dbms_java.send_command/get_reply (the shell's own ShellStoredProc.receive_command/get_reply,
 * with the static fields of the shell's server classes kept per session, as the host keeps the
 * statics of a session's classes; the server's classes are shared here), dbms_java.runjava (run by
 * standin.vm.Runjava in the calling session), dbms_assert.enquote_literal, and the runjava back
 * channel sys.jvmrjbcinv.rjbc_init/rjbc_respond/rjbc_done: rjbc_init gives the calling session a
 * channel id; the client's second session then waits in rjbc_respond for the requests the first
 * session's runjava call makes (0 read a file into the LOB, 1 normalize a path, 2 print a line,
 * 3 print text) and hands back each answer with its next rjbc_respond. rjbc_done ends the
 * channel: the waiting rjbc_respond returns -1. OracleRuntime.exitSession (its native) closes the
 * session after the call.
 */
public class Ojvmjava
{
    static void install()
    {
        CallSpecs.add("dbms_java.send_command", "standin.db.Ojvmjava.send_command");
        CallSpecs.add("dbms_java.get_reply", "standin.db.Ojvmjava.get_reply");
        CallSpecs.add("dbms_java.runjava", "standin.vm.Runjava.runjava");
        CallSpecs.add("dbms_assert.enquote_literal", "standin.db.Ojvmjava.enquote_literal");
        CallSpecs.add("jvmrjbcinv.rjbc_init", "standin.db.Ojvmjava.rjbc_init");
        CallSpecs.add("jvmrjbcinv.rjbc_respond", "standin.db.Ojvmjava.rjbc_respond");
        CallSpecs.add("jvmrjbcinv.rjbc_done", "standin.db.Ojvmjava.rjbc_done");
    }

    /** The shell's server classes whose static fields are the session's own. */
    private static final String[] SESSION_STATICS = { "oracle.aurora.server.tools.shell.ShellStoredProc",
                                                      "oracle.aurora.server.tools.shell.Java" };
    private static final Map<Object, Map<Field, Object>> statics = new WeakHashMap<Object, Map<Field, Object>>();

    /** dbms_java.send_command(bytes): ShellStoredProc.receive_command in the session's statics. */
    public static void send_command(byte[] bytes) throws Exception
    {
        inSession(SESSION_STATICS, "receive_command", bytes);
    }

    /** dbms_java.get_reply: ShellStoredProc.get_reply in the session's statics. */
    public static byte[] get_reply() throws Exception
    {
        return (byte[]) inSession(SESSION_STATICS, "get_reply", null);
    }

    /** classes[0].method(bytes), or method() if bytes is null, with the classes' statics the session's own. */
    static synchronized Object inSession(String[] classes, String method, byte[] bytes) throws Exception
    {
        // Only non-final statics are swapped in and out here, so final statics and the statics of
        // every other class stay shared by all sessions, unlike the host, which keeps all statics
        // per session. The method is synchronized, so the shell calls of all sessions run one at a
        // time rather than side by side.
        List<Field> fields = new ArrayList<Field>();
        for (String n : classes)
            for (Field f : Class.forName(n, true, StandinDb.loader).getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                {
                    f.setAccessible(true);
                    fields.add(f);
                }
        Map<Field, Object> saved = statics.get(session());
        for (Field f : fields)
            f.set(null, (saved == null ? null : saved.get(f)));
        try
        {
            Class<?> c = Class.forName(classes[0], true, StandinDb.loader);
            return (bytes == null ? c.getMethod(method).invoke(null) : c.getMethod(method, byte[].class).invoke(null, bytes));
        }
        catch (InvocationTargetException e)
        {
            throw (e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
        }
        finally
        {
            saved = new HashMap<Field, Object>();
            for (Field f : fields)
                saved.put(f, f.get(null));
            statics.put(session(), saved);
        }
    }

    /** dbms_assert.enquote_literal(s): s in single quotes; a lone quote inside is refused. */
    public static String enquote_literal(String s) throws java.sql.SQLException
    {
        String v = (s == null ? "" : s);
        if (v.replace("''", "").indexOf('\'') >= 0)
            throw new java.sql.SQLException("ORA-06502: PL/SQL: numeric or value error", "65000", 6502);
        return "'" + v + "'";
    }

    /** A request of a runjava call and, once served, its answer. */
    public static final class Request
    {
        final int action;
        public String path;
        public byte[] lob;
        public int status = 1;

        Request(int action, String path)
        {
            this.action = action;
            this.path = path;
        }
    }

    /** The back channel of one client. */
    public static final class Channel
    {
        final String id;
        public final boolean serverFiles;
        final SynchronousQueue<Request> requests = new SynchronousQueue<Request>();
        final SynchronousQueue<Request> answers = new SynchronousQueue<Request>();
        volatile boolean done;
        Request pending;

        Channel(String id, boolean serverFiles)
        {
            this.id = id;
            this.serverFiles = serverFiles;
        }

        /** Sends the request to the client and waits for its answer; null if the channel ended. */
        public Request ask(int action, String path) throws InterruptedException
        {
            Request r = new Request(action, path);
            while (!done)
                if (requests.offer(r, 200, TimeUnit.MILLISECONDS))
                {
                    while (!done)
                    {
                        Request a = answers.poll(200, TimeUnit.MILLISECONDS);
                        if (a != null)
                            return a;
                    }
                    return null;
                }
            return null;
        }

        /** The contents of a client file, or null if it has none. */
        public byte[] read(String path) throws InterruptedException
        {
            Request a = ask(0, path);
            return (a == null || a.status != 0 ? null : a.lob);
        }
    }

    private static final Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();
    private static final Map<Object, Channel> bySession = new ConcurrentHashMap<Object, Channel>();
    private static int next;

    /** The key of the calling session: its H2 session. */
    static Object session()
    {
        Connection c = StandinDb.session.get();
        try
        {
            return c.unwrap(org.h2.jdbc.JdbcConnection.class).getSession();
        }
        catch (Exception e)
        {
            return c;
        }
    }

    /** OracleRuntime.exitSession: the calling session ends once its current call is over. */
    public static void exitSession()
    {
        final Object s = session();
        if (!(s instanceof org.h2.engine.SessionLocal))
            return;
        final org.h2.engine.SessionLocal session = (org.h2.engine.SessionLocal) s;
        Thread t = new Thread(() -> {
            try
            {
                while (session.getCurrentCommand() != null)
                    Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                return;
            }
            session.close();
        }, "exitSession");
        t.setDaemon(true);
        t.start();
    }

    /** The back channel the calling session opened, or null. */
    public static Channel channel()
    {
        return bySession.get(session());
    }

    /** jvmrjbcinv.rjbc_init(mode): a new channel for the calling session (mode 1: server files). */
    public static synchronized String rjbc_init(int mode)
    {
        Channel old = bySession.remove(session());
        if (old != null)
            end(old);
        Channel c = new Channel("RJBC" + (++next), mode == 1);
        channels.put(c.id, c);
        bySession.put(session(), c);
        return c.id;
    }

    /**
     * jvmrjbcinv.rjbc_respond(id, status, path, lob): answers the last request with status (0
     * found/done, 1 not found), path and lob, then waits for the next request: its action comes
     * back with its path or text in path; -1 when the channel has ended.
     */
    public static int rjbc_respond(String id, int status, String[] path, byte[] lob) throws InterruptedException
    {
        Channel c = channels.get(id);
        if (c == null)
            return -1;
        if (c.pending != null && status >= 0)
        {
            Request r = c.pending;
            c.pending = null;
            r.status = status;
            r.path = path[0];
            r.lob = lob;
            while (!c.done && !c.answers.offer(r, 200, TimeUnit.MILLISECONDS))
                ;
        }
        while (!c.done)
        {
            Request r = c.requests.poll(200, TimeUnit.MILLISECONDS);
            if (r != null)
            {
                c.pending = r;
                path[0] = r.path;
                return r.action;
            }
        }
        return -1;
    }

    /** jvmrjbcinv.rjbc_done: ends the calling session's channel. */
    public static void rjbc_done()
    {
        Channel c = bySession.remove(session());
        if (c != null)
            end(c);
    }

    /** jvmrjbcinv.rjbc_done(id): ends the channel of that id. */
    public static void rjbc_done(String id)
    {
        Channel c = channels.get(id);
        if (c != null)
        {
            bySession.values().remove(c);
            end(c);
        }
    }

    private static void end(Channel c)
    {
        c.done = true;
        channels.remove(c.id);
    }
}
