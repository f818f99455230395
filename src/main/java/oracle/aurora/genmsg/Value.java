/*
 * Holds either a string literal or a name, built through the two factory methods, and can join two
 * literals.
 */
package oracle.aurora.genmsg;

class Value {
	private String literal;
	private String name;
	
	boolean isLiteral() { return (literal != null); }
	boolean isName() {return (name != null); }
	String getLiteral() {return literal; } 
	String getName() {return name; } 
	
	static Value mkStringLiteral(String s) {
		Value v = new Value();
		v.literal = s;
		return v;
	}
	
	static Value mkName(String n) {
		Value v = new Value();
		v.name = n;
		return v;
	}
	
	static Value plus(Value v0, Value v1) {
		// Yields a new literal only when both operands are literals; for example, "ab" plus "c"
		// gives the literal "abc", while a null or name operand gives null.
		if (v0 == null || v0.literal == null)
			return null;
		if (v1 == null || v1.literal == null)
			return null;
		return mkStringLiteral(v0.literal + v1.literal);
	}
			 
	public String toString() {
		if (literal != null)
			return "Literal:" + literal;
		if (name != null)
			return "Name:" + name;
		return "null";
	}
}
