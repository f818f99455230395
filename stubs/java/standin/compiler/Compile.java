/*
 * Stand-in for the host's built-in Java compiler, the consumer of
 * oracle.aurora.compiler.CompilerInterface: it compiles the sources an
 * interface names with the JDK's compiler (javax.tools), reading through the
 * interface's finders (JFOManager), sending diagnostics to its ErrorReporter
 * and classes to its Destinations.
 * main() is the file-system compiler: bin/run standin.compiler.Compile
 * [-maxerrs N] [-classpath P] [-d DIR] Files.java...
 */
package standin.compiler;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import com.sun.source.util.JavacTask;
import com.sun.source.util.TaskEvent;
import com.sun.source.util.TaskListener;

import oracle.aurora.compiler.CompilerInterface;
import oracle.aurora.compiler.CountingErrorReporter;
import oracle.aurora.compiler.ErrorPosition;
import oracle.aurora.compiler.ErrorReporter;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.ExternalEntityJavaFileObject;
import oracle.aurora.compiler.JFOManager;
import oracle.aurora.compiler.MessageGetter;
import oracle.aurora.compiler.TooManyErrorsException;
import oracle.aurora.notinserver.FileInterface;

public class Compile
{
  /** The texts of the summary and limit messages of CountingErrorReporter. */
  static final MessageGetter messages = new MessageGetter() {
      public MessageFormat get(String key) {
        String text = key.equals("too.many.errors") ? "too many errors (limit {0}), compilation stopped"
          : key.equals("main.errors") ? "{0} error(s)"
          : key.equals("main.warnings") ? "{0} warning(s)" : null;
        return text == null ? null : new MessageFormat(text);
      }
    };

  /** Carries TooManyErrorsException out of the diagnostic listener. */
  static class Abort extends RuntimeException
  {
    Abort(TooManyErrorsException e) { super(e); }
  }

  /**
   * Compiles the sources (ExternalEntities of kind 0) in the environment ci.
   * @param encoding The sources' encoding, or null for the platform default.
   * @param maxErrors The error at which the compilation stops.
   * @return true if there were no errors.
   */
  public static boolean compile(CompilerInterface ci, Vector sources, String encoding, int maxErrors)
    throws IOException
  {
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    final ErrorReporter reporter = new CountingErrorReporter(ci.getReporter(), maxErrors, messages);
    JFOManager fm = new JFOManager(ci, javac.getStandardFileManager(null, null, null), encoding);
    List<JavaFileObject> units = new ArrayList<JavaFileObject>();
    for (Object source : sources)
      units.add(fm.getJavaFileObject((ExternalEntity)source));
    final Hashtable<JavaFileObject,String[]> lines = new Hashtable<JavaFileObject,String[]>();
    final int[] errors = { 0 };
    DiagnosticListener<JavaFileObject> listener = new DiagnosticListener<JavaFileObject>() {
        public void report(Diagnostic<? extends JavaFileObject> d) {
          int level = d.getKind() == Diagnostic.Kind.ERROR ? ErrorReporter.ErrorLevel
            : d.getKind() == Diagnostic.Kind.NOTE || d.getKind() == Diagnostic.Kind.OTHER ?
            ErrorReporter.InfoLevel : ErrorReporter.WarnLevel;
          if (level == ErrorReporter.ErrorLevel)
            errors[0]++;
          try {
            reporter.report(position(d, lines), level, d.getMessage(null));
          } catch (TooManyErrorsException e) {
            throw new Abort(e);
          }
        }
      };
    List<String> options = new ArrayList<String>();
    options.add("-proc:none");
    options.add("-XDcompilePolicy=simple");   // no class is written once a source has errors
    options.add("-Xmaxerrs");
    options.add(Integer.toString(Integer.MAX_VALUE));
    options.add("-Xmaxwarns");
    options.add(Integer.toString(Integer.MAX_VALUE));
    JavacTask task = (JavacTask)javac.getTask(new PrintWriter(ci.getLog()), fm, listener, options, null, units);
    // Once parsed, a source learns its package, as the compiler tells the entity.
    task.addTaskListener(new TaskListener() {
        public void finished(TaskEvent e) {
          if (e.getKind() == TaskEvent.Kind.PARSE && e.getSourceFile() instanceof ExternalEntityJavaFileObject
              && e.getCompilationUnit().getPackageName() != null)
            ((ExternalEntityJavaFileObject)e.getSourceFile()).getExternalEntity()
              .setPackage(e.getCompilationUnit().getPackageName().toString());
        }
      });
    boolean ok;
    try {
      ok = task.call().booleanValue();
    } catch (RuntimeException e) {
      Throwable t = e;
      while (t != null && !(t instanceof Abort))
        t = t.getCause();
      if (t == null)
        throw e;
      ok = false;
    }
    reporter.close();
    ci.getLog().flush();
    return ok && errors[0] == 0;
  }

  // The position of a diagnostic, with the text of its line.
  static ErrorPosition position(Diagnostic<? extends JavaFileObject> d, Hashtable<JavaFileObject,String[]> lines)
  {
    JavaFileObject fo = d.getSource();
    if (fo == null)
      return ErrorPosition.none();
    ExternalEntity source = fo instanceof ExternalEntityJavaFileObject ?
      ((ExternalEntityJavaFileObject)fo).getExternalEntity() : null;
    int line = (int)d.getLineNumber() - 1;
    String lineString = null;
    try {
      if (line >= 0 && !lines.containsKey(fo))
        lines.put(fo, fo.getCharContent(true).toString().split("\r\n|\r|\n", -1));
      if (line >= 0 && line < lines.get(fo).length)
        lineString = lines.get(fo)[line];
    } catch (IOException e) {
    }
    return new ErrorPosition(source, fo.getName(), line, (int)Math.max(d.getColumnNumber(), 0), lineString);
  }

  public static void main(String[] argv) throws Exception
  {
    System.exit(run(argv));
  }

  /** Compiles files: the arguments are those of FileInterface, and -maxerrs N.
    * @return the exit status, 0 if all compiled. */
  public static int run(String[] argv) throws Exception
  {
    FileInterface ci = new FileInterface(null);
    Vector sources = new Vector();
    int maxErrors = 100;
    boolean ok = true;
    for (int i = 0; i < argv.length && ok; ) {
      int next = ci.interpretArg(argv, i, sources);
      if (next == i && argv[i].equals("-maxerrs") && i + 1 < argv.length) {
        maxErrors = Integer.parseInt(argv[i + 1]);
        next = i + 2;
      } else if (next == i && argv[i].startsWith("-")) {
        ci.getReporter().report(ErrorPosition.none(), ErrorReporter.ErrorLevel, "invalid option " + argv[i]);
        ok = false;
      } else if (next == i) {
        ok = false;
      }
      ok = ok && next > 0;
      i = next;
    }
    if (ok && sources.isEmpty())
      ci.getReporter().report(ErrorPosition.none(), ErrorReporter.ErrorLevel, "no sources given");
    try {
      ok = ok && !sources.isEmpty() && compile(ci, sources, null, maxErrors);
    } catch (IOException e) {   // a source that cannot be read
      ci.getReporter().report(ErrorPosition.none(), ErrorReporter.ErrorLevel, e.getMessage());
      ok = false;
    }
    ci.close();
    ci.getLog().flush();
    return ok ? 0 : 1;
  }
}
