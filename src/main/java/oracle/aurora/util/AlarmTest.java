/*
 * Starts an AlarmManager on its own thread and schedules one alarm handled here; each firing
 * prints the time and reschedules that alarm five seconds ahead, repeating indefinitely.
 */
package oracle.aurora.util;

import java.util.Date;

/**
 * Test of the alarm manager
 */
public class AlarmTest implements AlarmHandler
{
    AlarmManager am;

    AlarmTest()
    {
        am = new AlarmManager();
        Thread t = new Thread(am);
        t.start();

        Alarm a = new Alarm(this);
        a.setTimeFromNow(5000);
        am.schedule(a);
    }
    
    public void handleAlarm(Alarm a)
    {
        long time = System.currentTimeMillis();
        System.out.println("Wake up! " + new Date(time).toString());
        a.setTimeFromNow(5000);
        am.schedule(a);
    }

    public static void main(String[] args)
    {
        new AlarmTest();
    }
}
