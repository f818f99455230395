// Stand-in for the database vendor's client library: the internal name of the result set type.
package oracle.jdbc.internal;

/**
 * Stand-in for the database vendor's client library: the internal name of the result set type.
 */
public interface OracleResultSet extends oracle.jdbc.OracleResultSet
{
}
