package standin.db;

/**
 * Stand-in database server part: the statements every sid database runs when the server opens
 * it, after its users and schemas exist (the dictionary tables and views the project reads). Each
 * must be repeatable ("if not exists"); add one line per table or view.
 */
public class Setup
{
    public static final String[] SQL = {
        "create alias if not exists PUBLIC.EMPTY_BLOB for 'standin.db.Setup.emptyBlob'",
        // the OJDS namespace (standin.db.Ojds): nodes, bindings, rights, references, attributes, shared objects
        "create table if not exists ojds$inode$ (node number primary key, owner varchar2(128), creation_ts timestamp, last_modified timestamp, class_name varchar2(4000), class_factory varchar2(4000), class_factory_location varchar2(4000), is_context number(1) default 0, shared number(1) default 0)",
        "create table if not exists ojds$bindings$ (parent number not null, child number not null, id varchar2(4000) not null, binding_type number, primary key (parent, id))",
        "create table if not exists ojds$permissions$ (node number, schema varchar2(128), type number)",
        "create table if not exists ojds$refaddr$ (node number, ref_seq number, ref_kind number, ref_type varchar2(4000), ref_string varchar2(4000), ref_bytes raw(2000), ref_minor_seq number)",
        "create table if not exists ojds$attributes$ (node number, id varchar2(4000), data blob, primary key (node, id))",
        "create table if not exists ojds$shared$obj$ (node number, timestamp timestamp, \"KEY\" varchar2(128), byte_size number)",
        "create sequence if not exists ojds$shared$obj$seq$",
        "create sequence if not exists ojds$node$seq$ start with 2",
        "merge into ojds$inode$ key (node) values (1, 'SYS', current_timestamp, current_timestamp, null, null, null, 1, 0)",
        "merge into ojds$bindings$ key (parent, id) values (1, 1, '.', 1)",
        "merge into ojds$bindings$ key (parent, id) values (1, 1, '..', 1)",
        "merge into ojds$permissions$ key (node, schema, type) values (1, 'PUBLIC', 0)",
        "merge into ojds$permissions$ key (node, schema, type) values (1, 'PUBLIC', 1)",
        "merge into ojds$permissions$ key (node, schema, type) values (1, 'PUBLIC', 2)",
    };

    /** EMPTY_BLOB(), which H2 lacks. */
    public static byte[] emptyBlob()
    {
        return new byte[0];
    }
}
