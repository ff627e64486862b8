// Stand-in for AppCompat's theme colour helpers: state sets and colours read from the context's theme.
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeColors {

    public static final int[] DISABLED_STATES = {-android.R.attr.state_enabled};
    public static final int[] PRESSED_STATES = {android.R.attr.state_pressed};
    public static final int[] FOCUSED_STATES = {android.R.attr.state_focused};
    public static final int[] CHECKED_STATES = {android.R.attr.state_checked};
    public static final int[] EMPTY_STATES = new int[0];

    private ThemeColors() {
    }

    /** The theme's colour for attr (a colour list gives its default colour); 0 when attr is not set. */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The theme's colour list for attr (a plain colour gives a one-colour list); null when attr is not set. */
    public static ColorStateList getColorStateList(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.hasValue(0) ? values.getColorStateList(0) : null;
        } finally {
            values.recycle();
        }
    }

    /** The theme's colour for attr with its alpha scaled by the theme's android:disabledAlpha (0.5 if absent). */
    public static int getDisabledColor(Context context, int attr) {
        int color = getColor(context, attr);
        float disabledAlpha = 0.5f;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            disabledAlpha = value.getFloat();
        }
        int alpha = Math.round(Color.alpha(color) * disabledAlpha);
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
