/*
 * Pairs a device handle of any type with an Advertisement. Two entries are equal only when both
 * the handle and every advertisement field match, which lets entries be deduplicated in hashed
 * collections.
 */
package app.platform;

import java.util.Objects;

public final class AdvertisementEntry {

    public final Object device;
    public final Advertisement advertisement;

    public AdvertisementEntry(Object device, Advertisement advertisement) {
        this.device = device;
        this.advertisement = advertisement;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AdvertisementEntry)) {
            return false;
        }
        AdvertisementEntry entry = (AdvertisementEntry) other;
        if (!Objects.equals(this.device, entry.device)) {
            return false;
        }
        return Objects.equals(this.advertisement, entry.advertisement);
    }

    @Override
    public final int hashCode() {
        // The hash is the handle's hash times 31 plus the advertisement's hash, with a null handle
        // counting as 0.
        int firstHash = (this.device == null ? 0 : this.device.hashCode()) * 31;
        return firstHash + this.advertisement.hashCode();
    }

    @Override
    public final String toString() {
        return "Entry(handle=" + this.device + ", advertisement=" + this.advertisement + ")";
    }
}
