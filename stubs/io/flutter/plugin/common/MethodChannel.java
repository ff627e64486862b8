// Stand-in for Flutter's MethodChannel: one named method channel on a messenger.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartMessenger;

public final class MethodChannel {
    /** A method call's reply: exactly one of the three is called once per call. */
    public interface Result {
        /** The method is not implemented on this side. */
        void notImplemented();

        void error(String code, String message, Object details);

        void success(Object value);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result reply);
    }

    public final DartMessenger messenger;
    public final String name;

    public MethodChannel(DartMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Invokes a Dart method: sends a MethodCall on this channel. reply may be null. */
    public void invokeMethod(String method, Object arguments, Result reply) {
        messenger.send(name, new MethodCall(method, arguments), reply);
    }

    /** Sets (or with null clears) the handler for Dart's method calls on this channel. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }
}
