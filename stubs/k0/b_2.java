// Stand-in for Flutter's Dart executor (DartExecutor): owns the messenger to the Dart side.
package k0;

import io.flutter.embedding.engine.FlutterJNI;

public final class b_2 {
    public final FlutterJNI e;
    public final t0.f_2 i = new t0.f_2();

    public b_2(FlutterJNI jni) {
        this.e = jni;
    }
}
