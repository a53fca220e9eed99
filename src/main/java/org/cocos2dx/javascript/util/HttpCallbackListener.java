/*
 * Receives either the response text or the exception of each HttpTool call, on the worker thread
 * that made it.
 */
package org.cocos2dx.javascript.util;

public interface HttpCallbackListener {
    void onFinish(String response);

    void onError(Exception e);
}
