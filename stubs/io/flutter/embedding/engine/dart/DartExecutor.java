// Stand-in for Flutter's Dart executor (DartExecutor): owns the messenger to the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.embedding.engine.FlutterJNI;

public final class DartExecutor {
    public final FlutterJNI flutterJNI;
    public final DartMessenger dartMessenger = new DartMessenger();

    public DartExecutor(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
