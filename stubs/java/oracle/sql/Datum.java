// Stand-in for the database vendor's client library: the base type of the SQL value classes.
package oracle.sql;

/**
 * Stand-in for the database vendor's client library: the base type of the SQL value classes.
 * Only the type is named by the callers (PipelinedTableFunction.pipeSetDatum).
 */
public abstract class Datum implements java.io.Serializable
{
}
