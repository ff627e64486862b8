// Stand-in for the Flutter permission plugin's pending request: how many results are still due, and the statuses so far.
package access;

import android.app.Activity;

import java.util.HashMap;

import util.ErrorHelper;

public final class PermissionRequest {

    public int remaining;
    /** Permission group code to status code. */
    public HashMap<Integer, Integer> results = new HashMap<>();
    public Activity activity;
    public PermissionCallback callback;

    public PermissionRequest(Activity activity, int remaining, PermissionCallback callback) {
        this.activity = activity;
        this.remaining = remaining;
        this.callback = callback;
    }

    /** The status the activity holds now for group 9 (photos) or 32 (videos). */
    public Integer statusFor(int group) {
        String permission;
        if (group == 9) {
            permission = "android.permission.READ_MEDIA_IMAGES";
        } else if (group == 32) {
            permission = "android.permission.READ_MEDIA_VIDEO";
        } else {
            throw new IllegalArgumentException("No current status for permission group " + group);
        }
        return ErrorHelper.toPermissionStatus(activity, permission, activity.checkSelfPermission(permission));
    }
}
