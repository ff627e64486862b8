package app.platform;

import android.os.Build;

import java.util.List;

public abstract class VendorCheck {
    public static final boolean isHuaweiOrHonor;

    static {
        // Computed once at class load. A match on either manufacturer or brand is enough.
        List vendors = B0.e_2.R(new String[] {Build.MANUFACTURER, Build.BRAND});
        boolean found = false;
        for (String vendor : (List<String>) vendors) {
            if (R0.i_2.Q(vendor, "huawei", true) || R0.i_2.Q(vendor, "honor", true)) {
                found = true;
                break;
            }
        }
        isHuaweiOrHonor = found;
    }
}
