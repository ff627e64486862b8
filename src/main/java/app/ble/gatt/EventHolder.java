package app.ble.gatt;

/**
 * Holds the listener that GattTask kind 0 hands its events to.
 */
public final class EventHolder {
    public final Object listener;

    public EventHolder(Object listener) {
        this.listener = listener;
    }
}
