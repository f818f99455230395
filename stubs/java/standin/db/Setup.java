package standin.db;

/**
 * Stand-in database server part: the statements every sid database runs when the server opens
 * it, after its users and schemas exist (the dictionary tables and views the project reads). Each
 * must be repeatable ("if not exists"); add one line per table or view.
 */
public class Setup
{
    public static final String[] SQL = {
    };
}
