// Stand-in for the Flutter permission plugin's status helpers: a grant result as a status code, and the strictest of several.
package util;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Collection;

public final class ErrorHelper {

    private static final int DENIED = 0;
    private static final int GRANTED = 1;
    private static final int RESTRICTED = 2;
    private static final int LIMITED = 3;
    private static final int PERMANENTLY_DENIED = 4;

    private ErrorHelper() {
    }

    /**
     * A grant is GRANTED. A denial is DENIED while the activity may still show a rationale (the
     * user can be asked again), otherwise PERMANENTLY_DENIED; with no activity it is DENIED.
     */
    public static int toPermissionStatus(Activity activity, String permission, int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            return GRANTED;
        }
        if (activity == null || activity.shouldShowRequestPermissionRationale(permission)) {
            return DENIED;
        }
        return PERMANENTLY_DENIED;
    }

    /**
     * The strictest status, from permanently denied down to denied, restricted, limited, granted.
     * Nulls are skipped; null when there is no status at all.
     */
    public static Integer strictestStatus(Collection<Integer> statuses) {
        Integer strictest = null;
        for (Integer status : statuses) {
            if (status != null && (strictest == null || rank(status) > rank(strictest))) {
                strictest = status;
            }
        }
        return strictest;
    }

    private static int rank(int status) {
        switch (status) {
            case GRANTED:
                return 0;
            case LIMITED:
                return 1;
            case RESTRICTED:
                return 2;
            case DENIED:
                return 3;
            case PERMANENTLY_DENIED:
                return 4;
            default:
                throw new IllegalArgumentException("Unknown permission status " + status);
        }
    }
}
