// Stand-in for the Flutter shared_preferences plugin's backend: string writes into the context's preference store.
package tasks;

import android.content.Context;

import I.d_2;
import I.h_2;

public final class Repository {

    public final Context context;

    public Repository(Context context) {
        this.context = context;
    }

    public void updateString(String key, String value) {
        ContextHelper.deviceRegistry(context).d(new h_2(new SetStringAction(new d_2(key), value, null), null));
    }
}
