/*
 * Delivers a float buffer to an EventSink only while the audio manager's sequence still equals
 * expectedState and stateCounter still equals expectedValue, so data queued for an outdated
 * capture is silently dropped. For example, with expectedState 3 and a sequence now at 4, nothing
 * is sent but pending still falls by one. The pending counter is decremented once on every path,
 * including when a counter read or the send throws.
 */
package app.platform;

import java.util.concurrent.atomic.AtomicInteger;

import channel.EventSink;

public final class ExpectedStateRunnable implements Runnable {

    public final AudioCaptureManager owner;
    public final int expectedState;
    public final AtomicInteger stateCounter;
    public final int expectedValue;
    public final EventSink callback;
    /**
     * Sent as is; the array is not copied here, so the caller must not reuse it after scheduling
     * this runnable.
     */
    public final float[] data;
    public final AtomicInteger pending;

    public ExpectedStateRunnable(
            AudioCaptureManager owner,
            int expectedState,
            AtomicInteger stateCounter,
            int expectedValue,
            EventSink callback,
            float[] data,
            AtomicInteger pending
    ) {
        this.owner = owner;
        this.expectedState = expectedState;
        this.stateCounter = stateCounter;
        this.expectedValue = expectedValue;
        this.callback = callback;
        this.data = data;
        this.pending = pending;
    }

    @Override
    public final void run() {
        try {
            AudioCaptureManager audio = this.owner;
            AtomicInteger stateCounter = this.stateCounter;
            EventSink callback = this.callback;
            float[] data = this.data;
            AtomicInteger pending = this.pending;

            // Delivers the data only while both counters still match; the pending count is always released.
            int currentState;
            // Each inner try decrements pending before rethrowing, and the outer catch only
            // rethrows, so a failure never decrements twice.
            try {
                AtomicInteger generation = (AtomicInteger) audio.sequence;
                currentState = generation.get();
            } catch (Throwable th) {
                pending.decrementAndGet();
                throw th;
            }
            if (currentState == this.expectedState) {
                int currentKey;
                try {
                    currentKey = stateCounter.get();
                } catch (Throwable th) {
                    pending.decrementAndGet();
                    throw th;
                }
                if (currentKey == this.expectedValue) {
                    try {
                        callback.send(data);
                    } catch (Throwable th) {
                        pending.decrementAndGet();
                        throw th;
                    }
                }
            }
            // Reached on every non-throwing path, including both mismatch cases where nothing is
            // sent.
            pending.decrementAndGet();
        } catch (Throwable e) {
            // Lets any checked throwable escape run, which declares none, without wrapping it.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
