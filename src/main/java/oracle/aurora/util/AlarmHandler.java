package oracle.aurora.util;

/**
 * Called by the AlarmManager when an alarm is due.
 */
public interface AlarmHandler {
    /**
     * Gets the alarm that fell due, so one handler can serve several alarms.
     */
    void handleAlarm(Alarm alarm);
}
