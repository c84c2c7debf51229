// Stand-in (stubs/): small working replacement of support-v13 FragmentCompat (not served); hands permission calls to the framework Fragment.
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {
    protected FragmentCompat() {
    }

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}
