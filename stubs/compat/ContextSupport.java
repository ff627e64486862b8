// Stand-in for AndroidX core's ContextCompat: the shared lock its resource lookups hold.
package compat;

public final class ContextSupport {

    public static final Object lock = new Object();

    private ContextSupport() {
    }
}
