/*
 * A permission named "<type>#<name>" or "*", with optional comma-separated actions, that guards
 * updates to the policy table. implies needs an exact match of the type strings, then a name match
 * and an action match. Names are compared with SocketPermission or URLPermission rules for those
 * two types, and by Component prefix matching for all other types. "*" implies every
 * PolicyTablePermission.
 */
package oracle.aurora.rdbms.security;

import java.net.SocketPermission;
import java.net.URLPermission;
import java.security.Permission;
import java.util.Arrays;


public class PolicyTablePermission extends Permission {
    final static Class theClass = PolicyTablePermission.class;
    String type;
    Component pName;
    boolean all;
    private String actions = null;

    /**
     * The name is split at its first '#'; a '#' inside the name part stays in that part.
     */
    public PolicyTablePermission(String name) {
	super(name);
	int xHash = name.indexOf("#");
	if (name.equals("*")) {
	    all = true;
	    type = "*";
	    pName = new Component("*");
	} else if (xHash >= 0) {
	    type = name.substring(0, xHash);
	    pName = new Component(name.substring(xHash + 1));
	}
    }

    public PolicyTablePermission(String name, String actions) {

	this(name);

	this.actions = actions;
    }

    public String toString() {
	return "PolicyTablePermission(" + type + "#" + pName +
	    (actions == null ? "" : " , " + actions) + ")";
    }

    /**
     * Any other Permission class gives false.
     */
    public boolean implies(Permission implicand) {
	boolean ok = false;
	if (implicand instanceof PolicyTablePermission)
	    ok = implies((PolicyTablePermission) implicand);
	return ok;
    }

    public String getActions() {
	System.out.println("-- PolicyTablePermission.getActions" + actions);

	return actions;
    }

    public int hashCode() {
	return type.hashCode() + pName.hashCode() +
	    (actions == null ? 0 : actions.hashCode());
    }

    public boolean equals(Object rhs) {
	boolean ok = false;
	if (rhs instanceof PolicyTablePermission) {
	    PolicyTablePermission rhsP = (PolicyTablePermission) rhs;
	    ok =
all == rhsP.all && type.equals(rhsP.type) && pName.equals(rhsP.pName) &&
(actions == null ? rhsP.actions == null :
 actions.equals(rhsP.actions));
	}
	return ok;
    }

    boolean implies(PolicyTablePermission implicand) {

	boolean result = false;
	// A permission named "*" implies every PolicyTablePermission, whatever the actions.
	if (all) {
	    result = true;
	} else if (type.equals(implicand.type)) {
	    boolean nameImplies = false;

	    if (type.equals("0:java.net.SocketPermission")) {
		// the action is irrelevant here, only host and port are compared
		String dummy_action = "connect";

		// The fixed action lets only host and port take part in the comparison.
		nameImplies = new SocketPermission(pName.toString(),
						   dummy_action).implies(new SocketPermission(implicand.pName.toString(),
															  dummy_action));
	    } else if (type.equals("0:java.net.URLPermission")) {

		nameImplies = new URLPermission(pName.toString()).
		    implies(new URLPermission(implicand.pName.toString()));
	    } else
		nameImplies = pName.implies(implicand.pName);

	    result = nameImplies && actionsImplies(implicand);
	}
	return result;
    }

    /**
     * A null or "*" action on this permission allows any submitted actions. A null submitted
     * action becomes "", which splits to [""] and so must appear among the allowed entries.
     */
    private final boolean actionsImplies(PolicyTablePermission implicand) {
	String allowed = actions;
	String submitted = implicand.actions;

	if (allowed == null)
	    return true;

	if (allowed.equals("*"))
	    return true;

	if (submitted == null)
	    submitted = "";

	// URL actions are compared on a fixed dummy URL
	if (type.equals("0:java.net.URLPermission")) {
	    // Both sides use the same URL, so only the action strings are compared.
	    String url = "http://a.b.com";
	    return new URLPermission(url, allowed).implies(
		new URLPermission(url, submitted));
	}

	// Entries are compared as whole strings without trimming. For example, allowed "read,write"
	// implies "write" but not "read,exec", and "read, write" holds " write" with its leading
	// space.
	return array1_implies_array2(allowed.split(","), submitted.split(","));
    }

    // true if every element of a2 occurs in a1
    private final boolean array1_implies_array2( String[] a1, String[] a2) {
        return Arrays.stream(a2).allMatch((x) -> Arrays.stream(a1).anyMatch((y) -> y == x || y.equals(x)));
    }

    /**
     * A trailing '*' makes the name a prefix pattern: "a.*" is stored as constant "a." with star
     * set.
     */
    static class Component {
	String constant;
	boolean star;

	Component(String string) {
	    if (string.length() > 0 && string.endsWith("*")) {
		constant = string.substring(0, string.length() - 1);
		star = true;
	    } else {
		constant = string;
		star = false;
	    }
	}

	/**
	 * A starred component implies any component whose constant starts with its own, starred or
	 * not, so "a.*" implies "a.b" and "a.*", and "*" implies everything. An unstarred component
	 * implies only an identical unstarred one, so "a.b" does not imply "a.b*".
	 */
	boolean implies(Component implicand) {
	    boolean prefix = implicand.constant.startsWith(constant);
	    boolean eq = implicand.constant.equals(constant);
	    return (prefix && star) || (eq && star == implicand.star);
	}

	public String toString() {
	    return constant + (star ? "*" : "");
	}

	public int hashCode() {
	    return constant.hashCode() + (star ? 1 : 0);
	}

	public boolean equals(Object rhs) {
	    boolean result = false;
	    if (rhs instanceof Component) {
		Component rhsP = (Component) rhs;
		result =
constant.equals(rhsP.constant) && star == rhsP.star;
	    }
	    return result;
	}
    }
}
