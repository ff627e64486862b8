/*
 * Receives a silence flag, counts the call, and sends a one-entry map {"captureSilenced": flag} to
 * the event sink. It is called by MicSilenceCallback on each silence transition.
 */
package app.platform;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import channel.EventSink;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public final class SilenceCaptureListener implements Function1 {

    public final AtomicInteger count;
    public final EventSink callback;

    public SilenceCaptureListener(AtomicInteger count, EventSink callback) {
        this.count = count;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object value) {
        Boolean silenced = (Boolean) value;
        // Unboxing a null value throws NullPointerException here, before the count changes.
        silenced.booleanValue();
        // The count is incremented before sending, so it still grows even if the send throws.
        this.count.incrementAndGet();
        Map<String, Object> metadata = MapsKt.mapOf(new Pair("captureSilenced", silenced));
        this.callback.send(metadata);
        return kotlin.Unit.INSTANCE;
    }
}
