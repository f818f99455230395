/*
 * Stand-in for the host's compiler inside the server: compiles a Java source object of a schema
 * (the stand-in VM calls it for a source created with the compile flag and for resolving a
 * source) with the stand-in compiler (Compile), through a CompilerInterface over the schema (the
 * schema's sources of classes it lacks are compiled with it):
 * classes are found through the source's resolver as ExternalEntityClassHandles, the classes
 * made are stored as class objects derived from the source, errors go to user_errors
 * (SYS.JAVAERR$) and leave the source invalid, and the encoding comes from JAVA$OPTIONS through
 * JdbcOptionTable. Runs in the session's VM (standin.vm.VmLoader).
 */
package standin.compiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import oracle.aurora.compiler.ClassFinder;
import oracle.aurora.compiler.ClassFinderBase;
import oracle.aurora.compiler.CompilerInterfaceBase;
import oracle.aurora.compiler.Destination;
import oracle.aurora.compiler.ErrorPosition;
import oracle.aurora.compiler.ErrorReporter;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.ExternalEntityBytes;
import oracle.aurora.compiler.FinderFactory;
import oracle.aurora.compiler.JdbcOptionTable;
import oracle.aurora.compiler.Option;
import oracle.aurora.compiler.QName;
import oracle.aurora.compiler.SimpleErrorReporter;
import oracle.aurora.compiler.StreamDestination;
import oracle.aurora.rdbms.ClassHandle;
import oracle.aurora.rdbms.ExternalEntityClassHandle;
import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.Resolver;
import oracle.aurora.rdbms.Schema;

import standin.db.StandinDb;

public class ServerCompile extends CompilerInterfaceBase
{
  static final Option encoding = new Option("encoding", "UTF8", ",", true, true);

  Handle source;
  Resolver resolver;
  long sourceObj;
  List<String[]> errors = new ArrayList<String[]>();   // line, position, text
  ErrorReporter reporter;

  ServerCompile(Handle source)
  {
    this.source = source;
    resolver = source.resolver();
    if (resolver == null)
      resolver = Resolver.defaultResolver();
  }

  /** Compiles the source object of this name and owner; gives its new status (1 valid, 0 invalid). */
  public static int compile(String name, int ownerNumber)
  {
    return compile(Handle.lookup(name, Schema.lookup(ownerNumber), 28));
  }

  /** Compiles the source; gives its new status (1 valid, 0 invalid). */
  public static int compile(Handle source)
  {
    try {
      return compileSource(source);
    } catch (SQLException | IOException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  static int compileSource(Handle source) throws SQLException, IOException
  {
    ServerCompile ci = new ServerCompile(source);
    Connection c = StandinDb.session.get();
    ci.sourceObj = ((Number)one(c, "select OBJ# from SYS.JAVAOBJ$ where OWNER# = ? and NAME = ? and TYPE# = 28",
                                source.schema().ownerNumber(), source.name())).longValue();
    update(c, "delete from SYS.JAVAOBJ$ where SOURCE# = ? and TYPE# = 29", ci.sourceObj);
    String enc;
    try {
      enc = new JdbcOptionTable(null).get(new QName(source.name()), encoding);
    } catch (SQLException e) {
      enc = encoding.defaultValue;
    }
    Vector sources = new Vector();
    sources.addElement(new ExternalEntityBytes(new QName(source.name().replace('/', '.')), 0, source.data(), enc));
    boolean ok = Compile.compile(ci, sources, enc, 100);
    String owner = source.schema().toString();
    update(c, "delete from SYS.JAVAERR$ where OWNER = ? and NAME = ? and TYPE = 'JAVA SOURCE'", owner, source.name());
    for (String[] e : ci.errors)   // and of the schema's sources compiled with it
      update(c, "delete from SYS.JAVAERR$ where OWNER = ? and NAME = ? and TYPE = 'JAVA SOURCE'", owner, e[3]);
    for (int i = 0; i < ci.errors.size(); i++) {
      String[] e = ci.errors.get(i);
      update(c, "insert into SYS.JAVAERR$ values (?, ?, 'JAVA SOURCE', ?, ?, ?, ?)",
             owner, e[3], i + 1, Integer.valueOf(e[0]), Integer.valueOf(e[1]), e[2]);
    }
    int status = ok ? 1 : 0;
    update(c, "update SYS.JAVAOBJ$ set STATUS = ? where OBJ# = ?", status, ci.sourceObj);
    return status;
  }

  /** The classes of the schema, through the source's resolver, the VM's own, and the schema's sources. */
  public FinderFactory getFinderFactory()
  {
    return new FinderFactory() {
        public ClassFinder finder(ExternalEntity from) {
          return new ClassFinderBase() {
              public ExternalEntity find(QName name) {
                return find(name, 1);
              }
              public ExternalEntity find(QName name, int kind) {
                if (kind != 1 && kind >= 0)
                  return null;
                ClassHandle h = Handle.lookupClass(name.getClassfileName(), resolver);
                if (h != null)
                  return new ExternalEntityClassHandle(h, name);
                // the VM's own classes are SYS's, with PUBLIC synonyms
                try (java.io.InputStream in = ServerCompile.class.getClassLoader()
                       .getResourceAsStream(name.getClassfileName() + ".class")) {
                  if (in != null)
                    return new ExternalEntityBytes(name, 1, in.readAllBytes());
                } catch (IOException e) {
                  return null;
                }
                Handle s = Handle.lookup(name.getClassfileName(), source.schema(), 28);   // compiled with this one
                return s == null ? null : new ExternalEntityBytes(name, 0, s.data());
              }
            };
        }
        public void close() {
        }
      };
  }

  /** Keeps the errors, each as the line the reporter writes for it, and its source, for user_errors. */
  public ErrorReporter getReporter()
  {
    if (reporter == null)
      reporter = new SimpleErrorReporter(getLog()) {
          public void report(ErrorPosition p, int level, String message) {
            if (level != ErrorLevel)
              return;
            StringWriter text = new StringWriter();
            String name = p.getSource() == null ? source.name() : p.getSource().getQualifiedName().getClassfileName();
            try {
              new SimpleErrorReporter(text, false).report(new ErrorPosition(null, name, p.getLine(),
                                                                           p.getColumn(), null), level, message);
            } catch (Exception e) {
            }
            errors.add(new String[] { String.valueOf(p.getLine() + 1), String.valueOf(p.getColumn()),
                                      text.toString().trim(), name });
          }
        };
    return reporter;
  }

  /** A class made from a source: stored when written, derived from that source, which becomes valid. */
  public Destination getDestination(ExternalEntity from, QName name, int kind)
  {
    final String path = name.getClassfileName();
    return new StreamDestination(new ByteArrayOutputStream() {
        public void close() throws IOException {
          try {
            ClassHandle h = ClassHandle.create(toByteArray(), source.schema(), resolver, false, true, false, false);
            Connection c = StandinDb.session.get();
            Object src = one(c, "select OBJ# from SYS.JAVAOBJ$ where OWNER# = ? and NAME = ? and TYPE# = 28",
                             source.schema().ownerNumber(), from.getQualifiedName().getClassfileName());
            update(c, "update SYS.JAVAOBJ$ set SOURCE# = ?, STATUS = 1 where OWNER# = ?"
                   + " and NAME = ? and TYPE# = 29", src, source.schema().ownerNumber(), h.name());
            update(c, "update SYS.JAVAOBJ$ set STATUS = 1 where OBJ# = ?", src);
            update(c, "delete from SYS.JAVAERR$ where OWNER = ? and NAME = ? and TYPE = 'JAVA SOURCE'",
                   source.schema().toString(), from.getQualifiedName().getClassfileName());
          } catch (Exception e) {
            throw new IOException("cannot store " + path + ": " + e.getMessage(), e);
          }
        }
      }, path);
  }

  static Object one(Connection c, String sql, Object... args) throws SQLException
  {
    try (PreparedStatement p = prepare(c, sql, args); ResultSet r = p.executeQuery()) {
      return r.next() ? r.getObject(1) : null;
    }
  }

  static void update(Connection c, String sql, Object... args) throws SQLException
  {
    try (PreparedStatement p = prepare(c, sql, args)) {
      p.executeUpdate();
    }
  }

  static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException
  {
    PreparedStatement p = c.prepareStatement(sql);
    for (int i = 0; i < args.length; i++)
      p.setObject(i + 1, args[i]);
    return p;
  }
}
