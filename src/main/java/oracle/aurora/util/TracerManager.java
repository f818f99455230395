package oracle.aurora.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TracerManager {
    private static java.util.Hashtable tracerTable = new java.util.Hashtable();
    private static boolean traceAll = false;
/**
 *
 * @param t Tracer object to add
 */
public static void addTracer(Tracer t) {
    Tracer tracer;
    java.util.Vector tracers = (Vector) tracerTable.get(t.getName());
    // trace everything ??
    if (traceAll) {
        t.setTracing(true);
    }
    // No, tracing not enabled for this name
    else if (tracers == null) {
        t.setTracing(false);
    }
    // Tracer vector must be empty if it exists
    else if (tracers.size() == 0) {
        t.setTracing(true);
        }
    // Set tracing to the same value as the existing Tracer objects
    else {
        // All Tracers under one name share one state, so the first stands for all.
        tracer = (Tracer)tracers.elementAt(0);
        t.setTracing(tracer.isTracing());
    }
    if (tracers == null) {
        tracers = new Vector(1);
        tracerTable.put(t.getName(), tracers);
    }
    // A Tracer is listed at most once per name.
    if (!tracers.contains(t)) {
        tracers.addElement(t);
    }
}
/**
 *
 * @param traceName String
 */
public static boolean isTracing(String traceName) {
    java.util.Vector tracers = (Vector) tracerTable.get(traceName);
    if (tracers == null || tracers.size() == 0) {
        return false;
    }
    else {
          return ((Tracer)tracers.elementAt(0)).isTracing();
    }
}
/**
 * Return an enumeration of all known Tracers.
 */
public static Enumeration listTracers() {
    // Keys include names given to setTracing that have no Tracer, and names whose Tracers were all
    // removed.
    return tracerTable.keys();
}
/**
 *
 * @param t Tracer object to remove
 */
public static void removeTracer(Tracer t) {
    Vector v = (Vector) tracerTable.get(t.getName());
    if (v == null) {
        // Unknown name: removal does nothing and this empty list is discarded.
        v = new Vector(1);
    }
    v.removeElement(t);
}
/**
 * Set the specified object's tracing state.
 * @param objects List of whitespace delimited objects to deal with.
 * @param traceState Change tracing state to this state.
 */
public static void setTracing(String objects, boolean traceState) {

    java.util.Enumeration o;
    java.util.Vector v;

    if (objects == null) {
        return;
    }

    // special case
    if (objects.equals("*")) {
        // traceAll also decides the starting state of Tracers registered later.
        traceAll = traceState;
        o = tracerTable.keys();
        while (o.hasMoreElements()) {
            v = (Vector) tracerTable.get(o.nextElement());
            for (int i = 0; i < v.size(); i++) {
                ((Tracer)v.elementAt(i)).setTracing(traceState);
            }
        }
    }
    else {
        String objList[] = TypeUtil.stringToArray(objects, " ");
        for (int i = 0 ; i < objList.length ; ++i) {
            v = (Vector) tracerTable.get(objList[i]);
            if (v == null && traceState) {
                // Remembers the name so that a Tracer registered later under it starts tracing.
                v = new Vector();
                tracerTable.put(objList[i], v);
            }
            else if (v != null) {
                for (int j = 0; j < v.size(); j++) {
                    Tracer t = (Tracer)v.elementAt(j);
                    t.setTracing(traceState);
                }
            }
        }
    }
}
}
