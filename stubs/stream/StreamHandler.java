// Stand-in for Flutter's event channel stream state (EventChannel's incoming handler): answers
// Dart's "listen" and "cancel" calls and keeps the active sink.
package stream;

import java.util.concurrent.atomic.AtomicReference;

import channel.EventChannel;
import channel.EventSink;
import channel.EventStreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class StreamHandler implements MethodChannel.MethodCallHandler {
    public final AtomicReference<EventSink> activeSink = new AtomicReference<>();
    public final EventChannel channel;
    public final EventStreamHandler handler;

    public StreamHandler(EventChannel channel, EventStreamHandler handler) {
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

    @Override public void onMethodCall(MethodCall call, MethodChannel.Result reply) {
        if ("listen".equals(call.method)) {
            listen(call.arguments);
            reply.success(null);
        } else if ("cancel".equals(call.method)) {
            if (cancel()) {
                reply.success(null);
            } else {
                reply.error("error", "No active stream to cancel", null);
            }
        } else {
            reply.notImplemented();
        }
    }
}
