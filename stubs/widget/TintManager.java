// Stand-in for AppCompat's tint manager: the tint mode used when none is given (callers also lock on this class).
package widget;

import android.graphics.PorterDuff;

public final class TintManager {

    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;

    private TintManager() {
    }
}
