/*
 * Creates each thread with the fixed name MagicBird-Clock and no other settings.
 */
package app.platform;

import java.util.concurrent.ThreadFactory;

public final class ClockThreadFactory implements ThreadFactory {
    @Override public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "MagicBird-Clock");
    }
}
