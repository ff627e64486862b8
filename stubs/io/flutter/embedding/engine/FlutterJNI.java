// Stand-in for Flutter's FlutterJNI: no native engine, only the state the engine's owner sets
// and tears down.
package io.flutter.embedding.engine;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FlutterJNI {
    public final Set<j0.b_2> engineLifecycleListeners = new LinkedHashSet<>();
    public t0.f_2 platformMessageHandler;
    public Object deferredComponentManager;
    /** False once native resources are released. */
    public boolean attached = true;

    public void setPlatformMessageHandler(t0.f_2 handler) {
        platformMessageHandler = handler;
    }

    public void addEngineLifecycleListener(j0.b_2 listener) {
        engineLifecycleListeners.add(listener);
    }

    public void removeEngineLifecycleListener(j0.b_2 listener) {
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
