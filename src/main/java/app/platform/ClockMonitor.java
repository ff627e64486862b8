/*
 * Synchronized bookkeeping for an output clock. Ticks are recorded by outside code that locks this
 * instance while it sets pendingTick and recentTicks. acceptWrite admits a write only for a tick
 * still in recentTicks and under 1.5 s old. diagnostics snapshots the counters as a map.
 */
package app.platform;

import java.util.Map;
import java.util.NoSuchElementException;

public final class ClockMonitor {
    public boolean enabled;
    public boolean armed;
    public boolean suspended;
    public long tickCount;
    public long writeCount;
    public long maxTickGapMs;
    public long maxWriteGapMs;
    /** Earliest time the next tick may be issued, advanced on a 100 ms grid. */
    public long nextAllowedMs;
    public long lastTickIssuedMs = -1;
    public Long pendingTick;
    public Long lastWriteMs;
    /** Ticks issued within the last 1.5 s, consumed as writes are accepted. */
    public final kotlin.collections.ArrayDeque recentTicks = new kotlin.collections.ArrayDeque();

    public synchronized boolean acceptWrite(long tick, long now) {
        // Rejects the write when the clock is not armed, is suspended or timed out, the tick is in
        // the future or 1.5 s old or more, or the tick is unknown. Example: tick 1000 passes at
        // now 2499 but fails at now 2500.
        if (!armed || suspended || isOutputTimedOut(now) || now - tick < 0 || now - tick >= 1500 ||
            !recentTicks.contains(tick)) return false;
        // Drops every older tick; contains above ensures the loop reaches the matching tick.
        while (true) {
            if (recentTicks.isEmpty()) {
                throw new NoSuchElementException("ArrayDeque is empty.");
            }
            if (((Number) recentTicks.first()).longValue() == tick) break;
            recentTicks.removeFirst();
        }
        // Removes the matched tick too, so the same tick cannot be accepted twice.
        recentTicks.removeFirst();
        if (lastWriteMs != null) maxWriteGapMs = Math.max(maxWriteGapMs, now - lastWriteMs);
        lastWriteMs = now;
        writeCount++;
        return true;
    }

    public synchronized boolean isPendingTick(long tick) {
        return enabled && pendingTick != null && pendingTick == tick;
    }

    public synchronized boolean isOutputTimedOut(long now) {
        // Never reports a timeout before the first accepted write, since lastWriteMs starts null.
        return lastWriteMs != null && now - lastWriteMs >= 1500;
    }

    public synchronized Map diagnostics(long now) {
        return kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {new kotlin.Pair("enabled", enabled), new kotlin.Pair("ble", armed && !suspended),
            new kotlin.Pair("ticks", tickCount), new kotlin.Pair("writes", writeCount),
            new kotlin.Pair("maxTickGapMs", maxTickGapMs), new kotlin.Pair("maxWriteGapMs", maxWriteGapMs),
            new kotlin.Pair("awaitingDartMs", pendingTick != null ? now - pendingTick : 0L),
            new kotlin.Pair("lastWriteAgeMs", lastWriteMs != null ? now - lastWriteMs : 0L)});
    }
}
