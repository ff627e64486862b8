// Stand-in for Flutter's plugin interface (FlutterPlugin).
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartMessenger;

/**
 * Unlike Flutter's FlutterPlugin, this stub has no onAttachedToEngine method.
 */
public interface FlutterPlugin {
    /** Stand-in for Flutter's plugin binding (FlutterPlugin.FlutterPluginBinding). */
    final class FlutterPluginBinding {
        public final Context applicationContext;
        public final DartMessenger messenger;

        public FlutterPluginBinding(Context applicationContext, DartMessenger messenger) {
            this.applicationContext = applicationContext;
            this.messenger = messenger;
        }
    }

    void onDetachedFromEngine(FlutterPluginBinding binding);
}
