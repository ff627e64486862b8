// Stand-in for Flutter's event channel stream state (EventChannel's incoming handler): answers
// Dart's "listen" and "cancel" calls and keeps the active sink.
package stream;

import java.util.concurrent.atomic.AtomicReference;

import channel.EventSink;
import channel.EventStreamHandler;

public final class StreamHandler implements t0.n_2 {
    public final AtomicReference<EventSink> activeSink = new AtomicReference<>();
    public final t0.i_2 channel;
    public final EventStreamHandler handler;

    public StreamHandler(t0.i_2 channel, EventStreamHandler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    /**
     * Ends a sink that is still active (and tells the handler onCancel), then gives the handler a
     * new active sink. The arguments are not passed on.
     */
    public void listen(Object arguments) {
        EventSink previous = activeSink.getAndSet(null);
        if (previous != null) {
            previous.ended.set(true);
            handler.onCancel();
        }
        EventSink sink = new EventSink(this);
        activeSink.set(sink);
        try {
            handler.onListen(sink);
        } catch (RuntimeException error) {
            sink.ended.set(true);
            activeSink.compareAndSet(sink, null);
            throw error;
        }
    }

    /** Ends the active sink and tells the handler; false if no sink was active. */
    public boolean cancel() {
        EventSink sink = activeSink.getAndSet(null);
        if (sink == null) {
            return false;
        }
        sink.ended.set(true);
        handler.onCancel();
        return true;
    }

    @Override public void d(N.Q_2 call, f0.j_2 reply) {
        if ("listen".equals(call.f)) {
            listen(call.arguments);
            reply.c(null);
        } else if ("cancel".equals(call.f)) {
            if (cancel()) {
                reply.c(null);
            } else {
                reply.b("error", "No active stream to cancel", null);
            }
        } else {
            reply.a();
        }
    }
}
