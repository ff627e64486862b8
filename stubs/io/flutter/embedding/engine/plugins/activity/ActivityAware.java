// Stand-in for Flutter's activity-aware plugin interface (ActivityAware).
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onDetachedFromActivity();
}
