package oracle.aurora.util;

// Fixture of MaxSpecTest (overload choice, after the examples of JLS 15.12.2).
class ColoredPoint extends Point {
    /**
     * Being a Point, ColoredPoint is the more specific parameter type in overload choice.
     */
    int color;
}
