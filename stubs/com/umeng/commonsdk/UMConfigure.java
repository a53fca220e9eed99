/* Stand-in for the analytics SDK's set-up: it logs what init is given under the tag "UMConfigure". */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init " + appKey + " channel " + channel + " deviceType " + deviceType);
    }
}
