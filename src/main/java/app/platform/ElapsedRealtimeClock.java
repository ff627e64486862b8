/*
 * Exposes SystemClock.elapsedRealtime as one shared zero-argument function that returns boxed
 * milliseconds since boot, sleep included. Changing the wall clock does not move this value, so
 * gaps measured between two readings stay valid.
 */
package app.platform;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;

public final class ElapsedRealtimeClock extends kotlin.jvm.internal.FunctionReferenceImpl implements Function0 {
    public static final ElapsedRealtimeClock INSTANCE;

    static {
        INSTANCE = new ElapsedRealtimeClock(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);
    }

    @Override
    public final Object invoke() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }

    public ElapsedRealtimeClock(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
