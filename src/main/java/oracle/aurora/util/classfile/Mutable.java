/*
 * Removes aurora_ attributes from a class file held in Raw form and returns the rewritten bytes.
 * stripAurora() finds the first UTF-8 constant whose text begins with aurora_, cuts the constant
 * pool at that index, then drops attributes on the class, each field and each method whose name
 * starts with aurora_ or whose name index lies past the new pool end. The pool must be cut before
 * attributes are filtered, since the filter compares name indexes with the updated pool count.
 */
package oracle.aurora.util.classfile;

/**

  A class for gutting aurora_ attributes from
  classfiles.

*/

public class Mutable extends Dig {

  static final String aPrefix = "aurora_";

  public Mutable(Raw.Class c) {
    super(c);
  }

  Dig.ConstantPool getConstants() {
    return this.getClazz().getConstants();
  }


  public byte[] stripAurora() {
    int n = getRaw().poolCount;
    Raw.Constant[] c = getRaw().constantPool;
    int first;
    // If no such constant exists, first ends equal to n and the pool is left whole.
    for (first=0; first<n; first++) {
      Raw.Constant cc = c[first];
      if (cc != null && cc.tag == CONSTANT_Utf8 && ((String)cc.info).startsWith("aurora_"))
        break;
    }
    return stripAurora(first);
  }

  public byte[] stripAurora(int first_aurora_constant) {
    stripAuroraConstantPool(first_aurora_constant);
    stripAuroraFields();
    stripAuroraMethods();
    stripAuroraAttributes();
    return getRaw().classfile();
  }

  void stripAuroraConstantPool(int first) {
    // The pool keeps entries 0 to first-1 only, and poolCount is reset to that length.
    if (first < getRaw().poolCount) {

      // reallocate constant pool w/o aurora strings

      Raw.Constant[] newpool = new Raw.Constant[first];
      System.arraycopy(getRaw().constantPool, 0, newpool, 0, first);
      getRaw().constantPool =  newpool;
      getRaw().poolCount = first;
    }
  }

  void stripAuroraFields() {
    getRaw().fields = stripAurora(getRaw().fields);
    getRaw().fieldCount = getRaw().fields.length;
  }

  void stripAuroraMethods() {
    getRaw().methods = stripAurora(getRaw().methods);
    getRaw().methodCount = getRaw().methods.length;
  }

  void stripAuroraAttributes() {
    getRaw().attributes = stripAurora(getRaw().attributes);
    getRaw().attributeCount = getRaw().attributes.length;
  }

  /**
   * Members themselves are all kept; only their attribute arrays are filtered and their counts
   * updated.
   */
  Raw.Member[] stripAurora(Raw.Member[] members) {
    int len = 0;
    for(int x = 0; x < members.length; x++) {
      members[x].attributes = stripAurora(members[x].attributes);
      members[x].attributeCount = members[x].attributes.length;
    }
    return members;
  }

  public static boolean isAuroraAttributeName(String att) {
    return att != null && att.startsWith(aPrefix);
  }

  Raw.Attribute[] stripAurora(Raw.Attribute[] attributes) {
    int len = 0;
    int cpool_limit = getRaw().poolCount;
    int n = attributes.length;
    for(int x = 0; x < n; x++) {
      Raw.Attribute att = attributes[x];
      // Kept attributes shift left in place over removed ones: for [A, aurora_x, B], len becomes 1
      // at x=1, B moves to slot 1, and the copy below keeps the first 2.
      if (att.nameIndex >= cpool_limit || isAuroraAttributeName(getName(att))) {
        // aurora_ attribute or name outside the kept pool - jettison it
        len++;
      } else if (len > 0) {
        attributes[x-len] = att;
      }
    }
    if (len > 0) {
      // resize the array
      n -= len;
      Raw.Attribute[] new_attributes = new Raw.Attribute[n];
      System.arraycopy(attributes, 0, new_attributes, 0, n);
      attributes = new_attributes;
    }
    return attributes;
  }


}
