/*
 * Stand-in for PermissionsDispatcher's PermissionUtils (org.permissionsdispatcher is not served
 * here). Only verifyPermissions, which the app calls on a permission result.
 */
package permissions.dispatcher;

import android.content.pm.PackageManager;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** True when there is at least one result and every result is PERMISSION_GRANTED. */
    public static boolean verifyPermissions(int... grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
