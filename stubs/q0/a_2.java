// Stand-in for Flutter's activity-aware plugin interface (ActivityAware).
package q0;

public interface a_2 {
    void onDetachedFromActivity();
}
