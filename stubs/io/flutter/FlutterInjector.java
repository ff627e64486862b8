// Stand-in for Flutter's injector (FlutterInjector): one process-wide instance.
package io.flutter;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();

    private FlutterInjector() {
    }

    public static FlutterInjector instance() {
        return INSTANCE;
    }
}
