package oracle.aurora.server.tools.loadjava;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import oracle.aurora.sqljdecl.ParseException;
import oracle.aurora.util.msg.Msg;

/** holder for common functionality of source schema objects. */
// dependent names come from the list supplied by SourceFileReader
class CommonSourceObject {
  private Msg        mkMsg = MkMsg.mkMsg;
  private LoadJavaState state;

  Vector  dependentNames;
  Vector  dependentClasses;
  SchemaObject sourceObject;
  boolean noNameReported;

  CommonSourceObject(SchemaObject sourceObject) {
    state = sourceObject.getState();
    this.sourceObject = sourceObject;
  }

  /**
   * With a null stream, the external name is kept and no dependents are recorded. The first name
   * declared in the source wins. If parsing fails, dependentNames stays null.
   */
  String getSourceName(String externalName, InputStream in, String encoding) {
    String name = externalName;
    if (in != null) {
      try {
	SourceFileReader r = new SourceFileReader(externalName, in, encoding);
	if (r.getFirstName() != null)
	  name = r.getFirstName();

	// got the dependents while we were here: might as well remember them
	dependentNames = new Vector();
	Enumeration dnames = r.getNames();
	while (dnames.hasMoreElements())
	  dependentNames.addElement(dnames.nextElement());
      }
      catch (IOException ex) {
	String msg = mkMsg.m("parsing to determine name of {0}",
	  externalName);
	throw new SchemaObject.NameError(msg, ex, sourceObject);
      }
      catch (ParseException ex) {
	// Under -compat817, a parse failure keeps the external name instead of throwing.
	if (!sourceObject.getOpts().getBoolean("-compat817")) {
	  String msg = mkMsg.m("parsing to determine name of {0}",
	    externalName);
	  throw new SchemaObject.NameError(msg, ex, sourceObject);
	}
	else if (noNameReported) {
	  // report parse failures after the first one
	  getState().err("Exception " + ex);
	}
	// This flag belongs to one source object, so failures on other sources are tracked separately.
	noNameReported = true;
      }
    }
    return name;
  }

  /** "Synonym" a group of related files.
   */
  public boolean synonym() {
    Vector dependents = getDependentClasses();

    Enumeration classes = dependents.elements();

    boolean ok = true;

    // Every defined class is processed even after a failure. The result is false if any synonym
    // failed.
    while (classes.hasMoreElements()) {
      SchemaObject classObject = ((SchemaObject) classes.nextElement());
      if (!classObject.synonym())
        ok = false;
    }
    return ok;
  }

  /** "Dropsynonym" a group of related files.
   */
  boolean dropSynonym() {
      Vector dependents = getDependentClasses();
      Enumeration classes = dependents.elements();

      boolean ok = true;

      while (classes.hasMoreElements()) {
        SchemaObject classObject = ((SchemaObject) classes.nextElement());
        if (!getJdbc().dropSynonym(classObject))
          ok = false;
      }
      return ok;
  }

/** get the name of all possible classes that be defined
 * in the source of a file.e.g
 * given the following file:
 * package P;
 * public class A
 * { }
 * list of classes return  [ A ] and name would be [P.A]
 * @return a vector of dependent names for the file
 */
  Vector getDependentNames() {
    // getName parses the source and fills in dependentNames
    sourceObject.getName();
    // The getName call is made only for its side effect of parsing. The name is cached, so the
    // source is parsed at most once. When nothing was parsed, an empty vector is returned.
    if (dependentNames == null) 
      dependentNames = new Vector();
    return dependentNames;
  }

  /** Provide support for getDependents in <code>sourceObject</code>.
   * @return vector of dependent SchemaObjects.
   */
  Vector getDependentClasses() {
    // The list is built once. Each class object gets a null stream, so its name is exactly the
    // parsed class name, and it inherits the source's jar name.
    if (dependentClasses == null) {
      String jarname = sourceObject.getJarname();

      dependentClasses = new Vector();
      for (Enumeration classNames = getDependentNames().elements()
	   ; classNames.hasMoreElements();)
	{
	  String className = (String) classNames.nextElement();
	  SchemaObject classObject =
	    SchemaObject.mk(SchemaObject.CLASS_OBJ,
                              sourceObject.getState(),
                              sourceObject.getOpts(),
			      null,
			      className);
	  if (jarname != null)
	    classObject.setJarname(jarname, true);
	  dependentClasses.addElement(classObject);
        }
    }
    return dependentClasses;
  }

/** Handle -genmissing for a source file.
 * No classes are generated for references from source; a warning is
 * issued and the classes defined by the source are noted as existing.
 */
  boolean genMissing() {
    String msg = mkMsg.m("classes not generated for references from source");
    getState().warn(msg);
    GenMissing genMissing = getState().getGenMissing();
    // Each class defined by the source is noted as existing in the shared GenMissing.
    for (Enumeration names = getDependentClasses().elements(); names.hasMoreElements(); ) {
      String name = ((SchemaObject)names.nextElement()).getName();
      genMissing.noteExists(name);
    }
    return true;
  }

/** Handle -publish for a source file.
 * No PL/SQL wrappers are generated for methods in source; only a
 * warning is issued.
 */
  boolean addPublish() {
    String msg = mkMsg.m("PL/SQL wrappers not generated for methods in source");
    getState().warn(msg);
    return true;
  }

  public  boolean depend_revoke(String grantee) {

    boolean ok = true;
    for (Enumeration dependents = getDependentClasses().elements()
	   ; dependents.hasMoreElements();)
	{
	  SchemaObject dependent = (SchemaObject) dependents.nextElement();
	  // The revoke is evaluated before ok, so every dependent is processed even after a failure.
	  ok = dependent.revoke(grantee) && ok;
	}
    return ok;
  }

  LoadJavaState getState() { 
    return state;
  }

  JdbcOperations getJdbc() {
    return state.getJdbc();
  }
}
