// Stand-in for Flutter's trace section helper (TraceSection).
package z0;

import android.os.Trace;

public final class a_2 {
    private a_2() {
    }

    /** Begins a trace section; Android allows at most 127 characters, so longer names are cut. */
    public static void b(String name) {
        Trace.beginSection(name.length() > 127 ? name.substring(0, 127) : name);
    }
}
