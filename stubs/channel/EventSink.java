// Stand-in for Flutter's EventChannel.EventSink: the sink handed to one listen of an event
// channel.
package channel;

import java.util.concurrent.atomic.AtomicBoolean;

import stream.StreamHandler;

public final class EventSink {
    public final AtomicBoolean ended = new AtomicBoolean();
    public final StreamHandler handler;

    public EventSink(StreamHandler handler) {
        this.handler = handler;
    }

    /**
     * Sends value to Dart as a success envelope on the stream's channel, only while this sink has
     * not ended and is still the stream's active sink.
     */
    public void send(Object value) {
        if (ended.get() || handler.activeSink.get() != this) {
            return;
        }
        EventChannel channel = handler.channel;
        channel.messenger.send(channel.name, channel.codec.encodeSuccess(value));
    }
}
