// Stand-in for Flutter's injector (FlutterInjector): one process-wide instance.
package N;

public final class b_2 {
    private static final b_2 INSTANCE = new b_2();

    private b_2() {
    }

    public static b_2 D() {
        return INSTANCE;
    }
}
