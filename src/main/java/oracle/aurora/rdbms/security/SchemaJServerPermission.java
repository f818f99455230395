/*
 * A JServerPermission whose name has the form "<base>.<schema>:<target>". The constructor splits
 * the name into base, schema and target, and records three wildcard forms: schema "*", target "*"
 * and a target ending in ".*". implies checks base, then schema, then target, then actions.
 * implicitPermissions grants one schema its whole target space under the same base and actions.
 */
package oracle.aurora.rdbms.security;

import java.security.Permission;
import java.security.PermissionCollection;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.security.JServerPermission;

public class SchemaJServerPermission extends JServerPermission implements SchemaPermission {
    
    private String base;
    private String schema = "*";
    private String target;
    private String targetNoWild;
    private String actions;
    private boolean allActions;
    private boolean allTarget;
    private boolean wildcard;
    
    protected SchemaJServerPermission(String baseA, String targetA,
				      String actionsA)
    {
	// The name passed to the superclass always carries the base prefix exactly once; with base
	// "B", both "S:x" and "B.S:x" give "B.S:x".
	super( targetA.startsWith(baseA + ".")
	       ? targetA
	       : baseA + "." + targetA );
	base = baseA;
	target = targetA;
	actions = actionsA;

	// The base prefix is removed so that target holds only the part after it.
	if (target.startsWith(base+".")) {
	    target = target.substring(base.length()+1);
	}

	// "<schema name>:<resource>.<rest>"

	int idx;
	// The split is at the last colon, and a colon at index 0 does not count; "S:res.*" gives
	// schema S, target "res.*", wildcard set and targetNoWild "res.".
	if ((idx = target.lastIndexOf(":")) > 0) {
	    schema = target.substring(0,idx);
	    target = target.substring(idx+1);
	    if (target.equals("*")) {
		allTarget = true;
	    } else if (target.endsWith(".*")) {
		wildcard = true;
		targetNoWild = target.substring(0, target.length()-1);
	    }
	} else if (target.equals("*")) {
	    schema = "*";
	    allTarget = true;
	} else {
	    // With no colon, the whole string is the schema name and the target is empty; for example,
	    // "S" gives schema "S" and target "".
	    schema = target;
	    target = "";

	}

	// Only the exact action string "*" grants all actions; null actions leave this false.
	allActions = (actions != null && actions.equals("*"));
    }
    
    /**
     * Equality ignores actions.
     */
    public boolean equals(Permission other) {
	boolean result = false;
	if (other instanceof SchemaJServerPermission) {
	    SchemaJServerPermission otherP = (SchemaJServerPermission)other;
	    result = this.base.equals(otherP.base) &&
		     this.schema.equals(otherP.schema) &&
		     this.target.equals(otherP.target);
	}
	return result;
    }

    public String getActions() {
	return actions;
    }

    public int hashCode() {
	// Sums the hashes of the same three fields that equals compares.
	return base.hashCode() + schema.hashCode() + target.hashCode();
    }

    public boolean implies(Permission other) {
	boolean result = false;
	if (other instanceof SchemaJServerPermission) {
	    result = implies((SchemaJServerPermission)other);
	}
	return result;
    }

    
    public boolean implies(SchemaJServerPermission other) {
	if (!impliesByBase(other)) return false;
	if (!impliesBySchema(other)) return false;
	// A target of "*" skips the target check, and only the actions remain to be matched.
	if (allTarget) return impliesByActions(other);
	if (!impliesByTarget(other)) return false;
	if (!impliesByActions(other)) return false;
	return true;
    }

    protected boolean impliesByBase(SchemaJServerPermission that) {
	return base.equals(that.base);
    }

    protected boolean impliesBySchema(SchemaJServerPermission that) {
	if (schema.equals("*")) return true;
	else return schema.equals(that.schema);
    }
    
    protected boolean impliesByTarget(SchemaJServerPermission that) {

	// wildcard
	//   --> true if that.wildcard && this.target is prefix of that.target
	//       or that.target is of the form <target>[.<suffix>]*
	//   i.e., our entire name with * removed, must be prefix of that.target.
	//   (targetNoWild,0,end is prefix of that.target)

	if (wildcard) {
	    if (that.wildcard) {
		// When both are wildcards, the other target must begin with this whole target, including
		// its ".*".
		return that.target.startsWith(target);
	    } else {
		// A plain target must be strictly longer than the prefix; "res.*" implies "res.x" but not
		// "res.".
		return that.target.length() > targetNoWild.length()
		    && that.target.startsWith(targetNoWild);
	    }
	} else if (that.wildcard) {
	    // This one isn't a wildcard.
	    return false;
	} else { 
	    // neither one is a wildcard
	    // and this target isn't "*"
	    return target.equals(that.target);
	}
    }

    protected boolean impliesByActions(SchemaJServerPermission other) {
	// Null actions imply only null actions.
	if (actions == null) return other.actions == null;
	if ( allActions ) return true;
	// This is a substring test: actions "read,write" imply "write".
	return other.actions != null && actions.indexOf(other.actions) >= 0;
    }
    
    public PermissionCollection implicitPermissions(Schema schema)
    {
	PermissionCollection collection = newPermissionCollection();
	// For schema "S", the target "S:*" parses as allTarget for that schema.
	collection.add(new SchemaJServerPermission(base, schema.toString() + ":*", actions));
	return collection;
    }
    
    public PermissionCollection newPermissionCollection()
    {
	return new SchemaJServerPermissionCollection();
    }

    boolean isAllTarget() {
	return allTarget;
    }
}
