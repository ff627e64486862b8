// Stand-in for Flutter's platform plugin (PlatformPlugin): b.b is the platform channel that
// system UI changes are reported on.
package io.flutter.plugin.platform;

import systemui.SystemUiChannel;

public final class c_2 {
    /** The plugin's channels. */
    public static final class Channels {
        public final SystemUiChannel b;

        public Channels(SystemUiChannel platform) {
            this.b = platform;
        }
    }

    public final Channels b;

    public c_2(SystemUiChannel platform) {
        this.b = new Channels(platform);
    }
}
