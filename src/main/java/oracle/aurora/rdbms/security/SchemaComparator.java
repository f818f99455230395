/*
 * Orders schema numbers so that a Long search key and SchemaInCache entries can be compared within
 * one sorted array or map.
 */
package oracle.aurora.rdbms.security;

import java.util.Comparator;

class SchemaComparator implements Comparator {
  public int compare(Object lhs, Object rhs) {
    long nLhs = value(lhs);
    long nRhs = value(rhs);
    if (nLhs < nRhs) return -1;
    if (nLhs > nRhs) return 1;
    return 0;
  }

  public boolean equals(Object lhs, Object rhs) {
    return value(lhs) == value(rhs);
  }

  long value(Object obj) {
    // Any Number is compared by its long value; any other type throws ClassCastException.
    if (obj instanceof Number) return ((Number)obj).longValue();
    if (obj instanceof SchemaInCache) {
      return ((SchemaInCache)obj).schemaNumber;
    }
    else throw new ClassCastException();
  }
}
