/*
 * Base of the Robolectric tests. Before each test it starts a BackendServer on a free port over a
 * fresh temporary folder, launches AppActivity through its full lifecycle and points the app's
 * HTTP calls at that server; after each test it stops the server. The helpers poll Robolectric's
 * captured log and drain the main looper each time, because the app reports results by logging and
 * by handing scripts to the JS bridge, whose messages are read under its tag.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Launches AppActivity from the manifest with the backend stand-in behind setHttpUrl. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected BackendServer server;
    protected AppActivity activity;

    @Before
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port; the server keeps its files in tmp's server
        // folder, which storedFile reads back.
        server = new BackendServer(0, tmp.newFolder("server"));
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.setHttpUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The message starting with prefix that is logged under tag once the main looper is idle, or null. */
    private static String logged(String tag, String prefix) {
        // Runs work posted to the main thread first, so a message posted from a worker thread is
        // logged before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    /** Waits until a message starting with prefix is logged under tag, and returns it. */
    protected static String awaitLog(String tag, String prefix) throws InterruptedException {
        // Tries up to 1000 times at 20 ms intervals, about 20 seconds, before failing the test.
        for (int i = 0; i < 1000; i++) {
            String message = logged(tag, prefix);
            if (message != null) {
                return message;
            }
            Thread.sleep(20);
        }
        fail("nothing logged under " + tag + " starting with " + prefix);
        // fail throws, so this return is never reached; Java still requires it.
        return null;
    }

    /** Waits until JS is handed a script starting with prefix, and returns it. */
    protected static String awaitJs(String prefix) throws InterruptedException {
        return awaitLog(Cocos2dxJavascriptJavaBridge.TAG, prefix);
    }

    /** The arguments of a JS call such as f("a", 1) or f('b'). */
    protected static JSONArray args(String script) throws JSONException {
        // Parses the text between the first '(' and the last ')' as a JSON array, for example
        // f("a", 1) gives ["a",1]. org.json also accepts the single-quoted strings.
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
    }

    /** The bytes that the backend stand-in stored under the URL it answered. */
    protected byte[] storedFile(String url) throws IOException {
        // Keeps the URL's last segment with its leading slash, so a URL ending in /x.wav maps to
        // server/x.wav under tmp.
        return Files.readAllBytes(new File(tmp.getRoot(), "server/" + url.substring(url.lastIndexOf('/'))).toPath());
    }

    /**
     * Checks once without waiting, for asserting that a script was never sent.
     */
    protected static boolean jsGot(String prefix) {
        return logged(Cocos2dxJavascriptJavaBridge.TAG, prefix) != null;
    }
}
