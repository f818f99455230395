package oracle.aurora.util;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import sun.reflect.misc.FieldUtil;

/**
 * Provides a basic structural description of a java data type
 * as described by the Java(TM) Virtual Machine Specification.
 */
public
class ClassDescription {

    /**
     * The class who's description was requested.
     */
    public Class cls;

    /**
     * The size in byte of an instance of 'cls'.
     * Takes into account the virtual machine overhead
     * and the size of the value types (not just the size
     * of references).
     */
    public int instSize;

    /**
     * For a normal class type this will be an array of the non-primitive
     * fields of 'cls'.  The primitive fields are not included.
     */
    public Field[] nonPrimFields;

    /* ------------------------------------------------------------ */

    protected ClassDescription () {}

    /**
     * Caches descriptions by Class, but describe only reads it; nothing shown ever stores into it,
     * so every call builds a new description.
     */
    protected static Hashtable classMap = new Hashtable(20);

    /* ------------------------------------------------------------ */

    /**
     * Creates a ClassDescription for a Class.
     *
     * @param cls a non null Class reference
     */

    public static ClassDescription describe (Class cls) 
    {
	ClassDescription result = (ClassDescription) classMap.get(cls);

	if (result != null) return result;

	// Only class types have instance layouts; primitive and array classes are rejected before any
	// work is done.
	if (cls.isPrimitive() || cls.isArray())
	    throw new RuntimeException ("Class: " + cls.getName() + " is not a class type");

	result = new ClassDescription();

	result.cls = cls;

	OrderedCollection foc = new OrderedCollection();

	// Starts from the per-object overhead, then adds each instance field's size while walking up
	// the class chain.
	result.instSize = RuntimeExtensions.getExtensions().classTypeOverhead;

	while (cls != null) {

	    Field[] fields = getDeclaredFields(cls);
			
	    // Walks fields backwards and pushes each one, so within one class the collected order
	    // depends on how push orders elements.
	    for (int i = fields.length - 1; i >= 0; --i) {

		if (Modifier.isStatic(fields[i].getModifiers())) continue;

		Class fCls = fields[i].getType();

		result.instSize += JRIExtensions.getFieldSize(fCls);

		/* If we can load then we can pick up all kinds of fields otherwise we 
		 * can only pick up public fields */

		if (!fCls.isPrimitive() && 
		    (JRIExtensions.canLoad() || Modifier.isPublic(fields[i].getModifiers())))
		    foc.push(fields[i]);
	    }

	    // Superclass fields are counted too, ending when getSuperclass returns null past Object.
	    cls = cls.getSuperclass();
	}

	result.nonPrimFields = (Field[]) foc.getObjects(Field.class);

	return result;
    }

    /**
     * Creates a ClassDescription for an Object. (See describe(Class)).
     */

    public static ClassDescription describe (Object obj)
    {
	return describe(obj.getClass());
    }

    /**
     * If cls is a normal class this will return all static fields
     * except the static fields that are primitive types.
     *
     * @param cls a Class to build the array of static non primitive fields
     * 
     * @return this method returns a non null Field array
     */

    public static Field[] getStaticNonPrimFields (Class cls)
    {
        // Only fields declared by cls itself are scanned; inherited statics are not included.
        Field[] flds = getDeclaredFields(cls);

        OrderedCollection foc = new OrderedCollection(flds.length);
	
        for (int i = 0; i < flds.length; i++) {
		
            Field field = flds[i];

            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) 
                foc.append(field);
        }

        Field[] fields = (Field[]) foc.getObjects(Field.class);

        return fields;
    }

    /**
     * Checks declared-member access against the installed security manager, if any, before reading
     * private fields.
     */
    private static Field[] getDeclaredFields (Class cls)
    {
	SecurityManager s = System.getSecurityManager();
	if (s != null) {
	    s.checkPermission(new RuntimePermission("accessDeclaredMembers"));
	}
	return cls.getDeclaredFields();
    }

    /**
     * Test main function which will get a ClassDescription for a Hashtable
     * and print out the non-primitive fields of a Hashtable instance.
     */

    public static void main (String[] args) {

	Hashtable ht = new Hashtable();

	ClassDescription cd = describe(ht);

	System.out.println("Class: " + cd.cls.getName() + ", instSize: " + cd.instSize + ", fields:");

	for (int i = 0; i < cd.nonPrimFields.length; ++i) {
	    Field f = cd.nonPrimFields[i];
	    System.out.println("  " + f.getType().getName() + " " + cd.nonPrimFields[i].getName());
	}
    }

}
