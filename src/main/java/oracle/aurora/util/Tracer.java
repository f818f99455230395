package oracle.aurora.util;

import java.util.Observable;

public class Tracer extends Observable {
    private String name = "";
    private boolean tracing = false;
/**
 * Constructor.
 * @param name name associated with this Tracer.
 */
public Tracer(String name) {
    this.name = name;
    // Registration also sets the initial tracing state from TracerManager.
    TracerManager.addTracer(this);
}
/**
 * get the name associated witht this Tracer
 */
public String getName() {
    return name;
}
/**
 * Return true if this Tracer is currently tracing.
 */
public boolean isTracing() {
    return tracing;
}
/**
 * Set the name associated with this Tracer.
 */
public void setName(String name) {
    // Remove under the old name first, because the manager keys Tracers by name and this one would
    // otherwise stay listed under the old name.
    TracerManager.removeTracer(this);
    this.name = name;
    TracerManager.addTracer(this);
}
/**
 * Set the current tracing state.
 */
public void setTracing(boolean usenew) {
    this.tracing = usenew;
    this.setChanged();
    this.notifyObservers(this);
}
/**
 * Return a String representation of this Tracer.
 */
public String toString() {
    return "[name=" + name + ",tracing=" + tracing + "]";
}
/**
 * Trace some string.
 * @param s message to trace.
 */
public void trace(String s) {
    trace(s, null);
}
/**
 * Trace some string and possible Exception.
 * @param s message to trace.
 * @param e exception to trace.
 */
public void trace(String s, Exception e) {
    if (tracing) {
        Object[] args = new Object[2];
        args[0] = s;
        args[1] = e;
        // Observers get a {message, exception} array here, but the Tracer itself from setTracing.
        this.setChanged();
        this.notifyObservers(args);
        ErrorFormatter.printMessage(ErrorFormatter.formatMessage(null, name, s));
        if (e != null) {
            e.printStackTrace();
        }
    }
}
}
