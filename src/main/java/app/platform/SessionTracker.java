/*
 * Tracks one timed session and reports its start and end as maps sent to the ChannelHandler sink.
 * updateSession opens a session when interrupted and active are both true and none is open, and
 * closes an open one in every other case.
 */
package app.platform;

import java.util.LinkedHashMap;

public final class SessionTracker {
    public final ChannelHandler sink;
    public boolean interrupted;
    public boolean active;
    public Long sessionStartMs;
    public long startedAtMs;
    public long sampleCount;
    public long lastReadMs;
    public long maxReadGapMs;

    public SessionTracker(ChannelHandler handler) {
        this.sink = handler;
    }

    public final void updateSession(String reason) {
        ChannelHandler handler = this.sink;
        Long start = this.sessionStartMs;
        if (this.interrupted && this.active) {
            if (start == null) {
                // Start and last read share one elapsed-realtime value, so the first read gap is
                // measured from the session start.
                this.sessionStartMs = lastReadMs = ((Number) ElapsedRealtimeClock.INSTANCE.invoke()).longValue();
                this.startedAtMs = ((Number) WallClock.INSTANCE.invoke()).longValue();
                this.sampleCount = 0L;
                this.maxReadGapMs = 0L;
                handler.invoke(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("startedAtMs", this.startedAtMs), new kotlin.Pair("outcome", "in_progress")}));
                return;
            }
            // A repeated call while a session is already open changes nothing.
            return;
        }
        if (start != null) {
            long clearSession = ((Number) ElapsedRealtimeClock.INSTANCE.invoke()).longValue();
            this.sessionStartMs = null;
            kotlin.Pair[] keyValues = new kotlin.Pair[6];
            keyValues[0] = new kotlin.Pair("startedAtMs", this.startedAtMs);
            keyValues[1] = new kotlin.Pair("endedAtMs", WallClock.INSTANCE.invoke());
            keyValues[2] = new kotlin.Pair("durationMs", Long.valueOf(clearSession - start.longValue()));
            keyValues[3] = new kotlin.Pair("sampleCount", Long.valueOf(this.sampleCount));
            // The gap still open at the end also counts: with a recorded maximum of 300 ms and a
            // last read 1000 ms before the end, 1000 is reported.
            keyValues[4] = new kotlin.Pair("maxReadGapMs", Math.max(this.maxReadGapMs, clearSession - this.lastReadMs));
            keyValues[5] = new kotlin.Pair("outcome", this.interrupted ? "interrupted" : "complete");
            LinkedHashMap converted = new LinkedHashMap<>(kotlin.collections.MapsKt.mapCapacity(6));
            kotlin.collections.MapsKt.putAll(converted, keyValues);
            // The reason is added only for an interrupted outcome, after the six fixed keys.
            if (this.interrupted) {
                converted.put("reason", reason);
            }
            handler.invoke(converted);
        }
    }
}
