/*
 * Formats one Byte as two lowercase hex digits, masking with 255 so that -1 gives ff.
 */
package app.platform;

import java.util.Arrays;

public final class HexFormatter implements kotlin.jvm.functions.Function1 {
    @Override
    public final Object invoke(Object obj) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) obj).byteValue() & 255)}, 1));
    }
}
