package app.platform;

import java.util.Map;
import java.util.NoSuchElementException;

/**
 * All methods lock this instance. EngineTask and TickStarter lock the same monitor, so issuing
 * ticks and accepting writes never interleave.
 */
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
    public long lastAcceptedMs = -1;
    public Long pendingTick;
    public Long lastTickMs;
    /** Ticks issued within the last 1.5 s, consumed as writes are accepted. */
    public final B0.b_2 recentTicks = new B0.b_2();

    /**
     * Accepts a write only for a tick that is not in the future, is under 1.5 s old and is still
     * queued. The tick and every older entry are removed, so each tick is accepted at most once.
     */
    public synchronized boolean acceptWrite(long tick, long now) {
        if (!armed || suspended || isOutputTimedOut(now) || now - tick < 0 || now - tick >= 1500 ||
            !recentTicks.contains(tick)) return false;
        // The contains check above ensures the matching entry is reached before the deque empties.
        while (true) {
            if (recentTicks.isEmpty()) {
                throw new NoSuchElementException("ArrayDeque is empty.");
            }
            if (((Number) recentTicks.f[recentTicks.e]).longValue() == tick) break;
            recentTicks.removeFirst();
        }
        recentTicks.removeFirst();
        // The first accepted write has no earlier write, so no gap is recorded.
        if (lastTickMs != null) maxWriteGapMs = Math.max(maxWriteGapMs, now - lastTickMs);
        lastTickMs = now;
        writeCount++;
        return true;
    }

    public synchronized boolean isPendingTick(long tick) {
        return enabled && pendingTick != null && pendingTick == tick;
    }

    /**
     * Never times out before the first accepted write.
     */
    public synchronized boolean isOutputTimedOut(long now) {
        return lastTickMs != null && now - lastTickMs >= 1500;
    }

    /**
     * The age fields report 0 when nothing is pending or nothing has been written.
     */
    public synchronized Map diagnostics(long now) {
        return B0.o_2.S(new A0.c_2[] {new A0.c_2("enabled", enabled), new A0.c_2("ble", armed && !suspended),
            new A0.c_2("ticks", tickCount), new A0.c_2("writes", writeCount),
            new A0.c_2("maxTickGapMs", maxTickGapMs), new A0.c_2("maxWriteGapMs", maxWriteGapMs),
            new A0.c_2("awaitingDartMs", pendingTick != null ? now - pendingTick : 0L),
            new A0.c_2("lastWriteAgeMs", lastTickMs != null ? now - lastTickMs : 0L)});
    }
}
