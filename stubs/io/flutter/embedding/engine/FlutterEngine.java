// Stand-in for Flutter's engine (FlutterEngine): builds the JNI, Dart executor, plugin registry
// and platform view controllers. Teardown is done by the caller (app.platform.EngineTask).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class FlutterEngine {
    /** Stand-in for Flutter's engine lifecycle listener (FlutterEngine.EngineLifecycleListener). */
    public interface EngineLifecycleListener {
        /** Called before the engine restarts or is torn down. */
        void onPreEngineRestart();
    }

    /** Live engines by id; an engine is removed when it is destroyed. */
    public static final Map<Long, FlutterEngine> engines = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    public final FlutterJNI flutterJNI;
    public final DartExecutor dartExecutor;
    public final FlutterEngineConnectionRegistry pluginRegistry;
    public final PlatformViewsController platformViewsController;
    public final PlatformViewsController platformViewsController2;
    /** The engine's lifecycle listeners. */
    public final HashSet<EngineLifecycleListener> engineLifecycleListeners = new HashSet<>();
    public final long engineId;
    /** Registered with the JNI; passes its notice on to every listener in engineLifecycleListeners. */
    public final EngineLifecycleListener engineLifecycleListener;

    public FlutterEngine(Context context) {
        flutterJNI = new FlutterJNI();
        dartExecutor = new DartExecutor(flutterJNI);
        flutterJNI.setPlatformMessageHandler(dartExecutor.dartMessenger);
        pluginRegistry = new FlutterEngineConnectionRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor.dartMessenger));
        platformViewsController = new PlatformViewsController();
        platformViewsController2 = new PlatformViewsController();
        engineLifecycleListener = () -> {
            for (EngineLifecycleListener listener : new ArrayList<>(engineLifecycleListeners)) {
                listener.onPreEngineRestart();
            }
        };
        flutterJNI.addEngineLifecycleListener(engineLifecycleListener);
        engineId = NEXT_ID.getAndIncrement();
        engines.put(engineId, this);
    }
}
