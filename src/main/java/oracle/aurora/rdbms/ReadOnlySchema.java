package oracle.aurora.rdbms;

/**
  * Base class for schemas that are their own base schema and need
  * no edition initialization.
  *
  * @see     oracle.aurora.rdbms.Schema
  */
abstract class ReadOnlySchema extends Schema
{
  /**
   * A schema built this way is its own base, so baseSchema() calls on it stop here.
   */
  protected ReadOnlySchema()
  {
    editionInitialized = true;
    baseSchema = this;
  }
}
