/*
 * Reports a display cutout only when insets exist, the device runs API 28 or later, where
 * getDisplayCutout exists, and that call returns non-null.
 */
package org.cocos2dx.javascript.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

public class NotchUtil {
    /** Whether the window's insets show a display cutout; false before the view is attached. */
    public static boolean IsNotchScreen(Activity activity, WindowInsets insets) {
        return insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && insets.getDisplayCutout() != null;
    }
}
