/*
 * Loads, resolves, grants, drops and names one loadjava input in a database schema, choosing a
 * path by the object's type code. Source, class and resource objects work through a Handle in the
 * target Schema: create() makes it, or getHandle() looks it up, and most later calls read or
 * change it. Jar objects instead go through DbmsJava calls keyed by fullJarname and the schema:
 * create() starts the load, resumeLoading() restarts it and endLoading() finishes it. The schema,
 * name, short name, handle and helper objects are each computed on first use and cached in fields,
 * so later calls reuse that first result.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

import oracle.aurora.rdbms.ClassHandle;
import oracle.aurora.rdbms.DbmsJava;
import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.InvalidResolverPatternException;
import oracle.aurora.rdbms.KGEException;
import oracle.aurora.rdbms.ModifyPermissionException;
import oracle.aurora.rdbms.NameInUseException;
import oracle.aurora.rdbms.ObjectTypeChangedException;
import oracle.aurora.rdbms.Resolver;
import oracle.aurora.rdbms.ResourceHandle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SchemaNotFoundException;
import oracle.aurora.rdbms.SourceHandle;
import oracle.aurora.rdbms.WouldReplaceException;
import oracle.aurora.security.JServerPermission;
import oracle.aurora.util.IOCopy;
import oracle.aurora.util.msg.Msg;
import oracle.aurora.vm.OracleRuntime;

class ServerSchemaObject extends SchemaObject {
  /*------------------------------------------------------------*/
  // object types: 28 source, 29 class, 30 resource, 1002 jar
  private Msg mkMsg = MkMsg.mkMsg;
  /**
   * Cached by getServerSchema; once set it is never looked up again, even when it fell back to
   * Schema.noSchema.
   */
  Schema serverSchema;
  /**
   * Created on first use by getClassHelper, with this object as its owner.
   */
  CommonClassObject class_helper = null;
  /**
   * Created on first use by getSourceHelper, with this object as its owner.
   */
  CommonSourceObject source_helper = null;
  /**
   * Cached by getName; the constructor presets it for a class object with no input stream.
   */
  String name = null;
  /**
   * Cached by getShortname; shortnameKnown reports whether it has been computed yet.
   */
  protected String shortname = null;

  /*------------------------------------------------------------*/
  protected Handle h_;
  /*------------------------------------------------------------*/

  ServerSchemaObject(LoadJavaState loadJavaState,
                     LoadJavaOptions opt,
                     int type,
                     InputStream in,
                     String name) {
    super(loadJavaState, opt, type, in, name);
    switch(type){
      // For a class with no stream, the given name becomes the object name, so getName returns it
      // without asking the class helper.
      case CLASS_OBJ:
      if (in==null) this.name = name;
      break;
    // For a jar, path keeps the given name, and an absolute external name gets a ROOT prefix, e.g.
    // /lib/a.jar becomes ROOT/lib/a.jar; fullJarname then keys every jar call to DbmsJava.
    case JAR_OBJ:
      path = name;
      fullJarname = getExternalName();
      if (fullJarname.startsWith("/")) {
        fullJarname = "ROOT"+fullJarname;
      }
      break;
    default:
      break;
    }
  }

  /*------------------------------------------------------------*/

  CommonSourceObject getSourceHelper(){
    if (source_helper==null) {
      source_helper = new CommonSourceObject(this);
    }
    return source_helper;
  }

  /*------------------------------------------------------------*/

  CommonClassObject getClassHelper(){
    if (class_helper==null) {
      class_helper = new CommonClassObject(this);
    }
    return class_helper;
  }

  /*------------------------------------------------------------*/

  Schema getServerSchema() {
    // With no schema name the current schema is used, otherwise the named one; if none is found,
    // one error is logged and Schema.noSchema is cached, so the error is not repeated.
    if (serverSchema == null) {
      String schemaName = getSchema();
      if (schemaName==null) {
        serverSchema = Schema.currentSchema();
      }else {
        serverSchema = Schema.lookup(schemaName);
      }
      if (serverSchema == null) {
        err(mkMsg.m("there is no schema named {0}", schemaName));
        serverSchema = Schema.noSchema;
      }
    }
    return serverSchema;
  }

  /*------------------------------------------------------------*/

  String getName() {
    if (name == null) {
      switch(type){
      case JAR_OBJ:
        name = fullJarname;
        break;
      case CLASS_OBJ:
        /* please cf comment in CommonClassObject::getClassName for meaning of
           null
           */
        name = getClassHelper().getClassName();
        // A null from the class helper falls back to the file's external name.
        if (name == null) name = getExternalName();
        break;
      case SOURCE_OBJ: {
        String filename = getExternalName();
        // The source text is parsed for its declared name, using the encoding set in the options
        // for this file name.
        String enc = getOptsForName(filename).getEncoding();
        name = getSourceHelper().getSourceName(filename,
                                               getRepeatableInputStream(),
                                               enc);
        }
        break;
      default:
        name = getExternalName();
      }
    }
    return name;
  }

  /*------------------------------------------------------------*/

  Handle getHandle(){
    // Looks up an existing object by its possibly jar-qualified name, schema and type; a handle
    // set by create is reused. A null lookup is not cached, so the lookup runs again on the next
    // call.
    if (h_==null) {
      String lookupname = getPerhapsJarQualifiedName();
      h_ = Handle.lookup(lookupname, getServerSchema(), type);
    }
    return h_;
  }

  /*------------------------------------------------------------*/

  byte[] getMD5(){
    // Null is returned when there is no handle or when the object's type changed; only the type
    // change is logged.
    byte md5[] = null;
    Handle h = getHandle();
    if (h !=null) {
      try {
        md5 = h.getMD5();
      } catch (ObjectTypeChangedException ex) {
        err(ex, mkMsg.m("getting MD5 of {0}", this.toString()));
      }
    }
    return md5;
  }

  // Only return true
  // if this is not a jar
  boolean deleteMD5() {
    boolean delete = true;
    switch(type) {
      case JAR_OBJ:
	delete = false;
	break;
      default:
	break;
    }
    return delete;
  }

  byte[] getNewMD5() {
    // Digest of the input bytes as they are now, computed locally instead of read from the handle.
    return OracleRuntime.computeMD5(getBytes());
  }

  // for a jar the result depends on whether the load went okay,
  // everything else is always updated
  boolean updateMD5(boolean okay) {
    if (type == JAR_OBJ) {
      return okay;
    }
    else {
      return true;
    }
  }

  /*------------------------------------------------------------*/

  boolean create(){
    /*------------------------------------------------------------*/
    if (type==CLASS_OBJ || type==RESOURCE_OBJ || type==SOURCE_OBJ) {
      try {
        byte bytes[] = getBytes();

        String className = getName();
        if (className==null) return false;

        Schema s = getServerSchema();

        // grantAll follows the definers option; replace is the inverse of force and only the class
        // path passes it, while source and resource always pass true in that position.
        boolean grantAll = getOpts().getDefiners();

        boolean replace = !getOpts().getForce();

        boolean andResolve = getOpts().getAndResolve();
        boolean defShare = getOpts().getBoolean("-sharing");
        String res = getOpts().getResolver();
        Resolver resolver;

        // With no resolver option a null resolver is passed on to the create call.
        if (res != null) {
          resolver =
            new Resolver(res);
        } else {
          /* Pass the default. */
          resolver = null;
        }
        /*------------------------------------------------------------*/
        switch(type){
        case SOURCE_OBJ:
          // With an encoding option, the source bytes are decoded with that encoding and
          // re-encoded as UTF8; on an IOException the error is logged and the original bytes are
          // stored.
          if (getOpts().getEncoding() != null) {
            // need to encode the reader into bytes
            try {
            String e = getOpts().getEncoding();
            IOCopy ioc = new IOCopy(e);
            Reader r = ioc.toReader(bytes,className);
            IOCopy ioc2 = new IOCopy("UTF8");
            bytes = ioc2.toEncoded(r);
            } catch (IOException e) {
              err(e, mkMsg.m("converting {0} to UTF8 ", this.toString()));
            }
          }
          h_  = SourceHandle.create(bytes, className, s, resolver, grantAll, true, andResolve, defShare);
          break;
        case CLASS_OBJ:
          // A missing or empty class file is rejected before the permission check or any database
          // call.
          if (bytes==null || bytes.length==0) {
            err(className + " class has zero length"); return false;
          } else {
            // The permission is checked on the dotted form of the name, e.g. a/b/C is checked as
            // LoadClassInPackage.a.b.C.
            JServerPermission.check("LoadClassInPackage."+
            className.replace('/','.'));
            h_ = ClassHandle.create(bytes, s, resolver, grantAll,
                                    true, replace, andResolve,
                                    defShare);
          }
          break;
        case RESOURCE_OBJ:
          h_  = ResourceHandle.create(bytes, className, s, true, defShare);
          break;
        default :
          break;
        }
        // Success means a handle was produced; each caught creation exception is logged and also
        // gives false.
        if (h_==null) return false;
        return true;
      } catch (SchemaNotFoundException e) {
        err(e, mkMsg.m("creating {0}", this.toString()));
        return false;
      }
        catch (InvalidResolverPatternException e) {
        err(e, mkMsg.m("creating {0}", this.toString()));
        return false;
      }
            catch (ModifyPermissionException e) {
        err(e, mkMsg.m("creating {0}", this.toString()));
        return false;
      }
            catch (WouldReplaceException e) {
        err(e, mkMsg.m("creating {0}", this.toString()));
        return false;
      }
            catch (NameInUseException e) {
        err(e, mkMsg.m("creating {0}", this.toString()));
        return false;
      }
    } else if (type == JAR_OBJ) {
      // Bit 1 is always set in the flag word, 4 is added when prependName is set and 8 when nested
      // is set; e.g. prependName true and nested false gives 5.
      int result = DbmsJava.startLoadingJar (fullJarname,
                                             getServerSchema(),
                                             path,
                                             1 |
                                             (prependName ? 4 : 0) |
                                             (nested ? 8 : 0),
                                             getRepeatableInputStream());
      return checkStartLoadingStatus(result, getServerSchema().toString(),
                                     DbmsJava.jarLoadingRdbmsErrorMessage);
    }
    /*------------------------------------------------------------*/
    return false;
  }

  /*------------------------------------------------------------*/

  int status() {
  // Source, class and resource give 3 when there is no handle, 1 for a resource or for a handle
  // whose status is 1, and 0 otherwise. A jar defers to jarStatus as judged by checkStatusStatus,
  // and unknown types give 3.
  switch(type){
    case SOURCE_OBJ :
    case CLASS_OBJ:
    case RESOURCE_OBJ:
      Handle h = getHandle();
      int status = 3;
      if (h!=null) {
        boolean isResource = (h.type()==RESOURCE_OBJ);
        if (isResource) status = 1;
        else status = (h.status()==1
                       ? 1 : 0);
        }
      return status;
    case JAR_OBJ:
      int status2 =
        DbmsJava.jarStatus(fullJarname, getServerSchema());
      return checkStatusStatus(status2, "rdbms error");
    default:
      return 3;
    }
  }

  /*------------------------------------------------------------*/

  boolean resolve(){
    boolean result = false;

    // A resource counts as resolved without a call; other handles succeed only when resolve()
    // returns 1. A missing handle gives false, while jars and other types return true without any
    // work.
    switch(type){
    case SOURCE_OBJ:
    case CLASS_OBJ:
    case RESOURCE_OBJ:{
        Handle h = getHandle();
        if (h!=null) {
          try{
            if (h.type()==RESOURCE_OBJ) result = true;
            else  {
              int resolveStatus = h.resolve();
              if (resolveStatus==1) result = true;
              else result = false;
            }
          }
          catch (ModifyPermissionException e) { 
            err(e, mkMsg.m("resolving {0}", this.toString()));
            result = false;
          }
          catch (ObjectTypeChangedException e) {
            err(e, mkMsg.m("resolving {0}", this.toString()));
            result = false;
          }
        } // h was null
        return result;
      }
    default:
      break;
    }
    return true;
  }

  /*------------------------------------------------------------*/

  boolean drop(){
    /*------------------------------------------------------------*/
    switch(type) {
    // Fails when no handle is found; a KGEException from the drop is logged and gives false.
    case SOURCE_OBJ:
    case CLASS_OBJ:
    case RESOURCE_OBJ: {
        boolean result = false;
        Handle h = getHandle();
        if (h!=null) {
          try {
            h.drop();
            result = true;
          } catch (KGEException e) {
            err(e, mkMsg.m("dropping {0}", this.toString()));
            result = false;
          }
        }
        return result;
      }
    case JAR_OBJ:{
        // A nested jar returns true without calling dropJar.
        if (nested) {
          return true;
        }

       // The COMMIT runs before the status is judged, whatever dropStatus is.
       int dropStatus =
          DbmsJava.dropJar(fullJarname, getServerSchema());
        // commit the drop of the jar here
        getState().getJdbc().executeDDL("COMMIT", "committing drop of jar");
        return checkDropStatus(dropStatus, DbmsJava.jarLoadingRdbmsErrorMessage);
      }
    default:
    }
    /*------------------------------------------------------------*/
    return true;
  }

  /*------------------------------------------------------------*/

  boolean grant(String ignore){
    boolean result = true;
    if (type==CLASS_OBJ || type==RESOURCE_OBJ || type==SOURCE_OBJ) {
      String[] grantees = getOpts().getGrantNamesAsStrings(getLog());
      // The argument is not used; grantees come from the options. grantOne runs before the &&
      // test, so every grantee is tried after a failure, and the result is true only if all
      // succeed.
      for (int x = 0; x < grantees.length; x++) {
        result = grantOne(grantees[x]) && result;
      }
    }
    return result;
  }

  /*------------------------------------------------------------*/

  Schema lookup(String s) {
    // A user schema is tried first, then a role of the same name; when neither exists, null is
    // returned after logging.
    Schema s2 = Schema.lookup(s);
    if (s2==null) {
      s2 = Schema.lookupRole(s);
    }
    if (s2 == null) { 
      err(mkMsg.m("user {0} does not exist ", s)); 
    }
    return s2;
  }

  /*------------------------------------------------------------*/

  boolean grantOne(String grantee) {
    boolean result = false;
    Schema s = lookup(grantee);
    Handle h = getHandle();
    if (h==null) {
      err(mkMsg.m("could not find {0}", this.toString()));
    }
    // The grant runs only when both the handle and the grantee's schema exist; either one missing
    // leaves result false.
    if (h!=null && s!=null) {
      try{
        h.grantExecutePrivilege(s);
        result = true;
      } catch (ModifyPermissionException e) {
        err(e, mkMsg.m(" granting execute on {0} to {1}", this.toString(), grantee));
        result = false;
      } catch (ObjectTypeChangedException e) {
        err(e, mkMsg.m(" granting execute on {0} to {1}", this.toString(), grantee));
        result = false;
      }
    }
    // A source also grants on each dependent class, even if its own grant failed; o.grant runs
    // before the && test, so no dependent is skipped.
    if (type==SOURCE_OBJ) {
      Vector v = getSourceHelper().getDependentClasses();
      Enumeration e = v.elements();
      while (e.hasMoreElements()) {
        SchemaObject o = (SchemaObject)e.nextElement();
        msg(mkMsg.m("granting : execute on {0} to {1}", o.toString(), grantee));
        result = o.grant(grantee) && result;
      }
    }
    return result;
  }

  boolean revoke(String grantee)
  {
    boolean result = false;

    // you can't revoke execute on jars
    if (type == JAR_OBJ) return true;

    // Same flow as grantOne: the revoke runs only when both the handle and the grantee's schema
    // exist.
    Schema s = lookup(grantee);
    Handle h = getHandle();
    if (h==null) {
      err(mkMsg.m("could not find {0}", this.toString()));
    }
    if (h!=null && s!=null) {
      try{
        h.revokeExecutePrivilege(s);
        result = true;
      } catch (ModifyPermissionException e) {
        err(e, mkMsg.m(" granting execute on {0} to {1}", this.toString(), grantee));
        result = false;
      } catch (ObjectTypeChangedException e) {
        err(e, mkMsg.m(" granting execute on {0} to {1}", this.toString(), grantee));
        result = false;
      }
    }
    // For a source, depend_revoke runs even when the source's own revoke failed, and both must
    // succeed to return true.
    if (type == SOURCE_OBJ) {
      result = getSourceHelper().depend_revoke(grantee) && result;
    }
    return result;
  }

  /*------------------------------------------------------------*/
  /*------------------------------------------------------------*/

  boolean synonym() {
  switch(type){
    // A source succeeds only if every dependent class's synonym succeeds, and all are attempted
    // after a failure; classes go through JDBC, and other types need no synonym.
    case SOURCE_OBJ: {
      Vector v = getSourceHelper().getDependentClasses();
      Enumeration e = v.elements();
      boolean b = true;
      while(e.hasMoreElements()){
        SchemaObject o = (SchemaObject)e.nextElement();
        // if ANY failed set b to false;
        if (!o.synonym()) b = false;
      }
      return b;
    }
    case CLASS_OBJ:
      return getState().getJdbc().synonym(this);
    default: return true;
    }
  }

  /*------------------------------------------------------------*/


  boolean dropSynonym() {
  // Sources delegate to the source helper and classes to JDBC; other types have nothing to drop
  // and report true.
  switch(type){
    case SOURCE_OBJ:
      return getSourceHelper().dropSynonym();
    case CLASS_OBJ:
      return getJdbc().dropSynonym(this);
    default: return true;
    }
  }
  /*------------------------------------------------------------*/

  Enumeration allGrants() {
    // Other types return null rather than an empty enumeration, so callers must check for null.
    if (type==CLASS_OBJ || type==RESOURCE_OBJ || type==SOURCE_OBJ) {
      return getState().getJdbc().allGrantees(this);
    }
    return null;
  }

  /*------------------------------------------------------------*/

  boolean shortnameKnown() {
    return (shortname!=null);
  }

  /*------------------------------------------------------------*/

  String getShortname() {
    if (shortname == null) {
      switch(type) {
        // Source, class and resource names are shortened by DbmsJava from the possibly
        // jar-qualified name.
        case (SOURCE_OBJ) :
        case (CLASS_OBJ) :
        case (RESOURCE_OBJ) :
          shortname = DbmsJava.shortName(getPerhapsJarQualifiedName());
          break;
	case (JAR_OBJ):
          shortname = DbmsJava.shortName(fullJarname);
          // the name known to the resolver is kept as the shortname
          shortname = getName();
          break;
        default:
          shortname = getName(); 
          break;
      }
    }
    return shortname;
  }
  
  /*------------------------------------------------------------*/
  
  byte[] getOldMD5() {
    // Jars and other types have no digest here and return null.
    if (type==CLASS_OBJ || type==RESOURCE_OBJ || type==SOURCE_OBJ) {
      return getMD5();
    }
    return null;
  }

  /*------------------------------------------------------------*/


  boolean definer(boolean b){
    boolean result;
  // Only source, class and resource objects are changed; others report true. A missing handle also
  // reports true, and a KGEException in this block gives false without being logged.
  switch(type){
    case SOURCE_OBJ:
    case CLASS_OBJ:
    case RESOURCE_OBJ:
        break;
    default: return true;
  }
    try {
      Handle h = getHandle();
      result = true;
      if (h!=null) {
        h.setDefiners(b);
      }
    } catch (KGEException e) {
      result = false;
    }
    return result;
  }

  /*------------------------------------------------------------*/

  boolean resolver(String r){
    boolean result;
  // Only source and class objects take a resolver; others report true. The pattern is parsed here,
  // so a bad pattern, an unknown schema or any other KGEException gives false without logging, and
  // a missing handle gives true.
  switch(type){
    case SOURCE_OBJ:
    case CLASS_OBJ:
      break;
    default: return true;
  }
    try {
      Handle h = getHandle();
      result = true;
      if (h!=null) h.setResolver(new Resolver(r));
    } catch (InvalidResolverPatternException e) {
      result = false;
    } catch (SchemaNotFoundException e) {
      result = false;
    } catch (KGEException e) {
      result = false;
    }
    return result;
  }

  /*------------------------------------------------------------*/

  boolean useEbcdicShortening() {
    // Probes DbmsJava.shortName with a fixed class name: source, class and resource objects report
    // true when the name comes back changed. Jars report false and other types true.
    switch(type) {
    case CLASS_OBJ:
    case RESOURCE_OBJ:
    case SOURCE_OBJ:
      String s = "java/lang/Object";
      return !s.equals(DbmsJava.shortName(s));
    case JAR_OBJ:
      return false;
    default:
      return true;
    }
  }
  
  
  /*------------------------------------------------------------*/

  boolean isSysObj() {
  // Only class and resource objects are checked; the result is the handle's classesBinP flag, or
  // false when there is no handle or the type changed, and the type change is logged.
  switch(type){
    case CLASS_OBJ:
    case RESOURCE_OBJ:
        break;
    default: return false;
  }
    boolean result = false;
    Handle h = getHandle();
    if (h!=null) {
      try {
        result = h.classesBinP();
      } catch (ObjectTypeChangedException e) {
        err(e, mkMsg.m("getting classes.bin status of {0}", this.toString()));
      }
    }
    return result;
  }

  /*------------------------------------------------------------*/

  boolean genMissing(){
    // Delegates to the source or class helper; other types report true.
    if (type==SOURCE_OBJ) {
      return getSourceHelper().genMissing();
    } else if (type==CLASS_OBJ) {
      return getClassHelper().genMissing();
    } else  {
      return true;
    }
  }

  /*------------------------------------------------------------*/

  boolean addPublish(){
    // Delegates to the source or class helper; other types report true.
    if (type==SOURCE_OBJ) {
      return getSourceHelper().addPublish();
    } else if (type==CLASS_OBJ) {
      return getClassHelper().addPublish();
    } else  {
      return true;
    }
  }

  /*------------------------------------------------------------*/

  void endLoading()
  {
    int result;
    // Only a jar has a load to finish; the result is judged by checkEndLoadingStatus.
    if (type != JAR_OBJ) return;

    result = DbmsJava.finishLoadingJar(0);
    checkEndLoadingStatus(result, DbmsJava.jarLoadingRdbmsErrorMessage);
  }

  void resumeLoading()
  {
    if (type != JAR_OBJ) return;
    // Restarts the jar load with flag word 2 and no stream, unlike the flag word and stream that
    // create passes; the status is judged the same way.
    int result = DbmsJava.startLoadingJar (fullJarname,
                                           getServerSchema(),
                                           path,
                                           2,
                                           null);

    checkStartLoadingStatus(result, getServerSchema().toString(),
                            DbmsJava.jarLoadingRdbmsErrorMessage);
  }

  /*------------------------------------------------------------*/

}
