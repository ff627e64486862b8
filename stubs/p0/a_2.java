// Stand-in for Flutter's plugin binding (FlutterPlugin.FlutterPluginBinding).
package p0;

import android.content.Context;

public final class a_2 {
    public final Context applicationContext;
    public final t0.f_2 messenger;

    public a_2(Context applicationContext, t0.f_2 messenger) {
        this.applicationContext = applicationContext;
        this.messenger = messenger;
    }
}
