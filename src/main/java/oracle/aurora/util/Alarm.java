package oracle.aurora.util;

/**
 * An entry of the AlarmManager's list: the time (in milliseconds) it is
 * due, the handler to call, and a parameter for the handler.
 */
public class Alarm {
    long time;
    Alarm next;
    protected AlarmHandler handler;
    protected Object param;

    public Alarm(AlarmHandler handler) {
        this(0, handler, null);
    }

    public Alarm(long time, AlarmHandler handler) {
        this(time, handler, null);
    }

    public Alarm(long time, AlarmHandler handler, Object param) {
        this.time = time;
        this.handler = handler;
        this.param = param;
    }

    public void setTimeFromNow(long delay) {
        // time is absolute, in the milliseconds of System.currentTimeMillis.
        time = System.currentTimeMillis() + delay;
    }

    public void fire() {
        // The handler runs on the calling thread and gets the alarm itself, with its param.
        handler.handleAlarm(this);
    }
}
