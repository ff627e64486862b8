// Stand-in for Flutter's PluginRegistry.RequestPermissionsResultListener.
package plugin;

public interface PermissionResultListener {
    /** True if this listener handled the result. */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
