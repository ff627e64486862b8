package app.support;

import app.platform.BleConnectionPlan;

/**
 * The connection plan for each attempt. The first attempt proves the link at the default MTU with
 * a zero-intensity probe, so no MTU is requested; the retry discovers services first and then
 * requests MTU 64.
 */
public final class ConnectionPolicy {
    public static BleConnectionPlan forAttempt(int attempt) {
        return attempt == 1 ? new BleConnectionPlan(247, true, false) : new BleConnectionPlan(64, false, false);
    }
}
