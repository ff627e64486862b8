// Stand-in for Flutter's binary messenger (DartMessenger): routes plain Java messages between
// the native channels and the Dart side, which the start program or a test plays.
package t0;

import java.util.concurrent.ConcurrentHashMap;

public final class f_2 {
    /** The Dart side: receives everything native sends and answers through reply. */
    public interface Dart {
        void receive(String channel, Object message, f0.j_2 reply);
    }

    /** Used when nobody waits for the answer. */
    private static final f0.j_2 NO_REPLY = new f0.j_2() {
        @Override public void a() {
        }

        @Override public void b(String code, String message, Object details) {
        }

        @Override public void c(Object value) {
        }
    };

    /** Incoming handler per channel name; an event channel's is its stream.StreamHandler. */
    public final ConcurrentHashMap<String, n_2> handlers = new ConcurrentHashMap<>();
    /** While null, messages to Dart are dropped and their reply gets a(). */
    public volatile Dart dart;

    /** Sets or, with null, removes the channel's incoming handler. */
    public void setHandler(String channel, n_2 handler) {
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
    public void send(String channel, Object message, f0.j_2 reply) {
        Dart receiver = dart;
        if (receiver == null) {
            if (reply != null) {
                reply.a();
            }
            return;
        }
        receiver.receive(channel, message, reply == null ? NO_REPLY : reply);
    }

    /**
     * Dart calls method on channel, on the calling thread. No handler gives a(); a handler that
     * throws gives b("error", message, null). reply may be null.
     */
    public void dartCall(String channel, String method, Object arguments, f0.j_2 reply) {
        f0.j_2 target = reply == null ? NO_REPLY : reply;
        n_2 handler = handlers.get(channel);
        if (handler == null) {
            target.a();
            return;
        }
        try {
            handler.d(new N.Q_2(method, arguments), target);
        } catch (RuntimeException error) {
            target.b("error", error.getMessage(), null);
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
        n_2 handler = handlers.get(channel);
        if (!(handler instanceof stream.StreamHandler)) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        return (stream.StreamHandler) handler;
    }
}
