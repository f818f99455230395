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
        PolicyTables.SQL[0], PolicyTables.SQL[1], PolicyTables.SQL[2], PolicyTables.SQL[3],
    };

    /** EMPTY_BLOB(), which H2 lacks. */
    public static byte[] emptyBlob()
    {
        return new byte[0];
    }
}
