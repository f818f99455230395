package oracle.aurora.util;

// Fixture of MaxSpecTest (overload choice, after the examples of JLS 15.12.2).
interface ITest {
    /**
     * ITest converts to Object, so this overload is more specific and wins whenever both apply.
     */
    void test(ITest a, ITest b);
    void test(Object a, Object b);
}
