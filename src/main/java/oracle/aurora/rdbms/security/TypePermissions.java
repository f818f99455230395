/*
 * Permission collection that answers, for one schema and one permission class, whether a
 * permission is granted once policy restrictions are applied. The constructor seeds the grants
 * from a supplied collection. It then pulls active rows from the policy table's row cache for the
 * schema, for PUBLIC and for each granted role, splits them into grants and restrictions, and
 * freezes both into arrays. implies requires the grant accumulator to imply the request. For each
 * restriction that covers the request, it also requires a single grant lying inside the
 * restriction that covers the request. add does nothing, so the contents are fixed after
 * construction.
 */
package oracle.aurora.rdbms.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.vm.Id;

class TypePermissions extends PermissionCollection
{
  private Id schema;
  PolicyTable table;
  private Class permissionClass;
  private PermissionCollection grantAccum;
  private Vector grantVector;
  private Permission [] grantList;
  private Vector restrictVector;
  private Permission [] restrictList;

  TypePermissions(PolicyTable table, Id schema, Class permissionClass,
	          PermissionCollection collector)
  {
    this.table = table;
    this.schema = schema;
    this.permissionClass = permissionClass;
    grantAccum = collector;
    grantVector = new Vector();
    restrictVector = new Vector();
    // Existing grants are copied into grantVector so that the restriction test in implies can
    // check them one by one, not only through the accumulator.
    Enumeration e = grantAccum.elements();

    while (e.hasMoreElements()) grantVector.add(e.nextElement());
    
    table.usingRowCache = true;
    initFromRowCache();
  }

  public void add(Permission permission)
  {
  }
  
  public Enumeration elements()
  {
    return merge().elements();
  }

  public String toString()
  {
    return table.tableName + "[" + schema + "," + permissionClass + "]";
  }

  String toMultiLineString(String pfx)
  {
    StringBuffer buf = new StringBuffer();
    buf.append(pfx).append(toString()).append("\n");
    pfx = pfx + "  ";
    buf.append(pfx).append("grantAccum = " + grantAccum).append("\n");

    for (int x = 0; x < grantList.length; ++x)
      buf.append(pfx).append("grantList[" + x + "] " + grantList[x]).append("\n");

    for (int x = 0; x < restrictList.length; ++x)
      buf.append(pfx).append("restrictList[" + x + "] " + restrictList[x]).append("\n");
    return buf.toString();
  }

  public boolean implies(Permission implicand)
  {
    boolean result = grantAccum.implies(implicand);

    // The loop stops at the first failure, and it is skipped entirely when the accumulator already
    // denies.
    for (int xRestrict = 0; xRestrict < restrictList.length && result; ++xRestrict)
    {
      Permission restriction = restrictList[xRestrict];
      if (restriction.implies(implicand))
      {
        boolean satisfied = false;
	for (int xGrant = 0; xGrant < grantList.length && !satisfied; ++xGrant)
        {
          Permission grant = grantList[xGrant];
	  // Example with file paths: a restriction on /tmp/- that covers /tmp/a is satisfied by a
	  // grant of /tmp/- or /tmp/a; a grant of /- covers the request but does not lie within the
	  // restriction, so it does not count.
	  satisfied = restriction.implies(grant) && grant.implies(implicand);
	}
	if (!satisfied) result = false;
      }
    }

    // Debug output only; it never changes result.
    int dLevel = table.debugLevel();
    if (dLevel > 0)
    {
      if (result)
      {
	if (dLevel > 3)
	  table.output(this + " implies " + implicand);
	else if (dLevel > 4)
	  table.output(this + "(" + grantAccum + ") implies " + implicand);
      }
      else
      {
	String msg = this + " does not imply " + implicand;
	switch (dLevel)
	{
	  case 1: table.output(msg); break;
	  // Level 2 prints a stack trace showing which caller was denied; levels 3 and above also
	  // print the grants.
	  case 2: new Exception(msg).printStackTrace(); break;
	  default: table.output("failed: grants " + grantAccum);
	  new Exception(msg).printStackTrace();
	}
      }
    }
    return result;
  }

  void initFromRowCache()
  {
    RowCache cache = table.getRowCache();
    addRowsInCache(cache.rows(schema.getNumber(), permissionClass));
    // Rows for PUBLIC and then for each granted role are added after the schema's own rows, so all
    // of them feed the same lists.
    addRowsInCache(cache.rows(Schema.PUBLIC_OWNER_NUMBER, permissionClass));
    // The Id must be a Schema here, or the cast throws ClassCastException.
    int ids[] = ((Schema)schema).getGrantedRoles();
    if (ids != null)
    {
      for (int xId = 0; xId < ids.length; ++xId)
      {
	addRowsInCache(cache.rows(ids[xId], permissionClass));
      }
    }

    // Must run after all rows are added, since implies and merge read only the arrays.
    initLists();
  }

  void addRowsInCache(Iterator rows)
  {
    while (rows.hasNext())
    {
      RowInCache nextRow = (RowInCache) rows.next();
      addRow(nextRow);
    }
  }

  void addRow(RowData row, Permission permission)
  {
    // only available rows count; kind 0 is a grant, anything else a restriction
    if (row.status == RowData.ACTIVE)
    {
      if (row.kind == RowData.GRANT)
      {
        grantAccum.add(permission);
	grantVector.add(permission);
      }
      else
      {
        restrictVector.add(permission);
      }
    }
  }

  void addRow(PolicyTableRow row)
  {
    try
    {
      // A row that cannot be instantiated is skipped without any report.
      addRow(row, row.instantiate());
    } catch (InstantiationException e)
    {
    }
  }
  void addRow(RowInCache row)
  {
    try
    {
      // A row that cannot be instantiated is skipped without any report.
      addRow(row, row.instantiate());
    } catch (InstantiationException e)
    {
    }
  }

  void initLists()
  {
    // Turn the grantVector into a grantList
    
    int gLen = grantVector.size();
    grantList = new Permission[gLen];
    grantVector.toArray(grantList);

    // Turn the restrictVector into a restrictList
    
    int rLen = restrictVector.size();
    restrictList = new Permission[rLen];
    restrictVector.toArray(restrictList);
  }
  
  private Vector merge()
  {
    // Grants that imply any restriction are left out of the enumeration: with a restriction on
    // /tmp/-, a grant of /- is dropped, while a grant of /home/a stays.
    Vector result = new Vector();

    for (int i = 0; i < grantList.length; ++i)
    {
      boolean test = false;

      for (int j = 0; !test && j < restrictList.length; ++j)
	test = grantList[i].implies(restrictList[j]);

      if (!test) result.add(grantList[i]);
    }

    return result;
  }
}
