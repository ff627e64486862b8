/*
 * Runs six preference tasks directly against a Repository over the Robolectric application, then
 * reads each key back from ContextHelper.deviceRegistry(context).preferences to check what was
 * stored.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each task stores its value in the context's preference store, where a later read sees it. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceTasksTest {
    @Test
    public void eachTaskStoresItsValue() {
        Context context = RuntimeEnvironment.getApplication();
        Repository repository = new Repository(context);
        // A suspend function called from Java needs a Continuation, and this one ignores any
        // resumption, so the asserts below hold only if each task finishes without suspending.
        Continuation<Unit> caller = new Continuation<Unit>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object result) {}
        };
        // A suspended call would return COROUTINE_SUSPENDED instead of Unit, so this assert also
        // shows that the save completed on this thread.
        assertEquals(Unit.INSTANCE, new SaveStringTask(repository, "name", "Pulse").run(caller));
        new ClearStringTask(repository, "cleared", "").run(caller);
        new RemoveStringTask(repository, "removed", "gone").run(caller);
        new SetDoubleTask("gain", repository, 0.75).run(caller);
        new SetFlagTask("haptics", repository, true).run(caller);
        new SetLongTask("lastSync", repository, 1_700_000_000_000L).run(caller);

        SharedPreferences store = ContextHelper.deviceRegistry(context).preferences;
        assertEquals("Pulse", store.getString("name", null));
        assertEquals("", store.getString("cleared", null));
        assertEquals("gone", store.getString("removed", null));
        // The test expects the double to be stored as its raw bits under a long entry, and a
        // missing key's default 0 would decode to 0.0.
        assertEquals(0.75, Double.longBitsToDouble(store.getLong("gain", 0)), 0);
        assertTrue(store.getBoolean("haptics", false));
        assertEquals(1_700_000_000_000L, store.getLong("lastSync", 0));
    }
}
