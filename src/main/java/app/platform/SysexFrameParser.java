/*
 * Unwraps frames of the form 255, length, masked payload, 170 and checks the unmasked payload
 * against fixed layouts. unmaskPayload strips the framing and XORs each payload byte with
 * keyTable, cycling every four bytes. acceptFrame and isValidPacket both run incoming bytes
 * through it before testing payload shapes, and acceptFrame also records the channel from each
 * matching 20-byte frame.
 */
package app.platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class SysexFrameParser {
    public final ArrayList buffer = new ArrayList();
    /**
     * Payload byte i is XORed with keyTable[i % 4].
     */
    public final int[] keyTable = {18, 52, 86, 120};
    /**
     * High nibble of header byte 1 from the latest 20-byte frame accepted by acceptFrame; null
     * until then.
     */
    public Integer channel;
    public boolean armed;
    public boolean ready;

    /**
     * Passes everything through unless armed is true and ready is false. In that state it accepts
     * only a 7-byte payload starting with 191 whose bytes 1 and 2 are at most 200, or a valid
     * 20-byte frame; anything that fails unmasking is rejected.
     */
    public final boolean acceptFrame(byte[] value) {
        if (!this.armed || this.ready) {
            return true;
        } else {
            ArrayList bytes = new ArrayList(value.length);
            for (byte item : value) {
                // Masking with 0xff turns signed bytes into 0..255, so a byte of -1 becomes 255.
                bytes.add(Integer.valueOf(item & 0xff));
            }

            int[] payload = this.unmaskPayload(bytes);
            if (payload != null) {
                if (payload.length == 7 && payload[0] == 191) {
                    if (payload[1] <= 200 && payload[2] <= 200) {
                        return true;
                    }
                } else if (isValidFrame(payload)) {
                    // Example: header 47 has low nibble 15 and high nibble 2, so channel becomes
                    // 2.
                    this.channel = payload[1] >> 4;
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Unlike acceptFrame, this ignores armed and ready and changes no state. It also accepts a
     * 3-byte payload starting with 180 whose third byte is 0, 1 or 2.
     */
    public final boolean isValidPacket(byte[] value) {
        ArrayList bytes = new ArrayList(value.length);
        for (byte item : value) {
            bytes.add(Integer.valueOf(item & 0xff));
        }

        int[] payload = this.unmaskPayload(bytes);
        if (payload != null) {
            if (isValidFrame(payload) || payload.length == 7 && payload[0] == 191 && payload[1] <= 200 && payload[2] <= 200) {
                return true;
            }

            if (payload.length == 3 && payload[0] == 180) {
                int mode = payload[2];
                if (0 <= mode && mode < 3) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requires exactly 20 bytes, a first byte of 176, a header whose low nibble is 15 and whose
     * high nibble is non-zero, and zeros in bytes 2 and 3.
     */
    public static boolean isValidFrame(int[] data) {
        if (data.length == 20 && data[0] == 176) {
            int header = data[1];
            if ((header & 0xf) == 15 && header >> 4 != 0 && data[2] == 0 && data[3] == 0) {
                // Bytes 4-7 and 12-15 hold values in 10..240, bytes 8-11 and 16-19 must be zero.
                kotlin.ranges.IntProgression firstValues = new kotlin.ranges.IntRange(4, 7);
                Iterator iterator = firstValues.iterator();
                while (((kotlin.collections.IntIterator) iterator).hasNext()) {
                    int item = data[((kotlin.collections.IntIterator) iterator).nextInt()];
                    if (10 > item || item >= 241) {
                        return false;
                    }
                }

                kotlin.ranges.IntProgression secondValues = new kotlin.ranges.IntRange(12, 15);
                iterator = secondValues.iterator();
                while (((kotlin.collections.IntIterator) iterator).hasNext()) {
                    int item = data[((kotlin.collections.IntIterator) iterator).nextInt()];
                    if (10 > item || item >= 241) {
                        return false;
                    }
                }

                kotlin.ranges.IntProgression firstPadding = new kotlin.ranges.IntRange(8, 11);
                iterator = firstPadding.iterator();
                while (((kotlin.collections.IntIterator) iterator).hasNext()) {
                    if (data[((kotlin.collections.IntIterator) iterator).nextInt()] != 0) {
                        return false;
                    }
                }

                kotlin.ranges.IntProgression secondPadding = new kotlin.ranges.IntRange(16, 19);
                iterator = secondPadding.iterator();
                while (((kotlin.collections.IntIterator) iterator).hasNext()) {
                    if (data[((kotlin.collections.IntIterator) iterator).nextInt()] != 0) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Needs at least four bytes, 255 first, 170 last, and byte 1 equal to the size minus 3;
     * anything else yields null. Example: [255, 2, x, y, 170] has size 5 and length 2, giving
     * payload [x ^ keyTable[0], y ^ keyTable[1]].
     */
    public final int[] unmaskPayload(List data) {
        if (data.size() >= 4 && ((Number) data.get(0)).intValue() == 255) {
            if (data.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }

            // The length check makes the payload run exactly from index 2 to the byte before the
            // trailing 170.
            if (((Number) data.get(kotlin.collections.CollectionsKt.getLastIndex(data))).intValue() == 170 && ((Number) data.get(1)).intValue() == data.size() - 3) {
                int length = ((Number) data.get(1)).intValue();
                int[] payload = new int[length];

                for (int i = 0; i < length; i++) {
                    payload[i] = ((Number) data.get(i + 2)).intValue() ^ this.keyTable[i % 4];
                }

                return payload;
            }
        }

        return null;
    }
}
