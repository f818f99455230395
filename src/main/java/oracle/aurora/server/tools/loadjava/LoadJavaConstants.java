package oracle.aurora.server.tools.loadjava;

/**
 * Type codes of the schema objects handled by loadjava and dropjava.
 */
interface LoadJavaConstants
{
  /**
   * getType results are compared with these codes, so the values must stay distinct.
   */
  int SOURCE_OBJ   = 28;
  int CLASS_OBJ    = 29;
  int RESOURCE_OBJ = 30;
  int JAR_OBJ      = 1002;
  int ERROR_OBJ    = 1004;
}
