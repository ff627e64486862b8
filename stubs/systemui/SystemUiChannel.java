// Stand-in for Flutter's platform channel (PlatformChannel): the "flutter/platform" channel.
package systemui;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class SystemUiChannel {
    public final MethodChannel channel;

    public SystemUiChannel(DartMessenger messenger) {
        this.channel = new MethodChannel(messenger, "flutter/platform");
    }
}
