package oracle.aurora.server.tools.loadjava;

import java.util.Enumeration;

/**
 * An ErrorSchemaObject is a kind of NullSchemaObject.   It is an
 * object that refers to something that doesn't exist.
 *
 * @see SchemaObject
 */
class ErrorSchemaObject extends SchemaObject
{
    ErrorSchemaObject(LoadJavaState state, LoadJavaOptions opts,
                      String name, String failureMsg)
    {
        // Type 1004 marks an error object with no input stream.
        super(state, opts, ERROR_OBJ, null, name);
        this.failureMsg = failureMsg;
    }

/*
 * Stub implementation of public methods in SchemaObject.   Most of
 * these just return false.
 */
    // attempts to delete the MD5 table entry for this object.
    boolean deleteMD5()
    {
        boolean ok = true;

/**
 * It is also possible that the reason that this ErrorSchemaObject was
 * created was that there was no appropriate MD5 table.   So check for
 * that, and avoid having to create a useless MD5 table.
 */
        String tableName = JdbcOperations.md5Table(getSchema());

        // The MD5 delete runs only if the table exists, which avoids creating an empty table; when
        // the table is missing, this still returns true.
        if (getState().tableExists(tableName)) ok = getJdbc().deleteMD5(this);

        return ok;
    }
    
    boolean updateMD5(boolean s) { return false; }
    
    boolean create() { return false; }
    /**
     * Status 3 means not found, so callers such as drop() warn and skip the real drop.
     */
    int status() { return 3; }
    boolean resolve() { return false; }
    boolean drop() { return false; }
    boolean grant(String grantees) { return false; }
    boolean synonym() { return false; }
    boolean dropSynonym() { return false; }
    boolean invoke() { return false; }
    String getName() { return getExternalName(); }
    String getShortname() { return getExternalName(); }
    byte[] getOldMD5() { return null; }

    String failure() { return failureMsg; }
    boolean genMissing() { return false; }
    boolean addPublish() { return false; }

    // return enumeration of privileges that have been granted on
    // this resource
    Enumeration allGrants() { return null; }
    boolean revoke(String grantee) { return false; }
    boolean definer(boolean r) { return false; }
    boolean resolver(String s) { return false; }
    
/**
 * Stub only implementations of methods in SchemaObject.
 */
    boolean useEbcdicShortening() { return false; }

    boolean isSysObj() { return false; }
    void resumeLoading() { }

   void endLoading() { }

}
