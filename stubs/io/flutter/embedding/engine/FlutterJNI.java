// Stand-in for Flutter's FlutterJNI: no native engine, only the state the engine's owner sets
// and tears down.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartMessenger;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FlutterJNI {
    public final Set<FlutterEngine.EngineLifecycleListener> engineLifecycleListeners = new LinkedHashSet<>();
    public DartMessenger platformMessageHandler;
    public Object deferredComponentManager;
    /** False once native resources are released. */
    public boolean attached = true;

    public void setPlatformMessageHandler(DartMessenger handler) {
        platformMessageHandler = handler;
    }

    public void addEngineLifecycleListener(FlutterEngine.EngineLifecycleListener listener) {
        engineLifecycleListeners.add(listener);
    }

    public void removeEngineLifecycleListener(FlutterEngine.EngineLifecycleListener listener) {
        engineLifecycleListeners.remove(listener);
    }

    public void setDeferredComponentManager(Object manager) {
        deferredComponentManager = manager;
    }

    /** Releases the engine; a second release is an error. */
    public void detachFromNativeAndReleaseResources() {
        if (!attached) {
            throw new IllegalStateException("FlutterJNI is already detached");
        }
        attached = false;
    }
}
