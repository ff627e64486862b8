package app.platform;

/**
 * Build-time switches. With USE_SCHEDULER the clock ticks run on the ClockThreadFactory thread
 * through ScheduledTickTask; without it they are posted to the BLE handler.
 */
public final class BuildFlags {
    public static final boolean USE_SCHEDULER = true;
}
