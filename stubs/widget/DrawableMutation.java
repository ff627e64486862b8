// Stand-in for AppCompat's check of whether a drawable should be mutated before it is tinted.
package widget;

import android.graphics.drawable.Drawable;

public final class DrawableMutation {

    private DrawableMutation() {
    }

    /**
     * Only a drawable with a constant state can share that state with other drawables, so only
     * then does mutating keep a filter off the others.
     */
    public static boolean shouldMutate(Drawable drawable) {
        return drawable != null && drawable.getConstantState() != null;
    }
}
