/*
 * Exposes System.currentTimeMillis as one shared zero-argument function returning boxed epoch
 * milliseconds. Unlike elapsed realtime, this value jumps when the device clock is changed.
 */
package app.platform;

import kotlin.jvm.functions.Function0;

public final class WallClock extends kotlin.jvm.internal.FunctionReferenceImpl implements Function0 {
    public static final WallClock INSTANCE;

    static {
        INSTANCE = new WallClock(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
    }

    @Override
    public final Object invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }

    public WallClock(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
