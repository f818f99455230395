/*
 * Creates one instance of each special schema kind in static fields; Schema copies these into its
 * public constants and interns the system, Java system, Java user and OJVM system ones into its
 * lookup table.
 */
package oracle.aurora.rdbms;

/**
 * Package scope access handle to static initializer order set up
 */

class SchemaReadOnly
{
  static final SystemSchema systemSchema = new SystemSchema();

  static final DynamicSchema dynamicSchema = new DynamicSchema();

  static final NoSchema noSchema = new NoSchema();

  static final LoginSchema loginSchema = new LoginSchema();

  static final JavaSysSchema javaSysPrivSchema = new JavaSysSchema();

  static final JavaUserSchema javaUserPrivSchema = new JavaUserSchema();

  static final OjvmSysSchema ojvmSysSchema = new OjvmSysSchema();
  
}
