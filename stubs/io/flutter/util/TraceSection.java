// Stand-in for Flutter's trace section helper (TraceSection).
package io.flutter.util;

import android.os.Trace;

public final class TraceSection {
    private TraceSection() {
    }

    /** Begins a trace section; Android allows at most 127 characters, so longer names are cut. */
    public static void begin(String name) {
        Trace.beginSection(name.length() > 127 ? name.substring(0, 127) : name);
    }
}
