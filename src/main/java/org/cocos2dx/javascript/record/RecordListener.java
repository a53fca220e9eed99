/*
 * Callback that AudioRecorder.stopRecord calls with the written WAV's path once writing succeeds.
 */
package org.cocos2dx.javascript.record;

public interface RecordListener {
    void onFinishRecord(String path);
}
