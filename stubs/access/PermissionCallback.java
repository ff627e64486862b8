// Stand-in for the Flutter permission plugin's request callback: holds the reply that receives the results.
package access;

public final class PermissionCallback {

    /** The reply wrapper (an operation.OperationCallback) answered with the results. */
    public final Object target;

    public PermissionCallback(Object target) {
        this.target = target;
    }
}
