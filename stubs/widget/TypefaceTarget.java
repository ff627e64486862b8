// Stand-in for AppCompat's callback that receives a loaded font (the caller supplies the implementation).
package widget;

import android.graphics.Typeface;

public interface TypefaceTarget {

    void applyTypeface(Typeface typeface);
}
