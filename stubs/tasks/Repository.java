// Stand-in for the Flutter shared_preferences plugin's backend: string writes into the context's preference store.
package tasks;

import android.content.Context;

public final class Repository {

    public final Context context;

    public Repository(Context context) {
        this.context = context;
    }

    public void updateString(String key, String value) {
        ContextHelper.deviceRegistry(context).edit(new PreferenceEdit(new SetStringAction(new PreferenceKey(key), value, null), null));
    }
}
