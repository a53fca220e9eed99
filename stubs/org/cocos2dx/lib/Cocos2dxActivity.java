/*
 * Stand-in for the Cocos2d-x engine's Java activity. The engine itself (a native JS engine and a
 * GL renderer) is not part of this project: this activity only makes the edit box, shows the view
 * that onCreateView() returns and runs "GL thread" tasks on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;
    public Cocos2dxEditBox mEditBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mEditBox = new Cocos2dxEditBox();
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public static Context getContext() {
        return sContext;
    }

    // There is no GL thread without the engine: the task runs on the UI thread.
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
