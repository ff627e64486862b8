// Stand-in for Flutter's platform channel (PlatformChannel): the "flutter/platform" channel.
package systemui;

public final class SystemUiChannel {
    public final t0.i_2 channel;

    public SystemUiChannel(t0.f_2 messenger) {
        this.channel = new t0.i_2(messenger, "flutter/platform");
    }
}
