// Stand-in database server part: the host's Java permission policy tables.
package standin.db;

import java.util.regex.Pattern;

/**
 * Stand-in database server part: the host's Java permission policy tables, read and written by
 * oracle.aurora.rdbms.security (PolicyTable, VersionedObject). SQL (run by Setup.SQL) makes
 * SYS.JAVA$POLICY$, its key sequence and the version table of the shared policy cache, and gives
 * a fresh database the host's first grant: SYS may administer every permission
 * (PolicyTablePermission "*"). {@link #install} adds the call specs of dbms_java's permission
 * procedures (and standin_policy.implies, PolicyTableManager.implies for the current schema);
 * {@link #sql} adjusts the statements on these tables to H2.
 */
public class PolicyTables
{
    static final String[] SQL = {
        "create table if not exists SYS.JAVA$POLICY$ (KIND# number, GRANTEE# number, TYPE_SCHEMA# number,"
        + " TYPE_NAME varchar2(4000), NAME varchar2(4000), ACTION varchar2(4000), STATUS# number, \"KEY\" number primary key)",
        "create sequence if not exists SYS.JAVA$POLICY$SEQUENCE$",
        "create table if not exists \"SYS\".\"JAVA$POLICY$SHARED$TABLE\" (VERSION number)",
        "insert into SYS.JAVA$POLICY$ select 0, 0, 0, 'oracle.aurora.rdbms.security.PolicyTablePermission', '*', null, 2,"
        + " SYS.JAVA$POLICY$SEQUENCE$.nextval from dual where not exists (select 1 from SYS.JAVA$POLICY$)",
    };

    /** The call specs of the dbms_java permission procedures (PolicyTableManager). */
    static void install()
    {
        for (String p : new String[] { "grant", "restrict", "revoke", "enable", "disable", "delete" })
            CallSpecs.add("dbms_java." + p + "_permission", "oracle.aurora.rdbms.security.PolicyTableManager." + p);
        CallSpecs.add("dbms_java.grant_policy_permission", "oracle.aurora.rdbms.security.PolicyTableManager.grantPolicyPermission");
        CallSpecs.add("standin_policy.implies", "oracle.aurora.rdbms.security.PolicyTableManager.implies");
    }

    private static final Pattern KEY = Pattern.compile("(?i)(?<![\\w$#\"])key(?![\\w$#\"])");
    private static final Pattern LOCK = Pattern.compile("(?is)\\s*lock\\s+table\\s+(\\S+)\\s+in\\s+exclusive\\s+mode\\s*");

    /**
     * A statement on the policy tables as H2 takes it: the column KEY (an H2 keyword) quoted, and
     * "LOCK TABLE t IN EXCLUSIVE MODE" (which H2 lacks) as an update locking every row of t.
     * Other statements are returned as they are.
     */
    public static String sql(String s)
    {
        if (!s.toUpperCase().contains("JAVA$POLICY$"))
            return s;
        // An update takes row locks only, so other sessions can still insert rows into the table.
        // This is weaker than the host's exclusive table lock.
        if (LOCK.matcher(s).matches())
            return LOCK.matcher(s).replaceFirst("update $1 set VERSION = VERSION");
        return KEY.matcher(s).replaceAll("\"KEY\"");
    }
}
