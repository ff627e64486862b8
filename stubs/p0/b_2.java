// Stand-in for Flutter's plugin interface (FlutterPlugin).
package p0;

public interface b_2 {
    void onDetachedFromEngine(a_2 binding);
}
