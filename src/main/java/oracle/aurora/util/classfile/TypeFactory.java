package oracle.aurora.util.classfile;

import oracle.aurora.notinserver.FileLnkdFinder;

/**
 * Supports the construction objects that handle Java Types.  This
 * implementation does not guarantee that two classes with the
 * same name return an equal reference.  Operate under the assumption
 * that when the construct operation is given a Lnkd, then it will
 * return a Type object that represents the defined Lnkd.  If the
 * constructed operation is called with a similarly named Lnkd, then
 * it may not return a Type that is Equal.
 * <p> 
 * There is only one specific kind of Type.  This is the
 * 'no type' which is used when an error occurs.  
 */
public class TypeFactory 
{
    Lnkd[] aInterfaces;
    Lnkd   java_lang_object;
    Lnkd.Finder finder;
    Type   _errorType;

    /**
     * Create a type factory that uses the null finder.
     */
    public TypeFactory() {
        // Lnkd.nullFinder() supplies the finder used when no class lookups are configured.
        finder = Lnkd.nullFinder();
    }

    /**
     * Construct a TypeFactory that uses the finder.  When making
     * methods or defined Object types, the TypeFactory will need
     * to find the definition or the class.
     *
     * @param finder  construct Types from descriptors
     */
    public TypeFactory(Lnkd.Finder finder) {
        this.finder = finder;
    }

    /**
     * Construct a Type using the definition.
     *
     * @param descriptor in a method or type format
     * @return Type  for java notation
     */
    public Type construct(String descriptor) {
        Type result;
        Descriptor desc = new Descriptor(descriptor);
        // A malformed descriptor never throws from here; it yields a TypeError wrapping a
        // ClassFormatError, so callers must check isError.
        if (desc.parseError()) {
            ClassFormatError err = new ClassFormatError("bad descriptor: " + descriptor);
            result = new Type.TypeError(err);
        }
        else if (desc.isMethod()) {
            // The return type is built before the parameters, so the finder is queried in that
            // order.
            Type returnType = construct(desc.getReturnType(), finder);
            Descriptor.Type[] dParams = desc.getArgs();
            Type[]            params  = new Type[dParams.length];
            for(int xParam = 0; xParam < params.length; xParam++) {
                params[xParam] = construct(dParams[xParam], finder);
            }
            result = new Type.Method(params, returnType);
        }
        else {
            // Field descriptors pass the factory's own finder, the same one used for method parts.
            result = construct(desc.getFieldType(), finder);
        }
        return result;
    }

    /**
     * Construct a Type using the Descriptor.Type and a Lnkd.Finder.
     * It is here instead of in Descriptor
     * subclass to assure that all Type objects flow through a single
     * operation.
     *
     * @param dType    parsed descriptor for type
     * @param finder   object to find linked
     * @return type for the descriptor
     */
    public Type construct(Descriptor.Type dType, Lnkd.Finder finder) {
        Type element;
        if (dType.isClass()) {
            // A class that cannot be found does not stop construction; it becomes an UnboundUser,
            // which reports isError true.
            Lnkd link = finder.find(dType.name());
            if (link != null) {
                element = new Type.User(link);
            }
            else {
                element = new Type.UnboundUser(dType.name());
            }
        }
        else {
            element = new Type.Primitive(dType.getElementCode());
        }
        Type result;
        if (dType.isArray()) {
            // Array types hold this factory so they can use its cached Object, Cloneable and
            // Serializable lookups.
            result = new Type.Array(dType.arrayCount, element, this);
        }
        else {
            result = element;
        }
        return result;
    }
    
    /**
     * Returns an type that represents an error.
     *
     * @param why
     * @return Type
     */
    public Type errorType(String why) {
        // Error types built here carry a VerifyError, while parse failures in construct carry a
        // ClassFormatError.
        return new Type.TypeError(new VerifyError(why));
    }

    public Type unboundType(String name) {
        return new Type.UnboundUser(name);
    }

    /**
     * The arrays need to know how to find their super class.
     * If the superclass has not been identified, then it should
     * be defined.  Use a delayed loading technique that searches
     * for it and caches it. If it cannot resolve it, then it returns
     * null. This is a synchronized operation for producing the value.
     * <p>
     * Although the superclass is already null, saving one operation
     * is worthless if it is not thread protected.
     *
     * @return Lnkd
     */
    public synchronized Lnkd arraySuper() {
        // A failed lookup leaves the field null, so the finder is queried again on each call until
        // it succeeds.
        if (java_lang_object == null) {
            java_lang_object  = finder.find("java/lang/Object");
        }
        return java_lang_object;
    }

    public synchronized Lnkd[] arrayInterfaces() {
        // Unlike arraySuper, the array is cached even when its elements are null, so a failed
        // lookup is never retried.
        if (aInterfaces == null) {
            aInterfaces = new Lnkd[] {
                finder.find("java/lang/Cloneable"),
                finder.find("java/io/Serializable"),
            }; 
        }
        return aInterfaces;
    }

    public static void test_main(String[] argv) {
        // argv[0] is a class path and argv[1] a descriptor. With fewer than two arguments this
        // throws ArrayIndexOutOfBoundsException.
        Lnkd.Finder finder = new FileLnkdFinder(new sun.tools.java.ClassPath(argv[0]));
        TypeFactory factory = new TypeFactory(finder);
        Type type = factory.construct(argv[1]);
        
        System.out.println(type.declaration("<name>"));
        System.out.println("getKind     " + type.getKind());
        System.out.println("isSimple    " + type.isSimple());
        System.out.println("isPrimitive " + type.isPrimitive());
        System.out.println("isArray     " + type.isArray());
        System.out.println("isObject    " + type.isObject());
        System.out.println("isMethod    " + type.isMethod());

        Lnkd[] interfaces = type.interfaces();
        int interfaceLen
            = interfaces == null ? 0 : interfaces.length;
        System.out.println("interfaces  " + interfaceLen);
        for (int xInterface = 0; xInterface < interfaceLen; xInterface++) {
            System.out.println("            " + interfaces[xInterface]);
        }

        System.out.println("superClass  " + type.superClass());
        System.out.println("elem        " + type.elem());
        System.out.println("dim         " + type.dim());
        System.out.println("returnType  " + type.returnType());

        Type[] params = type.params();
        int paramLen = (params == null ? 0 : params.length);
        System.out.println("params      " + paramLen);

        for(int xParam = 0; xParam < paramLen; xParam++) {
            System.out.println("            " + params[xParam]);
        }

        // A second construction of the same descriptor checks that equality and hashing do not
        // depend on object identity.
        Type copy = factory.construct(argv[1]);
        Type iType = factory.construct("I");
        System.out.println("hashCode      " + (type.hashCode() == copy.hashCode()));
        System.out.println("equals        " + type.equals(copy));
        System.out.println("! equals int  " + !type.equals(iType));
    }
}
