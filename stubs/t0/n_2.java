// Stand-in for Flutter's MethodChannel.MethodCallHandler.
package t0;

public interface n_2 {
    void d(N.Q_2 call, f0.j_2 reply);
}
