package oracle.aurora.util;

// Fixture of MaxSpecTest (overload choice, after the examples of JLS 15.12.2).
class Doubler {
    /**
     * two() and two(int) differ in arity, so this call can only choose the private two(int).
     */
    static int two() { return two(1); }
    private static int two(int i) { return 2 * i; }
}
