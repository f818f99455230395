package oracle.aurora.server.tools.loadjava;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import oracle.aurora.util.msg.Msg;

/**
 * A class, source, resource or jar to be loaded into or dropped from a schema.
 * mk gives a ClientSchemaObject, which works through JDBC, or inside the server a
 * ServerSchemaObject, which works through handles.
 *
 * @see ClientSchemaObject
 * @see ServerSchemaObject
 * @see ErrorSchemaObject
 */
abstract class SchemaObject implements LoadJavaConstants
{
  /**
   * Messages are built through MkMsg.mkMsg, the same source for every schema object.
   */
  private Msg mkMsg = MkMsg.mkMsg;

  int          type;
  String       path;
  String       fullJarname;
  boolean      nested;
  boolean      prependName;
  SchemaObject next;
  String       failureMsg;

  private LoadJavaState   state;
  private LoadJavaOptions opts;
  private InputStream     in;
  private String          externalName;
  private byte[]          bytes;
  private String          jarname;
  private Vector          contained;

  /** Thrown when an operation on a schema object cannot go on. */
  static class SchemaObjectError extends RuntimeException
  {
    private Exception chain;
    private SchemaObject object;

    SchemaObjectError(String msg, Exception chain, SchemaObject object)
    { super(msg);
      this.chain = chain;
      this.object = object;
    }

    Exception getChain() { return chain; }
    SchemaObject getObject() { return object; }
  }

  /** Thrown when the name of a source cannot be found by parsing it. */
  static class NameError extends SchemaObjectError
  {
    NameError(String msg, Exception chain, SchemaObject object)
    { super(msg, chain, object); }
  }

  SchemaObject(LoadJavaState state, LoadJavaOptions opts, int type,
               InputStream in, String externalName)
  { this.state = state;
    this.opts = opts;
    this.type = type;
    this.in = in;
    this.externalName = externalName;
  }

  /**
   * Inside the server (and without -noserverside) the object works through handles,
   * otherwise through JDBC.
   */
  static SchemaObject mk(int type, LoadJavaState state, LoadJavaOptions opts,
                         InputStream in, String name)
  { if (state.getLoc() == 1 && !opts.getBoolean("-noserverside"))
      return new ServerSchemaObject(state, opts, type, in, name);
    return new ClientSchemaObject(state, opts, type, in, name);
  }


  static SchemaObject mkError(LoadJavaState state, LoadJavaOptions opts,
                              String name, String failureMsg)
  { return new ErrorSchemaObject(state, opts, name, failureMsg); }

// Accessors

  LoadJavaState getState() { return state; }

  LoadJavaOptions getOpts() { return opts; }

  LoadJavaOptions getOptsForName(String name)
  { Options o = opts.getOptionsFor(name);
    // Options for a name may be a plain Options. Wrapping it keeps the LoadJavaOptions accessors
    // available.
    return (o instanceof LoadJavaOptions) ? (LoadJavaOptions) o : new LoadJavaOptions(o);
  }

  JdbcOperations getJdbc() { return state.getJdbc(); }

  JdbcOperations getHelper() { return getJdbc(); }

  LoadJavaLog getLog() { return state.getLog(); }

  /** the schema loaded into; null means the schema of the user */
  String getSchema() { return opts.getLoadSchema(); }

  String getExternalName() { return externalName; }

  int getType() { return type; }

  String getJarname() { return jarname; }

  void setJarname(String jarname, boolean prependName)
  { this.jarname = jarname;
    this.prependName = prependName;
  }

  void setNested(boolean nested) { this.nested = nested; }

  void setPrepend(boolean prependName) { this.prependName = prependName; }

  /** with -prependjarnames an object from a jar is named "///jar///name" */
  String getPerhapsJarQualifiedName()
  { String name = getName();
    // Only objects read from a jar get the prefix, and a jar never prefixes its own name. A class
    // a/B from lib.jar becomes "///lib.jar///a/B".
    if (prependName && jarname != null && type != JAR_OBJ) name = "///" + jarname + "///" + name;
    return name;
  }

  String getNameForMD5Table() { return getPerhapsJarQualifiedName(); }

  /** the objects noted as read from this jar */
  void noteContainedObject(SchemaObject object)
  { if (contained == null) contained = new Vector();
    contained.addElement(object);
  }

  Enumeration containedObjects()
  { if (contained == null) contained = new Vector();
    return contained.elements();
  }

  /** The content, read once from the input stream; null when there is no stream. */
  byte[] getBytes()
  { if (bytes == null && in != null)
    { try
      { ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream can be read only once, so the content is kept in bytes and later calls return
        // the same array. An empty stream gives a zero-length array, not null.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        bytes = out.toByteArray();
      }
      catch (IOException ex)
      { throw new SchemaObjectError(mkMsg.m("reading {0}", externalName), ex, this);
      }
    }
    return bytes;
  }

  /** a new stream on the content at each call (empty for an object given by name) */
  InputStream getRepeatableInputStream()
  { byte[] b = getBytes();
    // Null content becomes an empty stream, so callers need no null check.
    return new ByteArrayInputStream(b == null ? new byte[0] : b);
  }

  byte[] getNewMD5()
  { byte[] b = getBytes();
    // With no stream there is nothing to digest. Null is also returned when MD5 is unavailable,
    // after that is reported.
    if (b == null) return null;
    try
    { return MessageDigest.getInstance("MD5").digest(b); }
    catch (NoSuchAlgorithmException ex)
    { err(ex, mkMsg.m("computing MD5 of {0}", toString()));
      return null;
    }
  }

  boolean shortnameKnown() { return false; }

  void setShortname(String s) { }

// Loading

  /** the table holding the LOB rows; -tableschema overrides the schema */
  String lobTable(String schema)
  { String tableSchema = opts.getTableSchema();
    return opts.lobTable(tableSchema != null ? tableSchema : schema);
  }

  private String lobSchema()
  { String tableSchema = opts.getTableSchema();
    // Same rule as lobTable, so load writes to the table that usingClause reads from.
    return tableSchema != null ? tableSchema : getSchema();
  }

  /** Stages the content in this run's row of the LOB table. */
  boolean load()
  { byte[] b = getBytes();
    if (b == null)
    { err(mkMsg.m("no content for {0}", toString()));
      return false;
    }
    try
    { Blob blob = state.getLoadLOB(lobSchema());
      // Without a LOB row nothing can be staged, so the load fails.
      if (blob == null) return false;
      // Blob positions start at 1, so this writes from the first byte.
      blob.setBytes(1, b);
      return true;
    }
    catch (SQLException ex)
    { err(ex, mkMsg.m("loading {0}", toString()));
      return false;
    }
  }

  /** the DDL clause that takes the content from the staged LOB row */
  String usingClause()
  { return " using blob (select lob from " + lobTable(getSchema()) +
           " where name = '" + state.NameForLobTable + "')";
  }

  boolean executeDDL(String sql, String when)
  { return getJdbc().executeDDL(sql, when); }

// Status codes returned by the jar functions: 0 is success, 1 and 3 are
// found and not found for jar_status, a negative code is an error whose
// text comes with it.

  int checkStatusStatus(int status, String msg)
  { if (status < 0)
    { err(mkMsg.m("getting status of {0}: {1}", toString(), msg));
      // The error is reported here, and the caller then sees 3, the not-found code.
      return 3;
    }
    return status;
  }

  boolean checkStartLoadingStatus(int status, String schema, String msg)
  { if (status != 0)
    { err(mkMsg.m("loading {0} into {1}: {2}", toString(), schema, msg));
      return false;
    }
    return true;
  }

  boolean checkResumeLoadingStatus(int status, String schema, String msg)
  { return checkStartLoadingStatus(status, schema, msg); }

  boolean checkEndLoadingStatus(int status, String msg)
  { if (status != 0)
    { err(mkMsg.m("finishing {0}: {1}", toString(), msg));
      return false;
    }
    return true;
  }

  boolean checkDropStatus(int status, String msg)
  { if (status != 0)
    { err(mkMsg.m("dropping {0}: {1}", toString(), msg));
      return false;
    }
    return true;
  }

// Messages

  void err(Exception ex, String when) { state.err(ex, when); }

  void err(String msg) { state.err(msg); }

  void msg(String msg) { state.msg(msg); }

  public String toString()
  { String kind;
    switch (type)
    { case SOURCE_OBJ:   kind = "source"; break;
      case CLASS_OBJ:    kind = "class"; break;
      case RESOURCE_OBJ: kind = "resource"; break;
      case JAR_OBJ:      kind = "jar"; break;
      default:           kind = "object"; break;
    }
    String name;
    // getName may throw a SchemaObjectError, such as a NameError when a source's name cannot be
    // parsed. Falling back to the external name keeps toString usable inside the error messages
    // built from it.
    try
    { name = getName(); }
    catch (SchemaObjectError ex)
    { name = externalName; }
    return kind + " " + name;
  }

// The operations, done by the client or the server object

  abstract boolean deleteMD5();
  abstract boolean updateMD5(boolean ok);
  abstract byte[]  getOldMD5();
  abstract String  getShortname();
  abstract int     status();
  abstract Enumeration allGrants();
  abstract boolean definer(boolean flag);
  abstract boolean resolver(String spec);
  abstract boolean useEbcdicShortening();
  abstract boolean isSysObj();
  abstract boolean create();
  abstract boolean resolve();
  abstract boolean drop();
  abstract boolean revoke(String grantee);
  abstract boolean grant(String grantee);
  abstract boolean synonym();
  abstract boolean dropSynonym();
  abstract String  getName();
  abstract void    endLoading();
  abstract void    resumeLoading();
  abstract boolean genMissing();
  abstract boolean addPublish();
}
