package oracle.aurora.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Runtime questions the reflection API does not answer directly: the
 * size a field takes in an instance, and the overload a call with
 * given argument types would choose.
 */
public class JRIExtensions {

    /**
     * Size in bytes of a field of the given type in the current VM.
     */
    public static int getFieldSize(Class fieldType) {
        RuntimeExtensions re = RuntimeExtensions.getExtensions();
        // Arrays count as references too.
        if (!fieldType.isPrimitive()) return re.referenceSize;
        if (fieldType == byte.class) return re.byteSize;
        if (fieldType == boolean.class) return re.booleanSize;
        if (fieldType == char.class) return re.charSize;
        if (fieldType == short.class) return re.shortSize;
        if (fieldType == int.class) return re.intSize;
        if (fieldType == long.class) return re.longSize;
        if (fieldType == float.class) return re.floatSize;
        return re.doubleSize;
    }

    /**
     * True when non-public fields may be reflected on.
     */
    public static boolean canLoad() {
        SecurityManager s = System.getSecurityManager();
        if (s == null) return true;
        try {
            // Throws SecurityException when the permission is denied, which gives false.
            s.checkPermission(new RuntimePermission("accessDeclaredMembers"));
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * The public method of cls named name that a call with arguments of
     * the given types selects: among the applicable methods (argument
     * types convertible by identity or widening), the one more specific
     * than every other.
     */
    public static Method getMaximallySpecificMethod(Class cls, String name, Class[] argTypes)
        throws NoSuchMethodException, NoUnambiguousMethodException {
        Method[] all = cls.getMethods();
        OrderedCollection applicable = new OrderedCollection();
        for (int i = 0; i < all.length; i++) {
            // Applicability uses the argument types only, so the return type and modifiers play no
            // part.
            if (all[i].getName().equals(name) && convertible(argTypes, all[i].getParameterTypes()))
                applicable.append(all[i]);
        }
        if (applicable.getSize() == 0)
            throw new NoSuchMethodException(cls.getName() + "." + name + signature(argTypes));
        OrderedCollection maximal = new OrderedCollection();
        for (int i = 0; i < applicable.getSize(); i++) {
            Method m = (Method) applicable.elementAt(i);
            boolean max = true;
            // m stays maximal unless another applicable method is strictly more specific: its
            // parameters convert to m's but not back. For PrimTest and an int argument, test(int)
            // beats test(long) and test(double).
            for (int j = 0; j < applicable.getSize() && max; j++) {
                Method o = (Method) applicable.elementAt(j);
                Class[] mp = m.getParameterTypes();
                Class[] op = o.getParameterTypes();
                // Methods with identical parameters never exclude each other, so inherited
                // duplicates all stay maximal.
                if (o != m && convertible(op, mp) && !convertible(mp, op))
                    max = false;
            }
            if (max) maximal.append(m);
        }
        // Never empty: applicable is non-empty and "strictly more specific" cannot form a cycle.
        Method result = (Method) maximal.elementAt(0);
        for (int i = 1; i < maximal.getSize(); i++) {
            Method m = (Method) maximal.elementAt(i);
            // Two maximal methods with different parameters make the call ambiguous.
            if (!sameParameters(m, result))
                throw new NoUnambiguousMethodException(cls.getName() + "." + name + signature(argTypes)
                                                       + ": " + result + ", " + m);
            // the same signature inherited twice: a concrete method wins over an abstract one
            if (Modifier.isAbstract(result.getModifiers()) && !Modifier.isAbstract(m.getModifiers()))
                result = m;
        }
        return result;
    }

    private static boolean sameParameters(Method m1, Method m2) {
        Class[] p1 = m1.getParameterTypes();
        Class[] p2 = m2.getParameterTypes();
        return convertible(p1, p2) && convertible(p2, p1);
    }

    private static boolean convertible(Class[] from, Class[] to) {
        if (from.length != to.length) return false;
        for (int i = 0; i < from.length; i++) {
            if (!convertible(from[i], to[i])) return false;
        }
        return true;
    }

    /**
     * Primitive descriptor letters from byte to double; each type widens to every later one. short
     * (1) widens to long (3).
     */
    private static final String WIDENING = "BSIJFD";

    /**
     * Method invocation conversion without boxing: identity, widening
     * primitive or widening reference conversion.
     */
    private static boolean convertible(Class from, Class to) {
        if (from == to) return true;
        // No boxing: int never converts to Integer, nor Integer to int.
        if (from.isPrimitive() != to.isPrimitive()) return false;
        if (!from.isPrimitive()) return to.isAssignableFrom(from);
        // boolean converts only to itself, which the identity check already covered, and nothing
        // widens to char.
        if (from == boolean.class || to == boolean.class || to == char.class) return false;
        int t = WIDENING.indexOf(code(to));
        // char widens to int, long, float and double, the letters from 'I' onward.
        if (from == char.class) return t >= WIDENING.indexOf('I');
        int f = WIDENING.indexOf(code(from));
        // int (2) to float (4) gives true, and long (3) to int (2) gives false.
        return f >= 0 && t > f;
    }

    private static char code(Class c) {
        if (c == byte.class) return 'B';
        if (c == short.class) return 'S';
        if (c == int.class) return 'I';
        if (c == long.class) return 'J';
        if (c == float.class) return 'F';
        if (c == double.class) return 'D';
        return '?';
    }

    private static String signature(Class[] argTypes) {
        StringBuffer sb = new StringBuffer("(");
        for (int i = 0; i < argTypes.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(argTypes[i].getName());
        }
        return sb.append(")").toString();
    }
}
