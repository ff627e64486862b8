// Stand-in for the Flutter permission plugin's main-thread reply: answers the wrapped reply on the main looper.
package operation;

import android.os.Handler;
import android.os.Looper;

import app.platform.CharacteristicTask;
import app.platform.ResultPost;
import io.flutter.plugin.common.MethodChannel;

public final class OperationCallback implements MethodChannel.Result {

    /** The wrapped reply; parent and delegate are the same object. */
    public final MethodChannel.Result parent;
    public final MethodChannel.Result delegate;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public OperationCallback(MethodChannel.Result reply) {
        this.parent = reply;
        this.delegate = reply;
    }

    @Override
    public void notImplemented() {
        handler.post(() -> parent.notImplemented());
    }

    @Override
    public void error(String code, String message, Object details) {
        handler.post(new CharacteristicTask(this, code, message, details, 2));
    }

    @Override
    public void success(Object value) {
        handler.post(new ResultPost(5, this, value));
    }
}
