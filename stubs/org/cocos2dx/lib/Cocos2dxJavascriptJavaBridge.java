/*
 * Stand-in for the Cocos2d-x engine's JS bridge. There is no JS engine here: each script that the
 * game would run is logged under the tag "evalString".
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "evalString";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
