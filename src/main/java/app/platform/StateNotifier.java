/*
 * Saves diagnostics tagged background or foreground according to the flag given at construction,
 * as a Runnable for posting to a handler.
 */
package app.platform;

public final class StateNotifier implements Runnable {
    public final PulseController controller;
    public final boolean inBackground;

    public StateNotifier(PulseController c, boolean inBackground) {
        this.controller = c;
        this.inBackground = inBackground;
    }

    @Override public final void run() { controller.saveDiagnostics(inBackground ? "background" : "foreground"); }
}
