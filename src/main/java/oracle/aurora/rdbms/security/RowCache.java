package oracle.aurora.rdbms.security;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import oracle.aurora.vm.IdNotFoundException;

/* 
 * A RowCache is a representation of the policy table for quick
 * access to the rows granted to a given schema number.
 * The RowCache is built from an Iteration of PolicyTableRow
 * objects.
 *
 * For each schema known to the policy, the RowCache constructor 
 * preserves the rows that the policy grants to that schema, as
 * RowInCache objects, which also hold the corresponding
 * Permission class and its constructor.
 *
 * Usage:
 * 
 *      PolicyTable policyTable = PolicyTableManager.getTable();
 *      RowCache cache = new RowCache(policyTable.allRows());
 *      Iterator rows = cache.rows(<schema number>);
 *      while (rows.hasNext()) {
 *        RowInCache row = (RowInCache)rows.next();
 *        ... 
 *      }
 *
 * The rows() method returns an empty Iterator if it is passed
 * an unknown schema number.
 *
 * The rows() method may also be passed a permission class; such a
 * call filters the rows through a FilteredCacheRowsIterator.
 */
class RowCache {
  
  /**
   * Sorted by ascending schemaNumber in TreeMap key order; the binary search in rows() depends on
   * this.
   */
  private SchemaInCache[] schemas;

  /**
   * One comparator serves both the Long keys of the TreeMap and the search that compares
   * SchemaInCache elements with a Long.
   */
  private static final Comparator comparator = new SchemaComparator();
  /**
   * Shared zero-length array returned for unknown schemas.
   */
  private static final RowInCache[] noRows = new RowInCache[0];

  /*
   * Construct a RowCache from an Iteration
   * of PolicyTableRow objects. These are presumably
   * from a PolicyTable query, but externally it doesn't
   * really matter where they come from. They may be in
   * any order. The rows having status INACTIVE are
   * ignored completely.
   */
  public RowCache(Iterator rows) {
    SortedMap schemaMap = buildMap(rows);
    schemas = buildArray(schemaMap);
  }

  /*
   * Return the RowData of rows having the specified schema.
   * Return an Iterator the first element of which is the first 
   * PolicyTableRow having the specified schema, and so on.
   * The order of PolicyTableRow objects having the same schema
   * is the same as their order in the constructor argument.
   * If no rows exist for argument schema, an empty Iterator is
   * returned. 
   */
  public Iterator rows(long number) {
    // A negative result means the number is absent; e.g. with schemas 3 and 7, searching 5 gives
    // -2 and an empty iterator.
    int xSchema = Arrays.binarySearch(schemas, new Long(number), comparator);
    RowInCache[] rArray;
    if (xSchema >= 0) rArray = schemas[xSchema].rows;
    else rArray = noRows;
    // The iterator reads the cached array directly, and its remove() throws
    // UnsupportedOperationException.
    return Arrays.asList(rArray).iterator();
  }

  /*
   * Similar to the single argument rows() method, but the rows
   * are filtered for the given permission class.
   */
  public Iterator rows(long number, Class permissionClass) {
    return new FilteredCacheRowsIterator(rows(number), number, permissionClass);
  }

  /*
   * Build a map from schema number to a Vector of RowInCache
   * from an iterator of PolicyTableRows.
   * The sorted map is used as a convenience in building the
   * equivalent arrays below.
   */
  SortedMap buildMap(Iterator rows) {
    SortedMap schemaMap = new TreeMap(comparator);

    while (rows.hasNext()) {
      PolicyTableRow row = (PolicyTableRow)rows.next();
      // INACTIVE rows never create a map entry, so a schema with only inactive rows is unknown to
      // rows().
      if (row.status == row.INACTIVE) continue;
      Long schema = new Long(row.schema);
      // The Vectors become the schemaInCache.rows arrays
      // in buildArray().
      Vector rowV = (Vector)schemaMap.get(schema);
      // The entry is created before the RowInCache is built, so a schema whose rows all fail to
      // resolve still appears, with zero rows.
      if (rowV == null) {
	rowV = new Vector();
	schemaMap.put(schema, rowV);
      }
      // A row whose permission class cannot be resolved is dropped; the remaining rows are still
      // cached.
      try {
	rowV.add( new RowInCache(row) );
      } catch (ClassNotFoundException e) {
      } catch (oracle.aurora.vm.IdNotFoundException e) {
      }
    }
    return schemaMap;
  }

  SchemaInCache[] buildArray(SortedMap schemaMap) {
    int nSchema = schemaMap.size();
    SchemaInCache[] array = new SchemaInCache[nSchema];

    // Key iteration follows comparator order, which keeps the array sorted.
    Iterator schemas = schemaMap.keySet().iterator();
    for (int xSchema=0; xSchema<nSchema; xSchema++) {
      Long sNumber = (Long)schemas.next();
      Vector rowV = (Vector)schemaMap.get(sNumber);
      SchemaInCache sInCache = new SchemaInCache();
      sInCache.schemaNumber = sNumber.longValue();
      sInCache.rows = new RowInCache[rowV.size()];
      // toArray into an exact-size array keeps the Vector order, which is the order of the
      // constructor's iterator.
      sInCache.rows = (RowInCache[])rowV.toArray(sInCache.rows);
      array[xSchema] = sInCache;
    }
    return array;
  }

  String toMultiLineString(String prefix) {
    StringBuffer buf = new StringBuffer();
    for (int xSchema=0; xSchema<schemas.length; xSchema++)
      buf.append(schemas[xSchema].toMultiLineString(prefix));

    return buf.toString();
  }

  /**
   * Diagnostic: prints the whole cache, then the RuntimePermission rows for schema numbers 0 to
   * 29.
   */
  public static void main(String[] argv) {
    PolicyTable t = PolicyTableManager.getTable();
    RowCache c = new RowCache(t.allRows());
    System.out.println( c.toMultiLineString("") );

    Class p = RuntimePermission.class;

    for (int x=0; x<30; x++) {
      Iterator rows = c.rows(x, p);
      System.out.println();
      System.out.println("rows(" + x + ")");
      while (rows.hasNext()) {
        System.out.println("    " + ((RowInCache)rows.next()));
      }
    }
  }
}
