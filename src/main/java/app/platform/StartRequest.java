/*
 * Pairs an owner name with the channel result that must be answered for it. Equality and the hash
 * use both fields, so the same owner with a different callback counts as a distinct request.
 */
package app.platform;

import io.flutter.plugin.common.MethodChannel;

public final class StartRequest {
    public final String owner;
    public final MethodChannel.Result result;

    public StartRequest(String ownerName, MethodChannel.Result callback) {
        owner = ownerName;
        result = callback;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof StartRequest)) {
            return false;
        }

        StartRequest request = (StartRequest) other;
        return owner.equals(request.owner) && result.equals(request.result);
    }

    @Override
    public int hashCode() {
        // Both fields are dereferenced here and in equals, so both are expected to be non-null.
        return owner.hashCode() * 31 + result.hashCode();
    }

    @Override
    public String toString() {
        return "Start(owner=" + owner + ", result=" + result + ")";
    }
}
