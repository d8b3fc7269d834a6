/*
 * Two static helpers: one reports whether a package is installed, treating NameNotFoundException
 * from PackageManager as false. The other returns the text between the first and second "=".
 */
package com.cylerel.videomaker;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * For example, "key=value" gives "value" and "a=b=c" gives "b", while a string with no "="
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String parseValue(String value) {
        String[] strings = value.split("=");
        return strings[1].toString();
    }
}
