// Stand-in for the database vendor's client library: SQL type codes for registerOutParameter.
package oracle.jdbc;

/**
 * Stand-in for the database vendor's client library: SQL type codes for registerOutParameter.
 */
public class OracleTypes
{
    public static final int NUMBER = java.sql.Types.NUMERIC;
}
