/*
 * Immutable value record for one scan result: a device name that may be null, a signal strength
 * and a flag for whether a service is advertised. equals compares all three fields, and hashCode
 * folds them in the same order with multiplier 31, so equal records hash alike and can serve as
 * set or map keys. toString prints the three fields for logs.
 */
package app.platform;

import java.util.Objects;

public final class Advertisement {

    public final String name;
    public final int rssi;
    public final boolean advertisesService;

    public Advertisement(int rssi, String name, boolean advertisesService) {
        this.name = name;
        this.rssi = rssi;
        this.advertisesService = advertisesService;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Advertisement)) {
            return false;
        }
        Advertisement advertisement = (Advertisement) other;
        if (!Objects.equals(this.name, advertisement.name)) {
            return false;
        }
        if (this.rssi != advertisement.rssi) {
            return false;
        }
        return this.advertisesService == advertisement.advertisesService;
    }

    @Override
    public final int hashCode() {
        String name = this.name;
        // A null name contributes 0, so an advertisement without a name still hashes without
        // throwing.
        int firstHash = (name == null ? 0 : name.hashCode()) * 31;
        int hash = (Integer.hashCode(this.rssi) + firstHash) * 31;
        return Boolean.hashCode(this.advertisesService) + hash;
    }

    @Override
    public final String toString() {
        return "Advertisement(name=" + this.name + ", rssi=" + this.rssi + ", advertisesService=" + this.advertisesService + ")";
    }
}
