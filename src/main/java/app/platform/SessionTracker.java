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

    /**
     * A session opens only when interrupted and active are both true and none is open. While open,
     * that same state does nothing. Any other state closes an open session and emits its summary.
     */
    public final void updateSession(String reason) {
        ChannelHandler handler = this.sink;
        Long start = this.sessionStartMs;
        if (this.interrupted && this.active) {
            if (start == null) {
                // lastReadMs starts at the session start, so the first read gap is measured from
                // the start.
                this.sessionStartMs = lastReadMs = ((Number) ElapsedRealtimeClock.INSTANCE.f()).longValue();
                this.startedAtMs = ((Number) WallClock.INSTANCE.f()).longValue();
                this.sampleCount = 0L;
                this.maxReadGapMs = 0L;
                handler.emit(B0.o_2.S(new A0.c_2[]{new A0.c_2("startedAtMs", this.startedAtMs), new A0.c_2("outcome", "in_progress")}));
                return;
            }
            return;
        }
        if (start != null) {
            long clearSession = ((Number) ElapsedRealtimeClock.INSTANCE.f()).longValue();
            this.sessionStartMs = null;
            A0.c_2[] keyValues = new A0.c_2[6];
            keyValues[0] = new A0.c_2("startedAtMs", this.startedAtMs);
            keyValues[1] = new A0.c_2("endedAtMs", WallClock.INSTANCE.f());
            // Duration uses elapsed realtime, while the start and end stamps use wall-clock time.
            keyValues[2] = new A0.c_2("durationMs", Long.valueOf(clearSession - start.longValue()));
            keyValues[3] = new A0.c_2("sampleCount", Long.valueOf(this.sampleCount));
            // The gap still open at close counts too. With the last read at 5,000, the end at
            // 9,000 and a recorded maximum of 1,200, the result is 4,000.
            keyValues[4] = new A0.c_2("maxReadGapMs", Math.max(this.maxReadGapMs, clearSession - this.lastReadMs));
            keyValues[5] = new A0.c_2("outcome", this.interrupted ? "interrupted" : "complete");
            LinkedHashMap converted = new LinkedHashMap<>(B0.o_2.Q(6));
            B0.o_2.T(converted, keyValues);
            // reason is added only to interrupted summaries and is ignored for complete ones.
            if (this.interrupted) {
                converted.put("reason", reason);
            }
            handler.emit(converted);
        }
    }
}
