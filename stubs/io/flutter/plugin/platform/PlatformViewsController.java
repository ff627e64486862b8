// Stand-in for Flutter's platform views controllers (the engine has two): the platform views by id.
// channelHandler is the controller itself, as the engine's teardown calls
// channelHandler.dispose(id).
package io.flutter.plugin.platform;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public final class PlatformViewsController {
    public final SparseArray<View> platformViews = new SparseArray<>();
    public final PlatformViewsController channelHandler = this;

    /** Disposes view id: takes it out of its parent and forgets it. Unknown ids are ignored. */
    public void dispose(int id) {
        View view = platformViews.get(id);
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        platformViews.remove(id);
    }
}
