// Stand-in for Flutter's EventChannel: one named event channel on a messenger, with a plain
// envelope codec for stream events.
package channel;

import io.flutter.embedding.engine.dart.DartMessenger;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EventChannel {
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

    public final DartMessenger messenger;
    public final String name;
    public final Codec codec = new Codec();

    public EventChannel(DartMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Makes this an event channel served by handler (null clears it). */
    public void setStreamHandler(EventStreamHandler handler) {
        messenger.setHandler(name,
                handler == null ? null : new stream.StreamHandler(this, handler));
    }
}
