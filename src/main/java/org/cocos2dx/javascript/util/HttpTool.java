/*
 * Each public method starts a new thread that opens a connection through open, checks for status
 * 200 through checked, and then calls the listener. It calls onFinish with a result string, or
 * onError with any exception. host and token are static and read when a request runs, so a change
 * affects later calls. Listeners are always called on the worker thread, never on the caller's.
 */
package org.cocos2dx.javascript.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The app's calls to its backend; each runs on a thread of its own and answers the listener. */
public class HttpTool {
    public static String host = "";
    public static String token = "";
    /**
     * 15 seconds, applied to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * Any status other than 200, including other 2xx codes, becomes an IOException, so callers get
     * onError instead of reading an error body.
     */
    private static InputStream checked(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " from " + conn.getURL());
        }
        return conn.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until read returns -1 and leaves both streams open for the caller.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /** POSTs the form-encoded data to host + path with the token header. */
    public static void httpPost(final String path, final String data, final HttpCallbackListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // host and path are joined as they are, so the slash between them must come
                    // from one of them.
                    HttpURLConnection conn = open(host + path, "POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("token", token);
                    OutputStream out = conn.getOutputStream();
                    // Writing the body sends the request; the response code is only read
                    // afterwards in checked.
                    out.write(data.getBytes("UTF-8"));
                    out.close();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = checked(conn);
                    copy(in, body);
                    in.close();
                    // Inside the try, so an exception thrown by onFinish itself also ends in
                    // onError.
                    listener.onFinish(body.toString("UTF-8"));
                } catch (Exception e) {
                    listener.onError(e);
                }
            }
        }).start();
    }

    /** Answers the size in bytes of the file at url. */
    public static void zipContentSize(final String url, final HttpCallbackListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A HEAD reply has no body, so the size comes from Content-Length; when the
                    // server sends none, getContentLengthLong gives -1 and "-1" is reported.
                    HttpURLConnection conn = open(url, "HEAD");
                    checked(conn).close();
                    listener.onFinish(String.valueOf(conn.getContentLengthLong()));
                } catch (Exception e) {
                    listener.onError(e);
                }
            }
        }).start();
    }

    /** Downloads the zip at url and unpacks it into savePath + bundleName + "/". */
    public static void downloadZip(final String url, final String bundleName, final String savePath,
                                   final HttpCallbackListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This method does not empty the folder; each entry overwrites any file of the
                    // same name.
                    File dir = new File(savePath + bundleName + "/");
                    ZipInputStream zip = new ZipInputStream(checked(open(url, "GET")));
                    // Each entry name is resolved under dir in stream order; parent folders are
                    // made for files that come before their folder entry.
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        File file = new File(dir, entry.getName());
                        if (entry.isDirectory()) {
                            file.mkdirs();
                            continue;
                        }
                        file.getParentFile().mkdirs();
                        OutputStream out = new FileOutputStream(file);
                        // Reads only the current entry, since ZipInputStream returns -1 at the end
                        // of each one.
                        copy(zip, out);
                        out.close();
                    }
                    zip.close();
                    // Reports the unpack folder's path only after every entry is written.
                    listener.onFinish(dir.getPath());
                } catch (Exception e) {
                    listener.onError(e);
                }
            }
        }).start();
    }
}
