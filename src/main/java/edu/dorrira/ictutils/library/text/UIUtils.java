/*
 * Tells whether the device runs KitKat (API 19) or later.
 */
package edu.dorrira.ictutils.library.text;

import android.os.Build;

public class UIUtils {

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
