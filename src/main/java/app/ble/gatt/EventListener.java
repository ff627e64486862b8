/*
 * Callback interface that receives coded events with a payload, plus bare state-change notices.
 */
package app.ble.gatt;

public interface EventListener {
    void onEvent(int code, Object value);

    void onStateChanged();
}
