/*
 * Wraps an iterator of RowInCache and yields only the rows for one schema whose permission class
 * is the given class or a subclass of it.
 */
package oracle.aurora.rdbms.security;

import java.util.Iterator;
import java.util.NoSuchElementException;

class FilteredCacheRowsIterator implements Iterator {
  private Iterator remainingRows;
  private long schemaNumber;
  private Class permissionClass;
  private RowInCache nextRow;

  FilteredCacheRowsIterator(Iterator rows,
                      long schemaNumber,
                      Class permissionClass){
    this.remainingRows = rows;
    this.schemaNumber = schemaNumber;
    this.permissionClass = permissionClass;
  }

  public boolean hasNext(){
    // Reads ahead until a matching row is found and holds it in nextRow; once a row is held,
    // repeated calls return true without consuming more rows.
    while (remainingRows.hasNext() && nextRow == null) {
      RowInCache row = ((RowInCache)remainingRows.next());
      if (row.schema == schemaNumber &&
          permissionClass.isAssignableFrom(row.permissionClass()))
        nextRow = row;
    }
    return (nextRow != null);
  }
  
  public Object next() {
    // Fills nextRow if it is empty, then clears it after taking the row, so the following call
    // moves on to the next match.
    hasNext();
    if (nextRow == null)
      throw new NoSuchElementException();
    RowInCache n = nextRow;
    nextRow = null;
    return n;
  }

  public void remove() {
    throw new UnsupportedOperationException("RowInCache.FilterRow.remove");
  }
}
