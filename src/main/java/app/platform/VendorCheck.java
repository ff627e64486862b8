/*
 * Computes once, at class load, whether Build.MANUFACTURER or Build.BRAND contains huawei or
 * honor.
 */
package app.platform;

import android.os.Build;

import java.util.List;

public abstract class VendorCheck {
    public static final boolean isHuaweiOrHonor;

    static {
        List vendors = kotlin.collections.CollectionsKt.listOf(new String[] {Build.MANUFACTURER, Build.BRAND});
        boolean found = false;
        for (String vendor : (List<String>) vendors) {
            // Matches substrings and ignores case, so either field alone is enough.
            if (kotlin.text.StringsKt.contains(vendor, "huawei", true) || kotlin.text.StringsKt.contains(vendor, "honor", true)) {
                found = true;
                break;
            }
        }
        isHuaweiOrHonor = found;
    }
}
