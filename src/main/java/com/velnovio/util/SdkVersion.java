/*
 * True only on exactly API level 10; levels 9 and 11 both return false.
 */
package com.velnovio.util;

import android.os.Build;

public class SdkVersion {
    public static boolean isApiLevel10() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1;
    }
}
