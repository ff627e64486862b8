package app.platform;

/**
 * Build-time switches. With USE_SCHEDULER the clock tick delay is timed on the ClockThreadFactory
 * thread and ScheduledTickTask then posts the tick to the BLE handler; without it the tick is
 * posted to the BLE handler with a delay.
 */
public final class BuildFlags {
    public static final boolean USE_SCHEDULER = true;
}
