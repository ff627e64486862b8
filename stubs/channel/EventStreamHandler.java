// Stand-in for Flutter's EventChannel.StreamHandler (the app implements it).
package channel;

public interface EventStreamHandler {
    void onListen(EventSink sink);

    void onCancel();
}
