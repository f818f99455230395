package oracle.aurora.util;

// Fixture of MaxSpecTest (overload choice, after the examples of JLS 15.12.2).
class CPTest {
    /**
     * For two ColoredPoint arguments both methods apply and neither is more specific, so such a
     * call is ambiguous.
     */
    public static void test(ColoredPoint p, Point q) { }
    public static void test(Point p, ColoredPoint q) { }
}
