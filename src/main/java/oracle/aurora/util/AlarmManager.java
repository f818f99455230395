/*
 * Keeps alarms in a singly linked list sorted by time, earliest at the head, and delivers each one
 * when due on the thread that calls run. The schedule methods insert in order and cancel unlinks;
 * both hold the same lock that getNextAlarm waits on. Any change to the head calls notify so a
 * waiting run thread recomputes its wait.
 */
package oracle.aurora.util;

/**
 * AlarmManager: maintain a sorted list of alarms. Schedule the alarms
 * to be fired at the requested time The alarm events will be delivered
 * sequentially in a thread of their own.
 */
public class AlarmManager
    implements Runnable 
{
    /**
     * Head of the list, ordered by ascending time; null when empty.
     */
    private Alarm alarms;

    public synchronized void cancel(Alarm a)
    {
        Alarm curr = alarms;
        // Only removing the head changes the earliest time, so only this branch notifies.
        if (a == curr)  { 
		alarms = curr.next;
		this.notify();
        }
	else 
	    if (curr != null) {
		Alarm next;
		while ((next = curr.next) != null) {
		    if (a == next) break;
		    curr = next;
		}
		if (next != null) {
		    curr.next = next.next;
		}
	    }
    }

    public synchronized void cancelAll() { 
	alarms = null;
	this.notify();
    }

    public synchronized Alarm getNextActiveAlarm() { 
	if (alarms == null) return null;
	// Returns null both when empty and when the head is not yet due, e.g. 200 ms away.
	if (alarms.time - System.currentTimeMillis() > 0) return null;
	Alarm curr = alarms;
	alarms = curr.next;
	return curr;
    }

    private synchronized Alarm getNextAlarm() 
    {
        while (true) {  
            if (alarms == null) {
                try { 
		    wait(); 
		} catch (java.lang.InterruptedException _x) {}
            } else { 
                // After each timeout or notify the loop rechecks the head, since schedule or
                // cancel may have replaced it.
                long time = alarms.time - System.currentTimeMillis();
                if (time <= 0) break;
		try { 
		     wait(time);
		} catch (InterruptedException _x) {}

	    }
        }
	Alarm curr = alarms;
	alarms = curr.next;
	return curr;
    }

    public synchronized long getNextAlarmTime() 
    { 
	return (alarms == null) ? 0 : alarms.time;
    }

    public synchronized boolean isEmpty() { 
	return alarms == null;
    }

    public void run() {
	// getNextAlarm waits instead of returning null, so this loop runs for the thread's life; fire
	// runs outside the lock, so handlers can reschedule.
	for (Alarm alarm; (alarm = getNextAlarm()) != null; alarm.fire());
    }

    public void schedule(long delay, AlarmHandler handler) { 
	schedule(new Alarm(System.currentTimeMillis() + delay, handler));
    }

    public void schedule(long delay, AlarmHandler handler, Object param) { 
	schedule(new Alarm(System.currentTimeMillis() + delay, handler, param));
    }

    public synchronized void schedule(Alarm a) {
	Alarm curr = alarms;
	// An alarm earlier than the head becomes the head, and notify shortens the current wait.
	if ((curr == null) || (a.time < curr.time)) { 
	    a.next = curr;
	    alarms = a;
	    this.notify();
	} else { 
	    Alarm next;
	    // Stops before the first strictly later alarm, so alarms with equal times fire in the
	    // order scheduled.
	    while ((next = curr.next) != null && a.time >= next.time) { 
		curr = next;
	    }
	    curr.next = a;
	    a.next = next;
	}
    }                                 
};
