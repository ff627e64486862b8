package app.platform;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import base.KeyValue;
import base.Unit;
import channel.EventSink;
import collections.MapBuilder;
import functional.Mapper;

public final class SilenceCaptureListener implements Mapper {

    public final AtomicInteger count;
    public final EventSink callback;

    public SilenceCaptureListener(AtomicInteger count, EventSink callback) {
        this.count = count;
        this.callback = callback;
    }

    /**
     * Expects a non-null Boolean: unboxing throws on null before the count changes. Each call
     * bumps the count and sends a one-entry captureSilenced map.
     */
    @Override
    public final Object invoke(Object value) {
        Boolean silenced = (Boolean) value;
        silenced.booleanValue();
        this.count.incrementAndGet();
        Map<String, Object> metadata = MapBuilder.mapOf(new KeyValue("captureSilenced", silenced));
        this.callback.send(metadata);
        return Unit.instance;
    }
}
