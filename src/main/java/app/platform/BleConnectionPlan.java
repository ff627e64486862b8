/*
 * Immutable bundle of three connection settings: the MTU to request, a default-MTU compatibility
 * flag and whether MTU negotiation runs before service discovery. Equality compares all three, and
 * the hash folds them in field order with multiplier 31, so plans with the same settings are
 * interchangeable as keys. toString lists the settings by name.
 */
package app.platform;

public final class BleConnectionPlan {

    public final boolean defaultMtuCompatibility;
    public final boolean mtuBeforeDiscovery;
    public final int requestedMtu;

    /**
     * The requested MTU is the first constructor argument, although it is the last field in
     * equals, hashCode and toString, so callers must pass it first.
     */
    public BleConnectionPlan(int requestedMtu, boolean defaultMtuCompatibility, boolean mtuBeforeDiscovery) {
        this.defaultMtuCompatibility = defaultMtuCompatibility;
        this.mtuBeforeDiscovery = mtuBeforeDiscovery;
        this.requestedMtu = requestedMtu;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BleConnectionPlan)) {
            return false;
        }
        BleConnectionPlan plan = (BleConnectionPlan) other;
        if (this.defaultMtuCompatibility != plan.defaultMtuCompatibility) {
            return false;
        }
        if (this.mtuBeforeDiscovery != plan.mtuBeforeDiscovery) {
            return false;
        }
        return this.requestedMtu == plan.requestedMtu;
    }

    @Override
    public final int hashCode() {
        int first = Boolean.hashCode(this.defaultMtuCompatibility) * 31;
        int second = (Boolean.hashCode(this.mtuBeforeDiscovery) + first) * 31;
        return Integer.hashCode(this.requestedMtu) + second;
    }

    @Override
    public final String toString() {
        return "BleConnectionPlan(defaultMtuCompatibility=" + this.defaultMtuCompatibility + ", mtuBeforeDiscovery=" + this.mtuBeforeDiscovery + ", requestedMtu=" + this.requestedMtu + ")";
    }
}
