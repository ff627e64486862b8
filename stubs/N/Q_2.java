// Stand-in for Flutter's MethodCall: a method name and its arguments, passed as plain objects.
package N;

import java.util.Map;

public final class Q_2 {
    public final String f;
    public final Object arguments;

    public Q_2(String method, Object arguments) {
        this.f = method;
        this.arguments = arguments;
    }

    /** The argument under key when the arguments are a Map, otherwise null. */
    public Object F(String key) {
        if (arguments instanceof Map) {
            return ((Map<?, ?>) arguments).get(key);
        }
        return null;
    }

    @Override public String toString() {
        return f + " " + arguments;
    }
}
