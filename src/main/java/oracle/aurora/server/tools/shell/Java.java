package oracle.aurora.server.tools.shell;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.aurora.rdbms.ExecutePermissionException;
import oracle.aurora.util.tools.ToolException;
import oracle.aurora.vm.ClassNotResolvedException;
import oracle.aurora.vm.EnvironmentSpecific;

import sun.reflect.misc.MethodUtil;

public class Java extends ToolImpl
{
    public String className;
    public String schema;
    public String[] args = new String[0];

    public static String setschema;
    

    final static String MAIN = "main";
    
    public void invoke() throws ToolException {
      // "java setschema S" names no class: there is nothing to run.
      if (className == null) return;
      String classNameAndSchema =
        (schema == null ? className : schema + ":" + className);

      Class cls = null;
      try {
	// With no schema, the class is looked up in the current schema, then in PUBLIC, rather than
	// by schema name.
	cls = (schema == null ?
	       EnvironmentSpecific.classForNameAndSchema(className, EnvironmentSpecific.CurrentSchema,
							 EnvironmentSpecific.PublicSchema) :
	       EnvironmentSpecific.classForNameAndSchema(className, schema));
      } catch (IllegalArgumentException e) {
	error("Schema doesn't exist: " + schema);
      } catch (ExecutePermissionException ep) {
	fail1("NO_PERMISSION", ep.toString());
      } catch (ClassNotResolvedException ep) {
	error("Class cannot be resolved: " + ep.toString());
      } catch (ClassNotFoundException cnf) {
	fail1("CLASS_NOT_FOUND",
	      (schema == null ? className : schema + ":" + className));

      }


      Method method = null;

      // if MAIN does not exist, error
      try {
	// After a failed lookup, the error and fail1 calls above are expected to throw; otherwise cls
	// stays null here.
	method = MethodUtil.getMethod(cls, MAIN, new Class[] {args.getClass()});
      } catch (NoSuchMethodException nsm) {
	fail1("NOT_FOUND",
	      (schema == null ? className : schema + ":" + className) + "." + MAIN);
      } catch (IllegalArgumentException iar) {
	iar.printStackTrace();
      }


      // Try to invoke it
      try {
	method.invoke(null, new Object[] {args});
      } catch (InvocationTargetException it) {
	Throwable t = it.getTargetException();
	// Trim off the top of the stack frame starting with main
	
	StackTraceElement[] ste = t.getStackTrace();

        int nf = ste.length;
	int ntos = 0;

	// Scans from the bottom of the stack for the outermost frame whose method name contains
	// "main", keeping it and every frame above it. If none matches, ntos stays 0, leaving just the
	// top frame.
	for (int i = nf - 1; i >= 0; i--) {
	  if (ste[i].getMethodName().indexOf(MAIN) != -1) {
	    ntos = i;
	    break;
	  }
	}

	StackTraceElement[] nste = new StackTraceElement[ntos+1];

	System.arraycopy(ste, 0, nste, 0, ntos+1);

	t.setStackTrace(nste);
	t.printStackTrace();
      } catch (ExceptionInInitializerError e) {
	// just print stack trace for now
	e.printStackTrace();
      } catch (IllegalAccessException iac) {
	error("Class is not public: " +
	      (schema == null ? className : schema + ":" + className));
      }
    }

    /*
     * Arguments are in the form:
     *
     *   java [ -schema <schema> ] <name> arg0 ... argN
     *   java setschema <schema>
     *
     * The given class' "main" method will be executed with the given arguments.
     */
    
    protected void parseArgs(String[] argv) throws ToolException {
	if (argv.length == 0) error(usage());

        if (argv[0].equals("-schema")) {
	  if (argv.length == 1) error(usage());
	  schema = argv[1].toUpperCase();
	  String[] newArgs = new String[argv.length - 2];
	  System.arraycopy(argv, 2, newArgs, 0, (argv.length - 2));
	  argv = newArgs;
        }

	if (argv.length == 0) error(usage());

	// setschema sets a schema in a static field that lasts across invocations; invoke() then
	// runs nothing, as no class is named.
	if (argv[0].equals("setschema")) {
	  if (argv.length == 1) error(usage());
	  setschema = argv[1].toUpperCase();
	  return;
	}
	
	// The saved schema applies only when no -schema was given and the class name carries no
	// "schema:" prefix of its own.
	if ((schema == null) && argv[0].indexOf(':') == -1) {
	  schema = setschema;
	}

	if (argv.length == 0) error(usage());
	className = argv[0];

	// A name with no arguments returns here, before the conflicting-schema check below.
	if (argv.length == 1) return;
	args = new String[argv.length - 1];
	System.arraycopy(argv, 1, args, 0, argv.length - 1);

	if ((schema != null) && (className.indexOf(':') != -1)) {
	  fail0("CONFLICTING_SCHEMA");
	}
    }
}
