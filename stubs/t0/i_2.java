// Stand-in for Flutter's MethodChannel/EventChannel: one named channel on a messenger, with a
// plain envelope codec for stream events.
package t0;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class i_2 {
    /** A stream event as Dart receives it: {event=...} or {error=..., message=..., details=...}. */
    public static final class Envelope extends LinkedHashMap<String, Object> {
        /** Prints arrays element by element, e.g. {event=[0.5, -0.25]}. */
        @Override public String toString() {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : entrySet()) {
                if (out.length() > 1) {
                    out.append(", ");
                }
                String shown = Arrays.deepToString(new Object[] {entry.getValue()});
                out.append(entry.getKey()).append('=').append(shown, 1, shown.length() - 1);
            }
            return out.append('}').toString();
        }
    }

    public static final class Codec {
        public Envelope encodeSuccess(Object event) {
            Envelope envelope = new Envelope();
            envelope.put("event", event);
            return envelope;
        }

        public Envelope encodeError(String code, String message, Object details) {
            Envelope envelope = new Envelope();
            envelope.put("error", code);
            envelope.put("message", message);
            envelope.put("details", details);
            return envelope;
        }
    }

    public final f_2 messenger;
    public final String name;
    public final Codec codec = new Codec();

    public i_2(f_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Invokes a Dart method: sends an N.Q_2 on this channel. reply may be null. */
    public void a(String method, Object arguments, f0.j_2 reply) {
        messenger.send(name, new N.Q_2(method, arguments), reply);
    }

    /** Sets (or with null clears) the handler for Dart's method calls on this channel. */
    public void b(n_2 handler) {
        messenger.setHandler(name, handler);
    }

    /** Makes this an event channel served by handler (null clears it). */
    public void c(channel.EventStreamHandler handler) {
        messenger.setHandler(name,
                handler == null ? null : new stream.StreamHandler(this, handler));
    }
}
