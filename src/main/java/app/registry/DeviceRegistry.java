package app.registry;

import app.platform.Advertisement;
import app.platform.AdvertisementEntry;

import java.util.LinkedHashMap;

/**
 * The devices seen by the current scan, by address. A result is worth an event only when it
 * changes what is known of the device.
 */
public final class DeviceRegistry {
    public final int kind;
    public final LinkedHashMap entries = new LinkedHashMap();

    public DeviceRegistry(int kind) {
        this.kind = kind;
    }

    /**
     * Records the result and returns the advertisement to send, or null when it is unchanged. The
     * advertised name wins over the device name; with neither, the name seen before is kept.
     */
    public Advertisement register(String address, Object scanResult, String advertisedName, String deviceName, int rssi, boolean match) {
        String name = advertisedName != null && !advertisedName.trim().isEmpty() ? advertisedName : deviceName;
        AdvertisementEntry previous = (AdvertisementEntry) entries.get(address);
        if (name == null && previous != null) {
            name = previous.advertisement.name;
        }
        Advertisement advertisement = new Advertisement(rssi, name, match);
        entries.put(address, new AdvertisementEntry(scanResult, advertisement));
        return previous != null && previous.advertisement.equals(advertisement) ? null : advertisement;
    }
}
