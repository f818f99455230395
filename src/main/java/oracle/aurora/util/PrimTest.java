package oracle.aurora.util;

// Fixture of MaxSpecTest (overload choice, after the examples of JLS 15.12.2).
class PrimTest {
    /**
     * For an int argument all three apply and test(int) is the maximally specific one.
     */
    public static void test(int i) { }
    public static void test(long l) { }
    public static void test(double d) { }
}
