/*
 * Routes a permission result back to the upload fragment, which picks documents only when request
 * code 0 reports every requested permission granted.
 */
package app.tablelist;

import android.Manifest;

import permissions.dispatcher.PermissionUtils;

final class StoragePermissionHelper {
    private static final String[] READ_EXTERNAL_STORAGE_PERMISSION = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    static void onStoragePermissionResult(UploadTemplate1Fragment mFragment, int requestCode, int[] grantResults) {
        // request code 0 is the storage permission request
        if (requestCode == 0 && PermissionUtils.verifyPermissions(grantResults)) {
            mFragment.pickDocuments();
        }
    }
}
