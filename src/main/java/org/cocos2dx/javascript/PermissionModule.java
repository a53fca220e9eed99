/*
 * Keeps the last Context passed to setContext in one static field shared by every caller.
 */
package org.cocos2dx.javascript;

import android.content.Context;

public class PermissionModule {
    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }
}
