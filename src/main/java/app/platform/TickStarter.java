/*
 * Delivers a pending clock tick to Dart over outputClockChannel. It proceeds only if the tick is
 * still the pending tick, no earlier start is outstanding and the tick is under 1.5 s old.
 * Otherwise it clears the pending tick so the clock can issue another. On success it records
 * pendingStartTime and leaves the reply to SessionCallback.
 */
package app.platform;

import android.os.SystemClock;

public final class TickStarter implements Runnable {
    public final PulseController controller;
    public final long tick;

    public TickStarter(PulseController c, long tick) {
        this.controller = c;
        this.tick = tick;
    }

    @Override public final void run() {
        PulseController c = controller;
        long wakeTick = tick;
        ClockMonitor clock = c.clockState;
        if (!clock.isPendingTick(wakeTick)) {
            return;
        }
        if (c.pendingStartTime != null || SystemClock.elapsedRealtime() - wakeTick >= 1500) {
            // Re-checks under the monitor lock, since the pending tick may have changed after the
            // unlocked check.
            synchronized (clock) {
                if (clock.isPendingTick(wakeTick)) {
                    clock.pendingTick = null;
                }
            }
            return;
        }
        c.pendingStartTime = wakeTick;
        SessionCallback callback = new SessionCallback(c, wakeTick);
        try {
            c.outputClockChannel.invokeMethod("tick", kotlin.collections.MapsKt.mapOf(new kotlin.Pair("tick", wakeTick)), callback);
        } catch (RuntimeException exception) {
            // A synchronous failure goes to the same callback as a CLOCK error.
            callback.error("CLOCK", exception.getMessage(), null);
        }
    }
}
