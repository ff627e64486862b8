/*
 * Immutable pair of flags saying whether the microphone, the ticks or both are wanted, compared by
 * value so it can serve as a hash key.
 */
package app.platform;

public final class Owner {
    public final boolean microphone;
    public final boolean ticks;

    public Owner(boolean micRequested, boolean ticksRequested) {
        microphone = micRequested;
        ticks = ticksRequested;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Owner)) {
            return false;
        }

        if (microphone != ((Owner) other).microphone) {
            return false;
        }

        return ticks == ((Owner) other).ticks;
    }

    @Override
    public int hashCode() {
        // Computes 31 times hash(microphone) plus hash(ticks). Boolean.hashCode gives 1231 for
        // true and 1237 for false, so all four combinations hash differently.
        int hash = Boolean.hashCode(microphone) * 31;
        return Boolean.hashCode(ticks) + hash;
    }

    @Override
    public String toString() {
        return "Owner(microphone=" + microphone + ", ticks=" + ticks + ")";
    }
}
