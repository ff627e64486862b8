// Stand-in for AppCompat's colour filter cache: one PorterDuffColorFilter per (colour, mode), least recently used dropped.
package widget;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps up to 16 filters keyed exactly by mode and colour, whereas AppCompat keeps 6 under a
 * hashed key.
 */
public final class FilterCache {

    private static final int MAX_SIZE = 16;

    private static final Map<Long, PorterDuffColorFilter> FILTERS =
            new LinkedHashMap<Long, PorterDuffColorFilter>(MAX_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, PorterDuffColorFilter> eldest) {
                    return size() > MAX_SIZE;
                }
            };

    private FilterCache() {
    }

    public static synchronized PorterDuffColorFilter getFilter(int color, PorterDuff.Mode mode) {
        Long key = ((long) mode.ordinal() << 32) | (color & 0xffffffffL);
        PorterDuffColorFilter filter = FILTERS.get(key);
        if (filter == null) {
            filter = new PorterDuffColorFilter(color, mode);
            FILTERS.put(key, filter);
        }
        return filter;
    }
}
