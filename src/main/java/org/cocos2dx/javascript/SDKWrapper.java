/*
 * One shared instance holds the Context passed to init, and getContext returns it, which is null
 * until init has run. The view and lifecycle methods accept their arguments and do nothing, so
 * calling them in any order, or before init, has no effect.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * Keeps the context of the running activity. The project has no SDK plug-ins, so the lifecycle
 * calls that AppActivity hands on have nothing to forward to.
 */
public class SDKWrapper {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static SDKWrapper mInstance = new SDKWrapper();
    private Context mContext;

    public static SDKWrapper getInstance() {
        return mInstance;
    }

    /**
     * Each call replaces the stored Context, so the last caller wins.
     */
    public void init(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setGLSurfaceView(GLSurfaceView view, Context context) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onBackPressed() {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onDestroy() {}

    public void onNewIntent(Intent intent) {}

    public void onPause() {}

    public void onRestart() {}

    public void onRestoreInstanceState(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onStart() {}

    public void onStop() {}
}
