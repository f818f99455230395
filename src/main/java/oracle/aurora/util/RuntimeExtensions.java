package oracle.aurora.util;

/**
 * JVM specific runtime extensions, describing the sizes
 * of fields and type overheads. The implementation is
 * chosen by the java.vendor system property.
 */

public abstract 
class RuntimeExtensions 
{
  //===================================================================
  // Data
  //===================================================================
  /** The sole extensions instance
  */
  private static RuntimeExtensions extensions;

  /**
   * The size in bytes of a byte field.
   */
  public final int byteSize;

  /**
   * The size in bytes of a boolean field.
   */
  public final int booleanSize;

  /**
   * The size in bytes of a char field.
   */
  public final int charSize;

  /**
   * The size in bytes of a short field.
   */
  public final int shortSize;

  /**
   * The size in bytes of an int field.
   */
  public final int intSize;

  /**
   * The size in bytes of a long field.
   */
  public final int longSize;

  /**
   * The size in bytes of a float field.
   */
  public final int floatSize;

  /**
   * The size in bytes of a double field.
   */
  public final int doubleSize;

  /**
   * The size in bytes of a reference.
   */
  public final int referenceSize;

  /**
   * The class type overhead.
   */
  public final int classTypeOverhead;

  /**
   * The array type overhead.
   */
  public final int arrayTypeOverhead;

  //-------------------------------------------------------------------
  /**
   * Get the singleton extension
   */
  public static RuntimeExtensions getExtensions() {
    // Not synchronized, so concurrent first calls may each create an instance; the last assignment
    // is kept.
    if (extensions == null) {
      //----------------------------------------------------
      // Fire up the appropriate JVM specific extension
      //----------------------------------------------------
      String vendor = System.getProperty("java.vendor");

      // Vendor string prefixes select the implementation; any other vendor fails with a
      // RuntimeException. A missing java.vendor property would throw NullPointerException here.
      // JDK 17 builds name their builder as vendor, so outside the server (no
      // oracle.jserver.version) the client JDK's sizes are taken.
      if (vendor.startsWith("Sun") || System.getProperty("oracle.jserver.version") == null) {
        extensions = new JDKRuntimeExtensions();
      }
      else if (vendor.startsWith("Oracle Corporation")) {
        extensions = new AuroraRuntimeExtensions();
      }
      else {
        throw 
          new RuntimeException
          (
            "No extensions installed for vendor: " 
             + vendor 
             + ", version: "
             + System.getProperty("java.version")
          );
      }
    }
    return extensions;
  }

  //-------------------------------------------------------------------
  /**
   * Construct a JVM specific RuntimeExtensions
   * implementation.
   * @param byteSize the size of a byte field in bytes
   * @param booleanSize the size of a boolean field in bytes
   * @param charSize the size of a char field in bytes
   * @param shortSize the size of a short field in bytes
   * @param intSize the size of an int field in bytes
   * @param longSize the size of a long field in bytes
   * @param floatSize the size of a float field in bytes
   * @param doubleSize the size of a double field in bytes
   * @param referenceSize the size of a reference in bytes
   * @param classTypeOverhead the class type overhead
   * @param arrayTypeOverhead the array type overhead
   */
  protected 
  RuntimeExtensions
  (
    int byteSize,
    int booleanSize,
    int charSize,
    int shortSize,
    int intSize,
    int longSize,
    int floatSize,
    int doubleSize,
    int referenceSize,
    int classTypeOverhead,
    int arrayTypeOverhead
  )
  {
    // All sizes are final and set once, so an instance's values never change after construction.
    super();
    this.byteSize = byteSize;
    this.booleanSize = booleanSize;
    this.charSize = charSize;
    this.shortSize = shortSize;
    this.intSize = intSize;
    this.longSize = longSize;
    this.floatSize = floatSize;
    this.doubleSize = doubleSize;
    this.referenceSize = referenceSize;
    this.classTypeOverhead = classTypeOverhead;
    this.arrayTypeOverhead = arrayTypeOverhead;
  }

}
