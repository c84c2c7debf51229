/*
 * Runs three checks in order and returns true at the first hit: the build tags, then a
 * file-existence probe of each SU_PATHS entry, then a PackageManager lookup of each ROOT_APPS
 * package. It returns false only after all of them miss, and it keeps no state between calls.
 */
package br.com.solrevan.solrevan.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Root detection: a test-keys build, an su binary in the usual places, or a root manager app.
 */
public class DeviceUtils {

    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/su/bin/su"};
    private static final String[] ROOT_APPS = {"eu.chainfire.supersu", "com.noshufou.android.su", "com.topjohnwu.magisk"};

    public boolean isDeviceRooted(Context context) {
        // Build.TAGS can be null, so the null test must come before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        PackageManager pm = context.getPackageManager();
        for (String app : ROOT_APPS) {
            try {
                // If this call returns, the package is installed; a missing package throws
                // NameNotFoundException instead.
                pm.getPackageInfo(app, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
