// Stand-in database server part: the statements every sid database runs when the server opens.
package standin.db;

/**
 * Stand-in database server part: the statements every sid database runs when the server opens
 * it, after its users and schemas exist (the dictionary tables and views the project reads). Each
 * must be repeatable ("if not exists"); add one line per table or view.
 */
public class Setup
{
    /**
     * USER_OBJECTS, USER_TABLES and ALL_USERS carry only the columns listed here, fewer than the
     * Oracle dictionary views of those names. ALL_USERS, for one, lacks USER_ID and CREATED.
     */
    public static final String[] SQL = {
        "create alias if not exists PUBLIC.EMPTY_BLOB for 'standin.db.Setup.emptyBlob'",
        // the OJDS namespace (standin.db.Ojds): nodes, bindings, rights, references, attributes, shared objects
        "create table if not exists ojds$inode$ (node number primary key, owner varchar2(128), creation_ts timestamp,"
        + " last_modified timestamp, class_name varchar2(4000), class_factory varchar2(4000),"
        + " class_factory_location varchar2(4000), is_context number(1) default 0, shared number(1) default 0)",
        "create table if not exists ojds$bindings$ (parent number not null, child number not null,"
        + " id varchar2(4000) not null, binding_type number, primary key (parent, id))",
        "create table if not exists ojds$permissions$ (node number, schema varchar2(128), type number)",
        "create table if not exists ojds$refaddr$ (node number, ref_seq number, ref_kind number, ref_type varchar2(4000),"
        + " ref_string varchar2(4000), ref_bytes raw(2000), ref_minor_seq number)",
        "create table if not exists ojds$attributes$ (node number, id varchar2(4000), data blob,"
        + " primary key (node, id))",
        "create table if not exists ojds$shared$obj$ (node number, timestamp timestamp, \"KEY\" varchar2(128),"
        + " byte_size number)",
        "create sequence if not exists ojds$shared$obj$seq$",
        "create sequence if not exists ojds$node$seq$ start with 2",
        "merge into ojds$inode$ key (node) values (1, 'SYS', current_timestamp, current_timestamp,"
        + " null, null, null, 1, 0)",
        "merge into ojds$bindings$ key (parent, id) values (1, 1, '.', 1)",
        "merge into ojds$bindings$ key (parent, id) values (1, 1, '..', 1)",
        "merge into ojds$permissions$ key (node, schema, type) values (1, 'PUBLIC', 0)",
        "merge into ojds$permissions$ key (node, schema, type) values (1, 'PUBLIC', 1)",
        "merge into ojds$permissions$ key (node, schema, type) values (1, 'PUBLIC', 2)",
        // Java schema objects (JavaDictionary): views over the stand-in VM's store, errors, jars
        "create alias if not exists SYS.STANDIN_JAVA_OBJECTS for 'standin.db.JavaDictionary.objects'",
        "create alias if not exists SYS.STANDIN_JAVA_PRIVS for 'standin.db.JavaDictionary.privs'",
        "create table if not exists SYS.JAVAERR$ (OWNER varchar(128), NAME varchar(4000), TYPE varchar(20),"
        + " SEQUENCE int, LINE int, POSITION int, TEXT varchar(4000))",
        "create table if not exists SYS.JAVAJAR$ (OWNER varchar(128), NAME varchar(4000), PATH varchar(4000),"
        + " FLAGS int, DATA blob, MTIME timestamp, primary key (OWNER, NAME))",
        "create table if not exists SYS.JAVAMD5$ (OWNER varchar(128), NAME varchar(4000), TYPE int, MD5 varbinary(16),"
        + " MTIME timestamp, primary key (OWNER, NAME, TYPE))",
        "create view if not exists SYS.ALL_OBJECTS as select * from SYS.STANDIN_JAVA_OBJECTS()",
        "create view if not exists SYS.USER_OBJECTS as select OBJECT_NAME, OBJECT_TYPE, STATUS, LAST_DDL_TIME"
        + " from SYS.ALL_OBJECTS where OWNER = CURRENT_USER",
        "create view if not exists SYS.ALL_TAB_PRIVS as select * from SYS.STANDIN_JAVA_PRIVS()",
        "create view if not exists SYS.USER_TAB_PRIVS as select GRANTEE, TABLE_SCHEMA OWNER, TABLE_NAME, GRANTOR,"
        + " PRIVILEGE from SYS.ALL_TAB_PRIVS where CURRENT_USER in (GRANTEE, TABLE_SCHEMA)",
        "create view if not exists SYS.ALL_ERRORS as select OWNER, NAME, TYPE, SEQUENCE, LINE, POSITION, TEXT"
        + " from SYS.JAVAERR$",
        "create view if not exists SYS.USER_ERRORS as select NAME, TYPE, SEQUENCE, LINE, POSITION, TEXT"
        + " from SYS.JAVAERR$ where OWNER = CURRENT_USER",
        // the stand-in keeps names whole (DbmsJava.shortName), so no name has a short form
        "create view if not exists SYS.JAVASNM (SHORT, LONGNAME) as select NAME, NAME from SYS.JAVAERR$ where 1 = 0",
        "create view if not exists SYS.USER_TABLES as select TABLE_NAME from INFORMATION_SCHEMA.TABLES"
        + " where TABLE_SCHEMA = CURRENT_USER",
        "create view if not exists SYS.ALL_USERS as select USER_NAME USERNAME from INFORMATION_SCHEMA.USERS",
        PolicyTables.SQL[0], PolicyTables.SQL[1], PolicyTables.SQL[2], PolicyTables.SQL[3],
    };

    /** EMPTY_BLOB(), which H2 lacks. */
    public static byte[] emptyBlob()
    {
        // Oracle's EMPTY_BLOB gives an empty LOB locator. This gives a plain zero-length byte
        // array instead.
        return new byte[0];
    }
}
