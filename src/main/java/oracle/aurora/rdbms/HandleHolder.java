/*
 * Plain field holder grouping a Handle with its name, schema number, type, index and timestamp.
 */
package oracle.aurora.rdbms;

class HandleHolder {
  public Handle handle;
  public String name;
  public int schemaNumber;
  public int type;
  public long index;
  public byte[] timestamp;
}
