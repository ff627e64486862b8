/*
 * Three kinds share one int field. Kinds 0 and 1 treat flags as the BleManager generation captured
 * when the task was posted. They act only if the manager's generation still matches, so tasks from
 * an earlier attempt do nothing. Kind 0 completes a write-without-response through markReady, and
 * kind 1 calls connect() again while operation is still "connect". Kind 2 is built by the second
 * constructor. It reports the system UI visibility bit to the Flutter platform channel.
 */
package app.platform;

import io.flutter.plugin.platform.PlatformPlugin;

import java.util.Arrays;
import java.util.Objects;

import systemui.SystemUiChannel;

public final class SystemUiTask implements Runnable {

    public final int kind;
    public final Object target;
    public final int flags;

    public SystemUiTask(int flags, BleManager owner, int kind) {
        this.kind = kind;
        this.flags = flags;
        this.target = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BleManager manager = (BleManager) this.target;
                int generation = manager.generation;
                int i = this.flags;
                // For example, if the task was posted with generation 7 and the manager now holds
                // 8, the task returns without acting.
                if (i != generation) break;
                String str = manager.operation;
                // GattCallbackTask kind 0 skips markReady when writeWithoutResponse is set, so
                // this delayed task is what finishes such a write.
                if (Objects.equals(str, "write") && manager.writeWithoutResponse) {
                    manager.markReady();
                }
                break;
            }
            case 1: {
                BleManager manager = (BleManager) this.target;
                int generation = manager.generation;
                if (this.flags == generation) {
                    String str = manager.operation;
                    if (Objects.equals(str, "connect")) {
                        manager.connect();
                        break;
                    }
                }
                break;
            }
            default: {
                SystemUiChannel platformChannel = ((PlatformPlugin) this.target).platformChannel;
                // flag 4 set means the system UI is hidden
                if ((this.flags & 4) == 0) {
                    // The argument list holds one Boolean, true when bit 4 is clear and false when
                    // it is set. The null result callback means no reply is handled.
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
                    break;
                } else {
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
                    break;
                }
            }
        }
    }

    /**
     * Fixes kind 2, with target holding the plugin instead of a BleManager.
     */
    public SystemUiTask(PlatformPlugin target, int flags) {
        this.kind = 2;
        this.target = target;
        this.flags = flags;
    }
}
