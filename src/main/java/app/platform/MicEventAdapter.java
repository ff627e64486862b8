/*
 * Forwards microphone callbacks to a SessionTracker, with the mode field deciding how each value
 * is read. In mode 0 the value is a count of samples just read; in any other mode it is the
 * microphone's open state. Both paths change the tracker while holding its monitor, so concurrent
 * callbacks are applied one at a time.
 */
package app.platform;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MicEventAdapter extends kotlin.jvm.internal.FunctionReferenceImpl implements Function1 {
    /**
     * Picks the branch in invoke; it is fixed when the adapter is built.
     */
    public final int mode;

    public MicEventAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags,
            int version, int mode) {
        super(arity, receiver, owner, name, signature, flags);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object value) {
        switch (mode) {
            case 0: {
                int readCount = ((Number) value).intValue();
                SessionTracker batterySession = (SessionTracker) this.receiver;
                synchronized (batterySession) {
                    // Reads are counted only after a session has started and when the read
                    // produced samples. Zero or negative counts leave the gap, the timestamp and
                    // the sample total unchanged.
                    if (batterySession.sessionStartMs != null && readCount > 0) {
                        long now = ((Number) ElapsedRealtimeClock.INSTANCE.invoke()).longValue();
                        // Example: lastReadMs 1000, now 1250 and maxReadGapMs 200 give a 250 ms
                        // gap, which becomes the new maximum.
                        batterySession.maxReadGapMs = Math.max(batterySession.maxReadGapMs, now - batterySession.lastReadMs);
                        batterySession.lastReadMs = now;
                        batterySession.sampleCount += (long) readCount;
                    }
                }

                return Unit.INSTANCE;
            }
            default: {
                boolean state = (Boolean) value;
                SessionTracker batterySession = (SessionTracker) this.receiver;
                synchronized (batterySession) {
                    batterySession.active = state;
                    // updateSession runs with the new flag already set and inside the same lock.
                    batterySession.updateSession("mic_closed");
                }

                return Unit.INSTANCE;
            }
        }
    }
}
