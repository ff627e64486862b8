// Stand-in for the Flutter permission plugin's main-thread reply: answers the wrapped reply on the main looper.
package operation;

import android.os.Handler;
import android.os.Looper;

import app.platform.CharacteristicTask;
import app.platform.ResultPost;

public final class OperationCallback implements f0.j_2 {

    /** The wrapped reply; parent and delegate are the same object. */
    public final f0.j_2 parent;
    public final f0.j_2 delegate;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OperationCallback(f0.j_2 reply) {
        this.parent = reply;
        this.delegate = reply;
    }

    @Override
    public void a() {
        handler.post(() -> parent.a());
    }

    @Override
    public void b(String code, String message, Object details) {
        handler.post(new CharacteristicTask(this, code, message, details, 2));
    }

    @Override
    public void c(Object value) {
        handler.post(new ResultPost(5, this, value));
    }
}
