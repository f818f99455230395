// Stand-in for the database vendor's client library: the gate type named by the server code.
package oracle.sql.hadoop;

/**
 * Stand-in for the database vendor's client library: the gate type that
 * PipelinedTableFunction.theInstance asks for. Only the type is named by the callers.
 */
public interface PipeOpener
{
}
