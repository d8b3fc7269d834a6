/*
 * Wraps one runtime permission check so that callers need only a Context; it checks the permission
 * and never requests it.
 */
package com.cylerel.videomaker.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionHelper {
    /**
     * True when read storage permission is held, the check the permission screen makes too.
     */
    public static boolean hasPermission(Context context) {
        // Only READ_EXTERNAL_STORAGE is checked, and any result other than PERMISSION_GRANTED
        // gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
