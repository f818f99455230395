/*
 * Identifies a class by its owning schema and class name, with a textual "schema:class" form that
 * parse accepts and unparse produces. Every constructor records the policy table and its
 * IdManager, then fills the two fields from a Class, a parsed string, a schema name, an Id or a
 * schema number. Equality and hashing combine both fields, so the same class name under two
 * schemas gives two distinct descriptors.
 */
package oracle.aurora.rdbms.security;

import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdManager;
import oracle.aurora.vm.IdNotFoundException;

class TypeDescriptor
{
  private Id schema;
  private String className;
  private PolicyTable table;
  private IdManager manager;

  TypeDescriptor(PolicyTable table, Class clazz) throws IdNotFoundException
  {
    this.table = table;
    this.manager = table.getManager();
    className = clazz.getName();
    // The schema is the Id that owns the loaded class, not a name supplied by the caller.
    schema = manager.owner(clazz);
  }

  TypeDescriptor(PolicyTable table, String className) 
  throws IdNotFoundException, ClassNotFoundException
  {
    this.table = table;
    this.manager = table.getManager();
    this.parse(className);
  }

  TypeDescriptor(PolicyTable table, String schemaName, String className) 
  throws IdNotFoundException
  {
    this.table = table;
    this.manager = table.getManager();
    this.init(schemaName, className);
  }

  void init(String schemaName, String className) throws IdNotFoundException
  {
    schema = manager.getId(schemaName);
    this.className = className;
  }

  TypeDescriptor(PolicyTable table, Id schema, String className)
  {
    this.table = table;
    this.manager = table.getManager();
    this.init(schema, className);
  }

  TypeDescriptor(PolicyTable table, long number, String className) throws IdNotFoundException
  {
    this.table = table;
    this.manager = table.getManager();
    this.init(manager.getId(number), className);
  }

  void init(Id schema, String className)
  {
    this.schema = schema;
    this.className = className;
  }


  String getName()
  {
    return className;
  }

  long getSchemaNumber()
  {
    return schema.getNumber();
  }

  Id getSchema()
  {
    return schema;
  }

  Class classForName() throws ClassNotFoundException
  {
    // Resolution goes through the schema's Id, so the name is looked up within that schema.
    return getSchema().lookupClass(className);
  }

  void parse(String t) 
  throws IdNotFoundException, ClassNotFoundException, IllegalArgumentException
  {
    if (t == null)
      throw new IllegalArgumentException("Null type supplied");

    String cName;
    long sNumber;
    int xColon = t.indexOf(":");

    // There are three forms, but all reduce to (sNumber, cName)
    if (xColon > 0 && Character.isDigit(t.charAt(0)))
    {
      // (x:y) indicates schema number, class name
      cName = t.substring(xColon+1);
      // For "42:com.x.Foo" this gives sNumber 42 and cName "com.x.Foo"; a prefix that starts with
      // a digit but is not all digits, such as "4x:Foo", makes parseInt throw
      // NumberFormatException.
      sNumber = Integer.parseInt(t.substring(0,xColon));
    }
    else if (xColon >= 0)
    {
      // (x:y) indicates schema name, class name
      cName = t.substring(xColon+1);
      String ownerName = t.substring(0,xColon);
      // A name such as "SCOTT:Foo" is resolved to its Id and then to a number, so both string
      // forms end up as a number.
      Id owner = manager.getId(ownerName);
      sNumber = owner.getNumber();
    }
    else
    {
      // (x) indicates a class name; the schema is the owner of that class
      Class typeClass = Class.forName(t);
      Id owner = manager.owner(typeClass);
      cName = t;
      sNumber = owner.getNumber();
    }
    
    className = cName;
    // All three forms are converted back to an Id here, so an unknown number throws
    // IdNotFoundException.
    schema = manager.getId(sNumber);
  }

  public String toString()
  {
    return schema + ":" + className;
  }

  String unparse()
  {
    // Unlike toString, this uses the schema number, giving the "number:class" form that parse's
    // first branch reads back.
    return schema.getNumber() + ":" + className;
  }

  public int hashCode()
  {
    return schema.hashCode() + className.hashCode();
  }

  public boolean equals(Object rhs)
  {
    boolean result = false;

    if (rhs instanceof TypeDescriptor)
    {
      TypeDescriptor rhsT = (TypeDescriptor) rhs;

      result = schema.equals(rhsT.schema) && className.equals(rhsT.className);
    }
    return result;
  }
}
