// Stand-in for Flutter's method call reply (MethodChannel.Result): exactly one of the three is
// called once per call.
package f0;

public interface j_2 {
    /** The method is not implemented on this side. */
    void a();

    void b(String code, String message, Object details);

    void c(Object value);
}
