// Stand-in for Flutter's engine lifecycle listener (FlutterEngine.EngineLifecycleListener).
package j0;

public interface b_2 {
    /** Called before the engine restarts or is torn down. */
    void a();
}
