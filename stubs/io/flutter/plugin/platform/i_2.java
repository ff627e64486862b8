// Stand-in for Flutter's second platform views controller: the engine's platform views by id.
// r is the controller itself, as the engine's teardown calls r.v(id).
package io.flutter.plugin.platform;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public final class i_2 {
    public final SparseArray<View> k = new SparseArray<>();
    public final i_2 r = this;

    /** Disposes view id: takes it out of its parent and forgets it. Unknown ids are ignored. */
    public void v(int id) {
        View view = k.get(id);
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        k.remove(id);
    }
}
