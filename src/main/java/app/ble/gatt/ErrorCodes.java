package app.ble.gatt;

/**
 * Builds error codes and log texts as a prefix followed by the value, e.g. "SCAN_" and 2 give
 * "SCAN_2".
 */
public final class ErrorCodes {
    public static String withCode(String prefix, int code) {
        return prefix + code;
    }

    public static String concat(String prefix, Object value) {
        return prefix + value;
    }
}
