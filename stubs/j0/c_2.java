// Stand-in for Flutter's engine (FlutterEngine): builds the JNI, Dart executor, plugin registry
// and platform view controllers. Teardown is done by the caller (app.platform.EngineTask).
package j0;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class c_2 {
    /** Live engines by id; an engine is removed when it is destroyed. */
    public static final Map<Long, c_2> z = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    public final FlutterJNI a;
    public final k0.b_2 c;
    public final L.b_2 d;
    public final io.flutter.plugin.platform.j_2 s;
    public final io.flutter.plugin.platform.i_2 t;
    /** The engine's lifecycle listeners. */
    public final HashSet<b_2> v = new HashSet<>();
    public final long w;
    /** Registered with the JNI; passes its notice on to every listener in v. */
    public final b_2 x;

    public c_2(Context context) {
        a = new FlutterJNI();
        c = new k0.b_2(a);
        a.setPlatformMessageHandler(c.i);
        d = new L.b_2(new p0.a_2(context.getApplicationContext(), c.i));
        s = new io.flutter.plugin.platform.j_2();
        t = new io.flutter.plugin.platform.i_2();
        x = () -> {
            for (b_2 listener : new ArrayList<>(v)) {
                listener.a();
            }
        };
        a.addEngineLifecycleListener(x);
        w = NEXT_ID.getAndIncrement();
        z.put(w, this);
    }
}
