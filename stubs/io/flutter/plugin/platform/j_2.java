// Stand-in for Flutter's platform views controller: the engine's platform views by id.
// y is the controller itself, as the engine's teardown calls y.v(id).
package io.flutter.plugin.platform;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public final class j_2 {
    public final SparseArray<View> o = new SparseArray<>();
    public final j_2 y = this;

    /** Disposes view id: takes it out of its parent and forgets it. Unknown ids are ignored. */
    public void v(int id) {
        View view = o.get(id);
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        o.remove(id);
    }
}
