// Stand-in for Flutter's plugin registry (FlutterEngineConnectionRegistry): the engine's plugins
// and the activity they may be attached to.
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;

import java.util.ArrayList;
import java.util.HashMap;

public final class FlutterEngineConnectionRegistry {
    /** Plugins by class. */
    public final HashMap<Class<?>, FlutterPlugin> plugins = new HashMap<>();
    public final FlutterPlugin.FlutterPluginBinding pluginBinding;
    /** The activity-aware plugins among plugins. */
    public final HashMap<Class<?>, ActivityAware> activityAwarePlugins = new HashMap<>();
    public Activity activity;

    public FlutterEngineConnectionRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    /** Detaches from the activity: activity-aware plugins are told, and the activity forgotten. */
    public void detachFromActivity() {
        if (activity == null) {
            return;
        }
        for (ActivityAware plugin : new ArrayList<>(activityAwarePlugins.values())) {
            plugin.onDetachedFromActivity();
        }
        activity = null;
    }

    /** Whether an activity is attached. */
    public boolean isAttachedToActivity() {
        return activity != null;
    }
}
