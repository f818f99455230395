/*
 * Runs JRIExtensions.getMaximallySpecificMethod against several small classes and prints each
 * method found, covering a primitive argument, a missing match, an ambiguous overload and
 * interface-typed arguments.
 */
package oracle.aurora.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class MaxSpecTest {
    public static void main(String[] strs)
        throws NoSuchMethodException, NoUnambiguousMethodException,
                InvocationTargetException, IllegalAccessException {

        Class[] formals = { int.class };

        Method m = JRIExtensions.getMaximallySpecificMethod(
                Test.class, "two", formals);

        System.out.println("Found: " + m.toString());

        // Doubler has no matching "two", so a NoSuchMethodException is expected; if it is thrown,
        // m keeps its earlier value.
        try {
            m = JRIExtensions.getMaximallySpecificMethod(
                    Doubler.class, "two", formals);
        } catch (NoSuchMethodException e) {
            System.out.println("Caught expected exception:");
            e.printStackTrace();
        }

        // The first argument type is more specific than the second, a case the lookup is expected
        // to resolve.
        Class[] formals1 = { ColoredPoint.class, Point.class };

        m = JRIExtensions.getMaximallySpecificMethod(CPTest.class, "test", formals1);

        System.out.println("Found: " + m.toString());

        Class[] formals2 = { ColoredPoint.class, ColoredPoint.class };

        // Two ColoredPoint arguments are expected to match more than one candidate with none most
        // specific, so NoUnambiguousMethodException is the expected outcome.
        try {
            m = JRIExtensions.getMaximallySpecificMethod(CPTest.class,
                        "test", formals2);
        } catch (NoUnambiguousMethodException e) {
            System.out.println("Caught expected exception:");
            e.printStackTrace();
        }

        // A short argument checks that a method declared with a wider primitive parameter can
        // still be chosen.
        Class[] formals3 = { short.class };

        m = JRIExtensions.getMaximallySpecificMethod(PrimTest.class, "test", formals3);

        System.out.println("Found: " + m.toString());

        Class[] formals4 = { ITest.class, ITest.class };

        m = JRIExtensions.getMaximallySpecificMethod(ITest.class, "test", formals4);

        System.out.println("Found: " + m.toString());

    }
}
