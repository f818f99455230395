package oracle.aurora.server.tools.loadjava;

import java.io.File;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import oracle.aurora.util.msg.Msg;
import oracle.jdbc.OracleConnection;

/** Class to represent basic schema objects
 * Used when LoadJava is run as a client
 */

/* package */
class ClientSchemaObject extends SchemaObject {

  private Msg    mkMsg    = MkMsg.mkMsg;

  protected String shortname   = null;
  protected String name        = null;

  private CommonSourceObject source_helper;
  private CommonClassObject  class_helper;

  private String schema;

  /** a ctor of SchemaObject. accepts params coming from client side
   * @param state to which this object belongs
   * @param opt pointer to LoadJavaOptions
   * @param type type of SchemaObject interested in
   * @param in InputStream to read object from
   * @param externalName the external name of this schema object
   *        i.e "Test.class" e.g relative to the CLASS_PATH.
   */
  ClientSchemaObject(LoadJavaState state, LoadJavaOptions opt, int type,
		       InputStream in, String externalName) {
    // A CLASS_OBJ with no stream has no bytes to parse, so the external name is used as the class
    // name. CommonSourceObject.getDependentClasses builds its class objects this way.
    super(state, opt, type, in, externalName);
    /* setup properties before load */
    switch (type) {
    case CLASS_OBJ:
      if (in == null) {
        name = externalName;
      }
      break;
    case JAR_OBJ:
      // With no schema set, a jar falls back to the connection's user name. If that lookup fails,
      // the error is reported and schema stays null.
      if ((schema = getSchema()) == null) {
        try {
          schema = ((OracleConnection)getState().getConnection()).getUserName();
       } catch (SQLException sqe) {
          err(sqe,mkMsg.m("Error setting schema"));
       }
      }

      // On client side, we will use the external jar/zip name as the server
      // jar/zip name.
      path = externalName;
      // Backslashes become forward slashes, and a leading slash then gets the ROOT prefix. So
      // "lib\a.jar" becomes "lib/a.jar" and "/tmp/a.jar" becomes "ROOT/tmp/a.jar".
      if (File.separator != "/")
        fullJarname = getExternalName().replace("\\", "/");
      else
        fullJarname = getExternalName();
      
      // absolute names get a ROOT prefix
      if(fullJarname.startsWith("/"))
        fullJarname = "ROOT"+fullJarname;

      break;
    }
  }

  /**
   * Helpers are created on first use and then reused. The source helper therefore parses dependent
   * names once per object.
   */
  CommonSourceObject getSourceHelper() {
    if (source_helper == null)
      source_helper = new CommonSourceObject(this);
    return source_helper;
  }
  CommonClassObject getClassHelper() {
    if (class_helper == null)
      class_helper = new CommonClassObject(this);
    return class_helper;
  }

  /**
   * delete record in MD5 table for an object (if any)
   * @return true upon success, false upon error
   */
  boolean deleteMD5() {
    // When the MD5 table is obsolete, no delete is attempted and the result is success. Jars
    // always report failure, and other types succeed without doing anything.
    switch (type) {
    case RESOURCE_OBJ:
    case CLASS_OBJ:
    case SOURCE_OBJ:
      return
	getState().MD5TableIsObsolete()
	|| getHelper().deleteMD5(this);
    case JAR_OBJ:
      return false;
    default:
      return true;
    }
  }

  /** Update the MD5 table for any object we may want to track.
   * @return true upon success, false upon error
   */
  boolean updateMD5(boolean ok) {
    // The old row is deleted even when ok is false, so a failed load leaves no stored hash for the
    // object. A null new hash leaves ok unchanged. Jars always return false, whatever was passed
    // in.
    switch (type) {
    case RESOURCE_OBJ:
    case CLASS_OBJ:
    case SOURCE_OBJ:
      if (!getState().MD5TableIsObsolete()) {
        // first remove any previous settings
        deleteMD5();
	// now, put in the new value.
	// don't try if an error has occurred
        if (ok) {
	  byte newMD5[] = getNewMD5();
	  if (newMD5 != null)
	    ok = getHelper().updateMD5(this, newMD5);
        }
      }
      break;
    case JAR_OBJ:
      ok = false;
      break;
    default:
      ok = true;        //assume success unless we do something
      break;
    }
    return ok;
  }


  /** get the MD5 hash that is already in the database for this object
   * @return byte array with the MD5 hash (or null)
   */
  byte[] getOldMD5() {
    // we only implement for resources, class, and sources
    // return some default value for other things.
    switch (type)
    {
      case RESOURCE_OBJ :
      case CLASS_OBJ :
      case SOURCE_OBJ :
	return getState().getOldMD5(getNameForMD5Table(), getSchema(),type);
      default :
        return null;
    }
  }

  /**
   * Check if the shortname is known.
   * @return true if shortname known, false otherwise
   */
  boolean shortnameKnown() {
    return shortname != null;
  }

  /**
   * Set the shortname
   */
  void setShortname(String s) {
    shortname = s;
  }


  /**
   * Get the shortname of this object, looking it up from the long name
   * if it is not known yet.
   * @return the short name
   */
  String getShortname () {
    // If the query returns no row or fails, the long name itself becomes the short name. It is
    // cached, so the lookup is not retried.
    if (shortname == null) {
      String longname;
      if (type == JAR_OBJ)
	longname = fullJarname;
      else
	longname = getPerhapsJarQualifiedName();

      String s = longname;
      try {
        PreparedStatement stmt = getState().getShortFromLongnameStmt();
	stmt.setString(1, longname);
	ResultSet rs = stmt.executeQuery();
	if (rs.next())
	  s = rs.getString(1);
      } catch (SQLException e) {
	err(e, mkMsg.m("computing shortname of {0}", longname));
      }
      shortname = s;
    }
    return shortname;
  }

  /**
   * Get the status of this object of type schemaObj.
   */
  public int status() {
    // Result codes: 1 valid, 0 invalid, unnamed or query error, 3 not found or unknown type, 2 for
    // types other than jar and the three tracked types. For jars the code comes from
    // checkStatusStatus, or 3 on error.
    if (type != RESOURCE_OBJ && type != CLASS_OBJ && type != SOURCE_OBJ) {

      if (type == JAR_OBJ) {
	try {
          CallableStatement stmt = getState().getJarStatusStmt();
          stmt.setString(2, fullJarname);
          stmt.setString(3, schema);
          stmt.execute();
          int status = stmt.getInt(1);
          return checkStatusStatus(status, stmt.getString(4));
	} catch (SQLException e) {
          err(e, mkMsg.m("getting status of {0}", toString()));
          return 3;
	}
      }

      return 2;
    }
    // do a query based on the type and the object name, 

    String className = getName();

    int category = type;
    String when = mkMsg.m("checking status of {0}", className);

    if (className == null)
      return 0;

    PreparedStatement statusStmt = null;

    try {
      String shortName = getShortname ();
      String typeString = null;

      switch (category) {
      case RESOURCE_OBJ :
	typeString = "JAVA RESOURCE";
	break;
      case CLASS_OBJ :
	typeString = "JAVA CLASS";
	break;
      case SOURCE_OBJ :
	typeString = "JAVA SOURCE";
	break;
      default:
	typeString = null;
	break;
      }

      if (typeString == null)
	return 3;

      // This local shadows the jar schema field. With no schema, the two-parameter user statement
      // is used. Otherwise the owner is bound as the third parameter.
      String schema = getSchema();

      if (schema == null) {
        statusStmt = getState().getUserStatusStmt();
	statusStmt.setString(1, typeString);
	statusStmt.setString(2, shortName);
      }
      else {
        statusStmt = getState().getAllStatusStmt();
	statusStmt.setString(1, typeString);
	statusStmt.setString(2, shortName);
	statusStmt.setString(3, schema);
      }

      ResultSet rs = statusStmt.executeQuery();

      if (rs.next ()) {
	String status = rs.getString (1);
	String returnVar = null;

	// A null status counts as invalid.
	if ((status != null) && status.equals ("VALID"))
	  returnVar = "VALID";
	else
	  returnVar = "INVALID";

	if (returnVar.equals ("VALID"))
	  return 1;
	else
	  return 0;
      }
      // object not found
      return 3;
    } catch (SQLException e) {
      err(e, when);
    }

    return 0;
  }

  /**
   * Get all grants on objects of this schemaObj
   */
  Enumeration allGrants () {
    // Returns null for jars and other types, so callers must check for null.
    if (type != RESOURCE_OBJ && type != CLASS_OBJ && type != SOURCE_OBJ)
      return null;
    return getJdbc().allGrantees(this);
  }

  /** Change the definer rights of an object.
   * @param flag true if it should be definer's rights
   * @return true if successful, false otherwise
   */
  boolean definer(boolean flag) {
    // Only classes and sources carry definer rights. Other types report success so they do not
    // fail the caller.
    if (type != SchemaObject.CLASS_OBJ && type != SchemaObject.SOURCE_OBJ)
      return true;
    return 
      getJdbc().alterDefiner(this, flag);
  }

  /** Change the resolver spec of an object.
   * @param spec the new resolver spec
   * @return true if successful, false otherwise
   */
  boolean resolver(String spec) {
    if (type != SchemaObject.CLASS_OBJ && type != SchemaObject.SOURCE_OBJ)
      return true;
    return 
      getJdbc().alterResolver(this, spec);
  }



  /** Check if we need to query the EBCDIC or ASCII shortening function
   * based on the client platform.
   * @return true if we need EBCDIC shortening, false otherwise
   */
  boolean useEbcdicShortening () {
    // This probes the server by shortening "java/lang/Object". An unchanged result means no EBCDIC
    // shortening. A missing row or an SQL error leaves result false, so the method returns true.
    switch (type) {
    case SchemaObject.RESOURCE_OBJ:
    case SchemaObject.CLASS_OBJ:
    case SchemaObject.SOURCE_OBJ:
      boolean result = false;
      try {
        PreparedStatement stmt = getState().getShortFromLongnameStmt();
	stmt.setString(1, "java/lang/Object");
	ResultSet rs = stmt.executeQuery();
	if (rs.next()) {
	  result = rs.getString(1).equals("java/lang/Object");
	}
      } catch (SQLException e) {
	err(e, mkMsg.m("computing shortname of {0}", "foo"));
      }
      return !result;
    case SchemaObject.JAR_OBJ:
      return false;
    default:
      return true;
    }
  }


  /** Check if this is a system class or resource
   * @return true if it is a system object
   */
  boolean isSysObj () {
    // Check that if this object is a system class or resource.
    // We have to remember that we don't look for source since
    // sources can't be used by the system.
    if (type != RESOURCE_OBJ && type != CLASS_OBJ)
      return false;
    // The lookup uses the short name, which may issue a query the first time.
    return getJdbc().isSysObj(getShortname (), type);
  }



  /** Create a schema object.
   * @return true if successful, false otherwise
   */
  boolean create() {
    boolean ok = false;

    // Each creation statement runs only if load() succeeded. Its output parameter is cached as
    // shortname, so getShortname needs no query afterwards.
    ok = load();
    if (type == SchemaObject.CLASS_OBJ) {
      if (ok) {
        try {
          CallableStatement stmt = getState().getClassCreationStmt();
  	  stmt.setString (1, getOpts().andresolveClause());
	  stmt.setString (2, getOpts().schemaClause());
	  stmt.setString (3, getOpts().definerClause());
          stmt.setString (4, getOpts().resolverClause());
	  stmt.setString (5, usingClause());
          stmt.execute();
          shortname = stmt.getString(6);
        } catch (SQLException e) {
	  err(e, mkMsg.m("creating class {0}", getName()));
	  ok = false;
        }
      }
    } 
    else if (type == SchemaObject.SOURCE_OBJ) {
      if (ok) {
      	String name = getName();
	try {
          CallableStatement stmt = getState().getSourceCreationStmt();
	  // Options can differ per file, so the encoding comes from the options for this source's
	  // name.
	  stmt.setString (1, ((LoadJavaOptions)getOpts().getOptionsFor(name)).getEncoding());
	  stmt.setString (2, name);
	  stmt.setString (3, getOpts().andresolveClause());
	  stmt.setString (4, getOpts().loadSchemaAsPrefix(name));
	  stmt.setString (5, getOpts().definerClause());
          stmt.setString (6, getOpts().resolverClause());
	  stmt.setString (7, usingClause());
          stmt.execute();
          shortname = stmt.getString(8);
        } catch (SQLException e) {
	  ok = false;
	  err(e, mkMsg.m("creating source " + name));
 	}
      }	    
    }     
    else if (type == SchemaObject.RESOURCE_OBJ) {
      String resourceName = getName();
      if (ok) {
        try {
          CallableStatement stmt = getState().getResourceCreationStmt();
	  stmt.setString (1, getOpts().loadSchemaAsPrefix(resourceName));
	  stmt.setString (2, usingClause());
	  stmt.execute();
	  shortname = stmt.getString(3);
	} catch (SQLException e) {
	  ok = false;
	  err(e, mkMsg.m("creating resource " + resourceName));
	}
      }
    }     
    else if (type == SchemaObject.JAR_OBJ) {
      if (ok) {
        try {
          CallableStatement stmt = getState().getStartLoadingJarStmt();
          // The jar bytes are read from the row of the LOB table named by NameForLobTable.
          // Parameter 2 returns the status and parameter 7 the message. With prependName and
          // nested both set the flags are 1|4|8 = 13, and with neither set they are 1.
          stmt.setString(1, 
                         "select LOB from "+lobTable(schema)+ " where name ='"+getState().NameForLobTable+"'");
          stmt.setString(3, fullJarname);
          stmt.setString(4, schema);
          stmt.setString(5, path);
          // flags: 1 = load as blob, 4 = prepend name, 8 = nested jar
          stmt.setInt(6, 1 | 
		         (prependName ? 4 : 0) |
		         (nested      ? 8 : 0));
          stmt.execute();
          int status = stmt.getInt(2);
          ok = checkStartLoadingStatus(status, schema, stmt.getString(7));
	} catch (SQLException e) {
	  err(e, mkMsg.m("creating {0}", toString()));
	  ok = false;
        }
      }
    } 

    return ok;
  }

  /** Resolve a schema object.
   * @return true if successful, false otherwise
   */
  boolean resolve() {
    // Only sources and classes are compiled, for example "alter java class <prefixed name>
    // compile". Other types succeed without action.
    if (type != SOURCE_OBJ && type != CLASS_OBJ)
      return true;
    String name = getName();
    String qname = getPerhapsJarQualifiedName();
    String thing = null;
    if (type == CLASS_OBJ)
      thing = "class ";
    else
      thing = "source ";
    boolean ok = executeDDL("alter java "+thing
                               + getOpts().loadSchemaAsPrefix(qname)
                               + " compile",
                               "resolving " + name);
    return ok;
  }

  /** Get rid of a schema object.
   * @return false if the operation failed, true if it succeeded.
   */
  boolean drop () {
    if (type != RESOURCE_OBJ && type != CLASS_OBJ && type != SOURCE_OBJ) {
      if (type == JAR_OBJ) {
	// A nested jar is not dropped on its own and reports success. A top-level jar is dropped by
	// its short name and schema.
	if (nested)
	  return true;

	try {
          CallableStatement stmt = getState().getDropJarStmt();
	  stmt.setString(2, getShortname());
	  stmt.setString(3, schema);
          stmt.execute();
          int status = stmt.getInt(1);
          return checkDropStatus(status, stmt.getString(4));

	} catch (SQLException e) {
          err(e, mkMsg.m("dropping {0}", toString()));
	  return false;
	}
      }
      return true;
    }
    String name = getName();
    String qname = getPerhapsJarQualifiedName();
    String thing = null;
    switch (type) {
    case SOURCE_OBJ:
      thing = "source ";
      break;
    case CLASS_OBJ:
      thing = "class ";
      break;
    case RESOURCE_OBJ:
      thing = "resource ";
      break;
    }
    boolean ok = 
      executeDDL("drop java "+thing+getOpts().loadSchemaAsPrefix(qname),
                             "dropping " + name);
    return ok;
  }
  
  /** Revoke execute permission.
   * @param grantee the user from which
   * @return false if the operation failed, true if it succeeded.
   */
  boolean revoke(String grantee) {
    String name = getName();
    String qname = getPerhapsJarQualifiedName();
    boolean ok = true;
    if (type == CLASS_OBJ) {
      ok =
	executeDDL("revoke execute on "
                     + getOpts().loadSchemaAsPrefix(qname) 
                     + " from " + grantee,
		   "revoking execute on " + name + " from " + grantee);
    } else if (type == RESOURCE_OBJ) {
      ok = 
	getJdbc().executeDDL("revoke execute on java resource "
  		             + getOpts().loadSchemaAsPrefix(qname)
		             + " from " + grantee,
		       "revoking execute on " + name + " from " + grantee);
    } else if (type == SOURCE_OBJ) {
      // Revoking from a source also revokes from every class it defines. The dependent call comes
      // first in the &&, so every dependent is processed even after a failure.
      ok = 
	getJdbc().executeDDL("revoke execute on java source "
                     + getOpts().loadSchemaAsPrefix(qname) 
                     + " from " + grantee,
		   "revoking execute on " + name + " from " + grantee);
      // now handle dependents
      ok = getSourceHelper().depend_revoke(grantee) && ok;
    }
    return ok;
  }

  /** Grant execute permission.
   * @param grantee the user to which permission is granted
   * @return false if the operation failed, true if it succeeded.
   */
  boolean grant(String grantee) {
    String name = getName();
    String qname = getPerhapsJarQualifiedName();
    boolean ok = true;

    if (type == CLASS_OBJ) {
      ok = 
	executeDDL("grant execute on "
                     + getOpts().loadSchemaAsPrefix(qname) 
                     + " to " + grantee,
		   "granting execute on " + name + " to " + grantee);
    } else if (type == RESOURCE_OBJ) {
      ok = 
	executeDDL("grant execute on java resource"
                     + getOpts().loadSchemaAsPrefix(qname) 
                     + " to " + grantee,
		   "granting execute on " + name + " to " + grantee);
    } else if (type == SOURCE_OBJ) {
      ok = 
	executeDDL("grant execute on java source"
		   + getOpts().schemaAsPrefix(getSchema())
		   + JdbcOperations.doubleQuote(qname)
		   + " to " + grantee,
		   "granting execute on " + name + " to " + grantee);
      // now handle dependents
      for (Enumeration dependents = getSourceHelper().getDependentClasses().elements()
	   ; dependents.hasMoreElements();)
	{
	  SchemaObject dependent = (SchemaObject) dependents.nextElement();
	  msg(mkMsg.m("granting : execute on {0} to {1}",
	    dependent.toString(), grantee));
	  // The grant is evaluated before ok, so every dependent class is granted even after an
	  // earlier failure. The result is false if any grant failed.
	  ok = dependent.grant(grantee) && ok;
	}
    }
    return ok;
  }


  /**
   * Add a synonym for this object of type schemaObj.
   */
  boolean synonym() {
    boolean ok = true;
    // A source delegates to its helper, which adds a synonym for each class it defines. Other
    // types succeed without action.
    if (type == CLASS_OBJ)
      ok = getJdbc().synonym(this);
    else if (type == SOURCE_OBJ)
      ok = getSourceHelper().synonym();
    return ok;
  }

  /**
   * Remove the synonym for this object
   */
  public boolean dropSynonym() {
    switch (type) {
    case CLASS_OBJ:
      return getJdbc().dropSynonym(this);
    case SOURCE_OBJ:
      return getSourceHelper().dropSynonym();
    default:
      return true;
    }
  }

  /** Get the name associated with the current object.
   * Note that in the case of source objects, we extract the name by parsing
   * the source.
   * @return the schema object's name
   * @exception NameError if there's a syntax error in the source code
   */
  String getName() {
    // A source name is parsed once and cached, and parsing may throw NameError. A class falls back
    // to the external name when its bytes cannot be read. A jar name is always refreshed from
    // fullJarname.
    switch (type) {
    case SOURCE_OBJ:
      if (name == null) {
	String externalName = getExternalName();
	String encoding = getOptsForName(externalName).getEncoding();
	name = getSourceHelper().getSourceName(externalName, getRepeatableInputStream(), encoding);
      }
      break;
    case CLASS_OBJ:
      if (name == null) {
	name = getClassHelper().getClassName();
        if (name == null)
          name = getExternalName();
      }
      break;
    case JAR_OBJ:
      name = fullJarname;
      break;
    default:
      name = getExternalName();
    }
    return name;
  }

  /** Signal the end of a lob object.
   */
  void endLoading() {
	// We can only do this for jar objects.
        if (type != JAR_OBJ) return;

        try {
          CallableStatement stmt = getState().getEndLoadingJarStmt();
          // Output parameter 1 returns the status and parameter 3 the message.
          stmt.setInt(2, 0);
          stmt.execute();
          checkEndLoadingStatus(stmt.getInt(1), stmt.getString(3));
        } catch (SQLException e) {
          err(e, mkMsg.m("creating {0}", toString()));
        }
  }

  /** Resume loading a lob object.
   */
  void resumeLoading() {
	// We can only do this for jar objects.
        if (type != JAR_OBJ) return;

        try {
          CallableStatement stmt = getState().getResumeLoadingJarStmt();
          // This binds the same name, schema and path that create() used for the jar.
          stmt.setString(2, fullJarname);
          stmt.setString(3, schema);
          stmt.setString(4, path);
          // 2 = append to lob
          stmt.setInt(5, 2);
          stmt.execute();
          checkResumeLoadingStatus(stmt.getInt(1), schema, stmt.getString(6));
        } catch (SQLException e) {
          err(e, mkMsg.m("creating {0}", toString()));
        }
  }

  /**
   * Generate missing objects.
   */
  boolean genMissing() {
    // Only sources and classes take part. Other types succeed without action.
    if (type == SOURCE_OBJ)
      return getSourceHelper().genMissing();
    else if (type == CLASS_OBJ)
      return getClassHelper().genMissing();
    return true;
  }

  /** Add a name to the published names
   * @return true
   */
  boolean addPublish() {
    if (type == SOURCE_OBJ)
      return getSourceHelper().addPublish();
    else if (type == CLASS_OBJ)
      return getClassHelper().addPublish();
    return true;
  }
}
