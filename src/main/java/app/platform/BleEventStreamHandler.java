package app.platform;

import channel.EventSink;
import channel.EventStreamHandler;

/**
 * Stream handler of pulse/ble_events: the controller keeps the sink while Dart listens.
 */
public final class BleEventStreamHandler implements EventStreamHandler {
    public final PulseController controller;

    public BleEventStreamHandler(PulseController controller) {
        this.controller = controller;
    }

    @Override
    public void onListen(EventSink sink) {
        controller.eventSink = sink;
    }

    @Override
    public void onCancel() {
        controller.eventSink = null;
    }
}
