package oracle.aurora.rdbms.security;

/*
 * A schemaInCache describes what one schema is granted.
 *
 * A schemaInCache is used for RowCache
 * It consists of rows.
 */
class SchemaInCache {
  long schemaNumber;
  /**
   * Keeps the order of the constructor's iterator; it may be empty when none of the schema's rows
   * resolved.
   */
  RowInCache[] rows;

  String toMultiLineString(String prefix) {
    String longPrefix = prefix + "    ";
    StringBuffer buf = new StringBuffer();
    buf.append(prefix).append("schema ");
    // With prefix "", schema 5 gives "schema 5" followed by one line per row, each indented four
    // spaces.
    buf.append(Long.toString(schemaNumber)).append('\n');
    for (int xRow=0; xRow<rows.length; xRow++) {
      buf.append(longPrefix);
      buf.append( rows[xRow].toString() ).append('\n');
    }
    return buf.toString();
  }
}
