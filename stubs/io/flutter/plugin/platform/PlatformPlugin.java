// Stand-in for Flutter's platform plugin (PlatformPlugin): platformChannel is the channel that
// system UI changes are reported on.
package io.flutter.plugin.platform;

import systemui.SystemUiChannel;

public final class PlatformPlugin {
    public final SystemUiChannel platformChannel;

    public PlatformPlugin(SystemUiChannel platformChannel) {
        this.platformChannel = platformChannel;
    }
}
