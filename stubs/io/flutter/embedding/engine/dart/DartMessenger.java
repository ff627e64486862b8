// Stand-in for Flutter's binary messenger (DartMessenger): routes plain Java messages between
// the native channels and the Dart side, which the start program or a test plays.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ConcurrentHashMap;

public final class DartMessenger {
    /** The Dart side: receives everything native sends and answers through reply. */
    public interface Dart {
        void receive(String channel, Object message, MethodChannel.Result reply);
    }

    /** Used when nobody waits for the answer. */
    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        @Override public void notImplemented() {
        }

        @Override public void error(String code, String message, Object details) {
        }

        @Override public void success(Object value) {
        }
    };

    /** Incoming handler per channel name; an event channel's is its stream.StreamHandler. */
    public final ConcurrentHashMap<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    /** While null, messages to Dart are dropped and their reply gets notImplemented(). */
    public volatile Dart dart;

    /** Sets or, with null, removes the channel's incoming handler. */
    public void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, Object message) {
        send(channel, message, null);
    }

    /** Delivers message to Dart on the calling thread. */
    public void send(String channel, Object message, MethodChannel.Result reply) {
        Dart receiver = dart;
        if (receiver == null) {
            if (reply != null) {
                reply.notImplemented();
            }
            return;
        }
        receiver.receive(channel, message, reply == null ? NO_REPLY : reply);
    }

    /**
     * Dart calls method on channel, on the calling thread. No handler gives notImplemented(); a
     * handler that throws gives error("error", message, null). reply may be null.
     */
    public void dartCall(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.Result target = reply == null ? NO_REPLY : reply;
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            target.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), target);
        } catch (RuntimeException error) {
            target.error("error", error.getMessage(), null);
        }
    }

    /** Dart starts listening to an event channel; errors from onListen are thrown here. */
    public void dartListen(String channel, Object arguments) {
        stream(channel).listen(arguments);
    }

    /** Dart stops listening; false if the stream had no active sink. */
    public boolean dartCancel(String channel) {
        return stream(channel).cancel();
    }

    private stream.StreamHandler stream(String channel) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (!(handler instanceof stream.StreamHandler)) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        return (stream.StreamHandler) handler;
    }
}
