/*
 * Hosts the Cocos2d-x JavaScript game and gives the script static bridge methods for recording and
 * scoring speech, taking or picking photos, uploading images and OCR, asking for permissions,
 * changing orientation and sending analytics events. Every result goes back to the script through
 * runJsCode, which queues a script string on the GL thread. The methods share static state. appAct
 * is set in onCreate and is dereferenced by almost every entry point. audio_path is written by the
 * record and clip flows and read by playSound. mImageUri, imageFile and camaraType are set by
 * takePhoto and read when the camera returns in onActivityResult. All requests go through HttpTool
 * with relative paths, so setHttpUrl and the token setters must run first. Several failed posts
 * are sent again with the same body every 2000 ms.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.record.Audio;
import org.cocos2dx.javascript.record.AudioEditUtil;
import org.cocos2dx.javascript.record.AudioRecorder;
import org.cocos2dx.javascript.record.FileUtil;
import org.cocos2dx.javascript.record.RecordListener;
import org.cocos2dx.javascript.util.HttpCallbackListener;
import org.cocos2dx.javascript.util.HttpTool;
import org.cocos2dx.javascript.util.Md5Util;
import org.cocos2dx.javascript.util.NotchUtil;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {    
    /**
     * Path that playSound plays. stopRecord first stores the raw recording here, then the clip
     * flows replace it with the path of the last clipped wav file.
     */
    public static String audio_path;
    /**
     * Routing flag set by takePhoto. In onActivityResult, "1" sends the captured photo to OCR
     * through getCardData and "2" returns its path through selectPhotoCallback; any other value
     * does nothing with the photo.
     */
    public static String camaraType = "";
    /**
     * Output location handed to the camera app. onActivityResult reads the full-size picture back
     * from here because the capture intent writes to this URI and does not return the image in its
     * result intent.
     */
    private static Uri mImageUri;
    private static Window m_win;
    /**
     * Set only in onCreate, and only when this instance is the task root. The static bridge
     * methods all go through it, so calling them before that point fails with a
     * NullPointerException.
     */
    public static AppActivity appAct;
    /**
     * Temp file behind mImageUri. Its absolute path is used to read the EXIF rotation, which a
     * content URI cannot provide.
     */
    private static File imageFile;
    /**
     * One player reused for every playback. It is created on first use and reset before each new
     * source.
     */
    private static MediaPlayer mMediaPlayer;
    public static File audioFile;
    public static boolean isRecoding = false;
    public static MediaRecorder mMediaRecorder;
    public static String mDirString;
    /**
     * Request codes. CAMERA and ALBUM come back through onActivityResult. RECORD_AUDIO, STORAGE
     * and AUTH_CAMERA come back through onRequestPermissionsResult and are reported to the script.
     * PERMISSION_REQUEST is the startup request.
     */
    private static final int RECORD_AUDIO = 11;
    private static final int CAMERA = 1;
    private static final int ALBUM = 2;
    private static final int STORAGE = 111;
    private static final int AUTH_CAMERA = 1002;
    /**
     * Holds only the file name of the capture file, not its directory, and is not the path that is
     * reported back to the script.
     */
    private static String photoPath="";
    private static String picFileFullName="";
    /**
     * Startup permission set read by checkPermission. startRecordAuth and startStorageAuth
     * overwrite this array, so a later checkPermission call checks only the last array they
     * assigned.
     */
    private static String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET
    };
    /**
     * Scratch list shared by every permission check. It is cleared and rebuilt each time, so it
     * only reflects the most recent check.
     */
    private static List<String> mPermissionList = new ArrayList<>();
    private static final int PERMISSION_REQUEST = 1000;
    /**
     * Cached status bar height in pixels, where 0 means not yet found. If the lookup fails the
     * value stays 0 and the next call tries again.
     */
    public static double statusBarHeight = 0;
    /**
     * When true, the back key leaves the activity. When false, the key is handed to the script's
     * returnToPreviousPage.
     */
    public static boolean isMainPage = true;
    /**
     * Instance field, reached only through appAct. startRecord fills it from the singleton, so
     * prepareRecord, stopRecord and stopRecord2 need startRecord to have run first.
     */
    AudioRecorder audioRecorder = null;

    /**
     * Compresses the bitmap to JPEG at quality 30 and returns single-line Base64 (NO_WRAP adds no
     * newlines). It returns null for a null bitmap or when an IOException occurs.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                baos.flush();
                baos.close();

                // Reading the bytes after close still works because closing a
                // ByteArrayOutputStream has no effect on its buffer.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("pickImg","io exception111");
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                Log.i("pickImg","io exception222");
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Asks at once for every entry in the current permissions array that is not yet granted, using
     * PERMISSION_REQUEST. When all are granted it asks for nothing, and onRequestPermissionsResult
     * is not called.
     */
    private void checkPermission() {
        // 权限列表只需要放入用户没有授权的权限即可
        mPermissionList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }

        if (!mPermissionList.isEmpty()) {
            String[] strings = mPermissionList.toArray(new String[mPermissionList.size()]);
            //请求授权
            ActivityCompat.requestPermissions(this,
                    strings,
                    PERMISSION_REQUEST);
        }
    }

    // 通过日期新建一个临时文件的方法 ---用于缓存拍照下来的图片
    private static File createImageFile() {
        // 新建文件信息
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has second resolution, but createTempFile inserts random digits between
        // this prefix and ".jpg", so two captures in the same second still get different files.
        String imageFileName = "images_" + timeStamp + "_";
        // 获取应用专属的图片目录
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File tempFile = null;
        try {
            // 信息 + 随机 + 后缀名 + 路径 = 新的文件地址
            tempFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            Log.e("创建的图片文件", imageFileName);
            return tempFile;

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, so null is returned here and takePhoto then skips
        // launching the camera.
        return tempFile;
    }


    /**
     * Scores a finished recording on a background thread because clipping, Base64 and URL encoding
     * are all slow. The form body carries expectation, the clip windows base64_list_0 onward,
     * type=0, name and timestamp, and is posted to inference_engine_formal. The raw response
     * always reaches onRecordCheckResult. Unless the name contains "levelpass", a 0.20–2.20 clip
     * is also uploaded through postAudio with duration 2000. A network error schedules the same
     * body again after 2000 ms with the same listener, so the retries continue until one request
     * succeeds.
     */
    public static void cutAudio(final int ch_id, final String name, final String typeName, final String sort, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("cutAudio", "expection: " + typeName);
                    File file = new File(path);
                    String temp = file.getName();
                    // Strips the extension to get the base name that AudioEditUtil uses to name
                    // the clips, e.g. "rec_01.wav" gives "rec_01". A name without a dot makes
                    // lastIndexOf return -1 and substring throw, which the outer catch logs.
                    final String fileName = temp.substring(0, temp.lastIndexOf('.'));
                    // Reset before the batch. The audio_path built after the cuts adds the value
                    // cut_index has by then, which selects the file of the last cut.
                    AudioEditUtil.cut_index=0;
                    float f = 0.20f;
                    String mString = "expectation=" + URLEncoder.encode(typeName, "UTF-8");
                    // Sliding windows of length 1.06 that start every 0.20. The starts are 0.20,
                    // 0.40, 0.60, 0.80 and 1.00, which give windows up to 2.06. When f compares
                    // equal to 1.20f it is moved back to 1.14f, so the last window is 1.14–2.20
                    // and ends with the full clip cut later.
                    for (int i = 0; f <= 1.20f; i++, f += 0.20f) {
                        if(f==1.20f){
                            f = 1.14f;
                        }
                        String waveData = AudioEditUtil.cutAudio(fileName, path, f, f + 1.06f);
                        String waveName = "base64_list_" + i + "=";
                        mString += "&" + waveName + URLEncoder.encode(waveData, "UTF-8");
                    }
                    mString += "&type=" + 0;
                    mString += "&name=" + name;
                    long startTime = new Date().getTime();
                    Log.e("cutAudio", "begin--" + startTime);
                    // Epoch milliseconds taken just before the post. It is also logged so that it
                    // can be matched with the finish time in onFinish.
                    mString += "&timestamp=" + startTime;
                    final String webData = mString;
                    HttpTool.httpPost("api/course/inference_engine_formal", webData, new HttpCallbackListener() {
                        @Override
                        public void onFinish(String response) {
                            long lastTime = new Date().getTime();
                            Log.e("cutAudio_onFinish", lastTime + "    " + response);

                            try {
                                // JSONObject.quote turns the body into a valid JavaScript string
                                // literal, so quotes or newlines in the response cannot break the
                                // evaluated script.
                                runJsCode("onRecordCheckResult(" + JSONObject.quote(response) + ");");
                                // Level-pass checks stop after reporting, so no audio is uploaded
                                // for them.
                                if(name.indexOf("levelpass")!=-1){
                                    return;
                                }

                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject data = jsonObject.optJSONObject("data");
                                if(data == null){
                                    data = jsonObject.put("data", new JSONObject());
                                }
                                // getInt throws when "code" is missing, and the catch below then
                                // skips the upload. A code other than 200 still uploads the clip,
                                // with result_percent set to "0" and result_object set to "o1".
                                if(jsonObject.getInt("code")!=200){
                                    data.put("result_percent", "0");
                                    data.put("result_object", "o1");
                                }
                                // One continuous 0.20–2.20 clip, separate from the scoring
                                // windows, which is the audio that is stored and played back.
                                String waveData = AudioEditUtil.cutAudio(fileName, path, 0.20f, 2.20f);
                                audio_path = Environment.getExternalStorageDirectory().getAbsolutePath()
                                        + FileUtil.AUDIO_WAV_BASEPATH + fileName + "_cut_" + AudioEditUtil.cut_index +".wav";
                                postAudio(ch_id, name, typeName, sort, 2000f, data.optString("result_percent", null),
                                        data.optString("result_object", null), waveData);

                            } catch (Exception e) {
                                Log.e("cutAudio", e.toString());
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e("cutAudio_onError", e.toString());
                            // Keeps a reference to this listener so the delayed retry reports to
                            // the same callbacks. A new Timer, and so a new thread, is created for
                            // every failure.
                            final HttpCallbackListener listener = this;
                            TimerTask task =
                                    new TimerTask() {
                                        public void run() {
                                            HttpTool.httpPost("api/course/inference_engine_formal", webData, listener);
                                        }
                                    };
                            new Timer().schedule(task, 2000);
                            // Runs right away, while the retry waits 2000 ms, so the script can
                            // show a network problem before the retry result comes in.
                            runJsCode("networkErrorStatus();");
                        }
                    });
                } catch (Exception e) {
                    Log.e("cutAudio", e.toString());
                }
            }
        }).start();
    }
    /**
     * Debug variant of cutAudio. It sends the same sliding windows plus one full 0.20–2.20 clip
     * and an of_person field to debuginferenceengine. The response or the error text goes to
     * onRecordTestCheckResult without retrying. A failure while building the body is reported to
     * onRecordCheckResult instead.
     */
    public static void cutAudio2(final int ch_id, final String name, final String expectation, final String sort, final String person, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    String temp = file.getName();
                    final String fileName = temp.substring(0, temp.lastIndexOf('.'));
                    AudioEditUtil.cut_index=0;
                    float f = 0.20f;
                    String mString = "expectation=" + URLEncoder.encode(expectation, "UTF-8");
                    // Declared outside the loop so that after the loop it holds the number of
                    // windows and gives the index of the extra full clip. For example, six windows
                    // 0–5 put the full clip at base64_list_6.
                    int i = 0;
                    for (; f <= 1.20f; i++, f += 0.20f) {
                        if(f==1.20f){
                            f = 1.14f;
                        }
                        String waveData = AudioEditUtil.cutAudio(fileName, path, f, f + 1.06f);
                        String waveName = "base64_list_" + i + "=";
                        mString += "&" + waveName + URLEncoder.encode(waveData, "UTF-8");
                    }
                    String waveData = AudioEditUtil.cutAudio(fileName, path, 0.20f, 2.20f);
                    // Only this clip gets the data URI prefix. The window clips are sent as bare
                    // Base64.
                    mString += "&base64_list_" + i + "=" + URLEncoder.encode("data:audio/x-wav;base64,"+waveData, "UTF-8");
                    mString += "&of_person=" + person;
                    mString += "&name=" + name;
                    long startTime = new Date().getTime();
                    Log.e("cutAudio2", "begin--" + startTime);
                    HttpTool.httpPost("api/index/debuginferenceengine", mString, new HttpCallbackListener() {
                        @Override
                        public void onFinish(String response) {
                            long lastTime = new Date().getTime();
                            Log.e("cutAudio2", lastTime + "    " + response);
                            // Set only after a response arrives, so playback before then still
                            // uses the raw recording path that stopRecord2 stored.
                            audio_path = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + FileUtil.AUDIO_WAV_BASEPATH + fileName + "_cut_" + AudioEditUtil.cut_index +".wav";
                            runJsCode("onRecordTestCheckResult(" + JSONObject.quote(response) + ");");
                        }

                        @Override
                        public void onError(Exception e) {
                            runJsCode("onRecordTestCheckResult(" + JSONObject.quote(e.toString()) + ");");
                            Log.e("cutAudio2", e.toString());
                        }
                    });
                } catch (Exception e) {
                    runJsCode("onRecordCheckResult(" + JSONObject.quote(e.toString()) + ");");
                    Log.e("cutAudio2", e.toString());
                }
            }
        }).start();
    }
    /**
     * Reads the whole file into a buffer sized by file.length() and returns single-line Base64. It
     * returns null when the file is missing or reading fails, and callers then concatenate that
     * null into their request bodies.
     */
    public static String fileToBase64(String path) {
        String base64 = null;
        InputStream in = null;

        File file = new File(path);
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            in.read(bytes);
            in.close();
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            Log.e("imageToBase64完成", "base64.length:" + base64.length());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("fileToBase64失败：", "找不到文件:" + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return base64;
    }
    /**
     * Same as fileToBase64, but the buffer size comes from in.available(). The stream is closed
     * after a successful read.
     */
    public static String fileToBase642(InputStream in) {
        String base64 = null;
        try {
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            in.close();
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            Log.e("imageToBase64完成", "base64.length:" + base64.length());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return base64;
    }
    /**
     * Reads the UMENG_CHANNEL meta-data from the manifest. It returns null when the value is empty
     * or missing, or when any lookup step throws, including missing meta-data. onCreate passes
     * that null straight to UMConfigure.init.
     */
    private String getChannel() {
        ApplicationInfo info = null;
        try {
            PackageManager pm = getPackageManager();
            info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String msg = info.metaData.getString("UMENG_CHANNEL");
            Log.e("appactivity-------", "getChannel  " + msg);
            if (!TextUtils.isEmpty(msg)) {
                return msg;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Takes a photo only when storage and camera permissions are already granted. Otherwise it
     * requests the missing ones with AUTH_CAMERA and stops there. The outcome then reaches the
     * script as onAuthResult, so the script has to call this method again after a grant.
     */
    public static void getCamera(String flag){
        //要检查的权限数组
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        List<String> permissionList = new ArrayList<>();
        //逐个判断是否已经拥有权限，并将没有的权限加入到列表中
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(appAct, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        //没有权限，就去申请
        if (permissionList.size() != 0) {
            String[] strings = permissionList.toArray(new String[permissionList.size()]);
            //请求授权
            ActivityCompat.requestPermissions(appAct,
                    strings,
                    AUTH_CAMERA);
        }else{
            takePhoto(flag);
        }
    }

    /**
     * 从相册选择图片
     */
    public static void getImgData() {
        // The picked image comes back in onActivityResult under ALBUM, where its path is passed to
        // selectPhotoCallback.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        appAct.startActivityForResult(intent, ALBUM);
    }

    /**
     * Turns a content URI into a file path. If the query throws or returns no cursor, the URI's
     * own path is used. Otherwise the path is the DATA column of the first row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        String data = contentUri.getPath();
        try {
            cursor = getContentResolver().query(contentUri, null, null, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            data = cursor.getString(index);
            cursor.close();
        }


        return data;
    }

    /**
     * The response is put into the script without quotes, so it has to be a numeric literal. A
     * failure reports -1 for the same url.
     */
    public static void getResourceSize(final String url){
        HttpTool.zipContentSize(url, new HttpCallbackListener() {
            @Override
            public void onFinish(String response) {
                runJsCode("getResourseSize("+ response + ",'" + url + "');");
            }

            @Override
            public void onError(Exception e) {
                Log.e("getResourseSize2",e.toString());
                runJsCode("getResourseSize(-1,'" + url + "');");
            }
        });
    }

    /**
     * Returns the device id and MAC from the analytics SDK in slots 0 and 1. A slot stays null
     * when the context is null or the SDK throws.
     */
    public static String[] getTestDeviceInfo(Context context){
        String[] deviceInfo = new String[2];
        if (context != null) {
            try {
                deviceInfo[0] = DeviceConfig.getDeviceIdForGeneral(context);
                deviceInfo[1] = DeviceConfig.getMac(context);
            } catch (Exception e) {
            }
        }
        Log.i("getTestDeviceInfo", String.valueOf(deviceInfo[0]));
        Log.i("getTestDeviceInfo", String.valueOf(deviceInfo[1]));
        return deviceInfo;
    }

    public static void imageToBase64(String path) {
        fileToBase64(path);
    }

    /**
     * savePath is joined directly to bundleName, so it must end with a separator. The old bundle
     * folder is deleted first so that files from an earlier download cannot mix with the new ones.
     */
    public static void loadBundleZip(String url, final String bundleName, String savePath) {
        File dirFile = new File(savePath + bundleName + "/");
        Log.e("loadBundleZip", "dirFile: " + dirFile);
        FileUtil.deleteFile(dirFile);
        HttpTool.downloadZip(url, bundleName, savePath, new HttpCallbackListener() {
            @Override
            public void onFinish(String response) {
                Log.e("loadBundleZip1", "onFinish: " + response);
                // 1 tells the script the download finished. The error path below reports 0 for the
                // same bundle name.
                runJsCode("bundleZipCallback('" + bundleName + "', 1);");
            }

            @Override
            public void onError(Exception e) {
                String error = e.toString();
                Log.e("loadBundleZip1", error);
                runJsCode("bundleZipCallback('" + bundleName + "', 0);");
            }
        });
    }

    /**
     * Stores the request token for later posts and resumes the recorder created by startRecord,
     * which must already exist.
     */
    public static void prepareRecord(String mDirString, String token){
        HttpTool.token = token;
        appAct.audioRecorder.continueRecord(null);
        Log.e("record：","正在录音：成功");

    }

    /**
     * Maps the EXIF orientation to clockwise degrees: 90, 180 or 270. Any other value, including
     * the mirrored orientations, and any read error give 0.
     */
    public static int readPictureDegree(String path) {
        int degree  = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.e("TAG", "原图被旋转角度： ========== " + orientation);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }


    /**
     * The script engine may only be touched on the GL thread, so the call is queued there. The
     * method returns before the script runs, and calls run in the order they were queued.
     */
    public static void runJsCode(final String script) {
        appAct.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    /**
     * Finds the status bar height by reflecting on the internal dimension class. It caches the
     * first non-zero result, so later calls skip the reflection.
     */
    public static float screenTopMargin() {
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                // The field holds a resource id, which is then resolved to a pixel size for the
                // current display.
                int x = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = getContext().getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (float) statusBarHeight;
    }
    
    
    /**
     * Sends an analytics event. A non-null key is replaced by its MD5 hash before use. With both
     * key and value, the event carries the map {md5(key): value}. With only one, that one is the
     * label. With neither, the event is sent bare. Example: key "k" with value null sends the
     * label md5("k").
     */
    static void sendAlliesEvent(String eventId,String key ,String value) {
    	
    	if(key!=null) {
    		key = Md5Util.strToMd5(key);
    	}
    	// Runs after the hash, so a key that Md5Util turns into null follows the one-argument
    	// branches.
    	if(key==null || value==null ) {
    		if(key!=null) {
    			MobclickAgent.onEvent(getContext(), eventId, key);
    		} else if(value!=null) {
    			MobclickAgent.onEvent(getContext(), eventId, value);	
    		}else {
    			MobclickAgent.onEvent(getContext(), eventId);
    		}
        } else {
        	Map<String, String> map = new HashMap<String, String>();
        	map.put(key, value);
        	MobclickAgent.onEvent(getContext(), eventId, map);
        }
    }

    /**
     * Window flags must change on the UI thread, so the change is posted there. Multi-touch is
     * turned on only outside full screen. The edit box then gets style 2 for full screen or 0
     * otherwise.
     */
    private void setFullScreen(final boolean fullScreen) {
        appAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window mWindow = appAct.getWindow();
                if (fullScreen) {
                    mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    mWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mWindow.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
                Utils.mult_touch = !fullScreen;
            }
        });
        // specialEditBoxStyle also posts to the UI thread, so its change runs after the flag
        // change above, in the order they were posted.
        if (fullScreen) {
            specialEditBoxStyle(2, 1);
        } else {
            specialEditBoxStyle(0, 1);
        }
    }

    /**
     * Every post in this class passes only a relative path such as api/course/pull_audio, so this
     * value must be set before any request.
     */
    public static void setHttpUrl(String url){
        HttpTool.host = url;
        Log.e("AppActivity", "setHttpUrl: " + url);
    }

    /**
     * "V" gives sensor portrait with the window not full screen. Any other value gives sensor
     * landscape in full screen. A null argument throws.
     */
    public static void setOrientation(String orientation){
        if(orientation.equals("V")){             //竖屏
            ((AppActivity) SDKWrapper.getInstance().getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);              //竖屏
            appAct.setFullScreen(false);
        }else{
            ((AppActivity) SDKWrapper.getInstance().getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);              //横屏
            appAct.setFullScreen(true);
        }
    }
    public static void setPageStatus(boolean status){
        // Read by onBackPressed to choose between leaving the activity and asking the script to go
        // back.
        isMainPage = status;
    }

    /**
     * Only stores the directory here. prepareRecord takes a directory argument but does not store
     * it in this field.
     */
    public static void setStorageDir(String dir) {
        mDirString = dir;
        Log.e("开始录音之前：",mDirString);
    }

    private void hideStatusBar() {//隐藏状态栏
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // OR sets the full-screen bit and keeps every other flag. showStatusBar clears it with AND
        // NOT.
        attrs.flags = attrs.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN; // 隐藏状态栏
        getWindow().setAttributes(attrs);
    }

    private void showStatusBar() {//显示状态栏
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags = attrs.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN; // 显示状态栏
        getWindow().setAttributes(attrs);
    }

    /**
     * Style 1 keeps the layout fixed when the keyboard opens. Any other style lets the window
     * resize. The same style and left offset are passed on to the engine's edit box.
     */
    public static void specialEditBoxStyle(final int style, final float left) {
        appAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (style == 1) {
                    appAct.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                } else {
                    appAct.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
                appAct.mEditBox.changeStyle(style, left);
            }
        });
    }

    /**
     * Starts a new recording only when the recorder is in STATUS_NO_READY, so a second call during
     * a recording changes nothing. The success log runs either way.
     */
    public static void startRecord(final String name) {
        //实例化一个AudioRecorder（录音机）
        if(appAct.audioRecorder == null){
            appAct.audioRecorder= AudioRecorder.getInstance();
        }
        if(appAct.audioRecorder.getStatus()==AudioRecorder.Status.STATUS_NO_READY){
            // Set before createDefaultAudio so that the new recording uses it: 16000 Hz for names
            // containing "study" and 48000 Hz for all others.
            AudioRecorder.AUDIO_SAMPLE_RATE = name.indexOf("study")!=-1?16 * 1000:48 * 1000;
            appAct.audioRecorder.createDefaultAudio(name);
            appAct.audioRecorder.startRecord(null);
        }
        Log.e("record：", "开始录音：成功");
    }
    //请求获取语音权限
    public static void startRecordAuth() {
        // Overwrites the shared permissions array. When everything is already granted it returns
        // with no callback, so the script gets onAuthResult only after a real request.
        permissions = new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        //创建一个mPermissionList，逐个判断哪些权限未授予，未授予的权限存储到mPerrrmissionList中
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(appAct, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        //判断是否为空
        if (mPermissionList.isEmpty()) {
            return ;//未授予的权限为空，表示所有权限都已授受
        } else {
            //请求权限方法
            String[] permissionsArr = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            ActivityCompat.requestPermissions(appAct, permissionsArr, RECORD_AUDIO);
        }
    }

    //请求获取存储权限
    public static void startStorageAuth() {
        // Same flow as startRecordAuth, with only storage and the STORAGE request code, and it
        // also replaces the shared permissions array.
        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        //创建一个mPermissionList，逐个判断哪些权限未授予，未授予的权限存储到mPerrrmissionList中
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(appAct, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        //判断是否为空
        if (mPermissionList.isEmpty()) {
            return ;//未授予的权限为空，表示所有权限都已授受
        } else {
            //请求权限方法
            String[] permissionsArr = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            ActivityCompat.requestPermissions(appAct, permissionsArr, STORAGE);
        }
    }

    /**
     * Plays the file at audio_path and tells the script onFinishPlayRecord when it completes.
     * Failures are only logged, so the script gets no completion call for them.
     */
    public static void playSound() {
        if(mMediaPlayer==null){

            Log.e("新建播放类：","成功");
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("mMediaPlayer错误监听null：","错误");
                    // Returning false lets MediaPlayer go on to call the completion listener, so
                    // the script still hears onFinishPlayRecord after an error.
                    mMediaPlayer.reset();//重置为初始状态
                    return false;
                }
            });
        }else{
            Log.e("mMediaPlayer错误监听有值：","成功");
            // setDataSource is accepted only in the idle state, so a player used before has to be
            // reset before it gets the new file.
            mMediaPlayer.reset();//重置为初始状态
        }

        try {

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Log.e("mMediaPlayer设置类型：","成功");
            //监听播放事件
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.e("mMediaPlayer播放：", "完成");
                    runJsCode("onFinishPlayRecord();");
                }
            });

            mMediaPlayer.setDataSource(AppActivity.audio_path);
            Log.e("mMediaPlayer设置文件：",AppActivity.audio_path);
            // Synchronous prepare blocks the calling thread until the file is ready. It is done
            // before start as the MediaPlayer state rules require.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            Log.e("mMediaPlayer开始播放：","成功");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("语音error==", e.toString());
        }
    }

    /**
     * Uploads a clip and its score. The wav data is encoded first because the mString parameter is
     * then reused for the form body. A response whose code is not 200 makes the same body post
     * again every 2000 ms with the same listener until a 200 arrives. A network error is only
     * logged.
     */
    public static void postAudio(int ch_id, String name, String typeName, final String sort, float mTimeMillis, String result_percent, String result_object, String mString) {
        try {
            String wavData = URLEncoder.encode("data:audio/x-wav;base64," + mString, "UTF-8");
            mString = "ch_id=" + ch_id;
            mString += "&name=" + URLEncoder.encode(name, "UTF-8");
            mString += "&type_name=" + URLEncoder.encode(typeName, "UTF-8");
            mString += "&result_percent=" + URLEncoder.encode(result_percent, "UTF-8");
            mString += "&result_object=" + URLEncoder.encode(result_object, "UTF-8");
            mString += "&sort=" + URLEncoder.encode(sort, "UTF-8");
            mString += "&path=" + wavData;
            // Rounded to whole units, e.g. 2000f becomes 2000.
            mString += "&duration=" + Math.round(mTimeMillis);
            mString += "&type=" + 0;
            final String webData = mString;
            HttpTool.httpPost("api/course/pull_audio", mString, new HttpCallbackListener() {

                @Override
                public void onFinish(String response) {
                    Log.e("pull_audio_onFinish", "sort : " + sort + "    " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.optInt("code") != 200){
                            final HttpCallbackListener listener = this;
                            TimerTask task =
                                    new TimerTask() {
                                        public void run() {
                                            HttpTool.httpPost("api/course/pull_audio", webData, listener);
                                        }
                                    };
                            new Timer().schedule(task, 2000);
                        }
                    } catch (Exception e) {
                        Log.e("pull_audio_error", e.toString());
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e("pull_audio_onError", e.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    public static void stopPlaySound() {
        if (mMediaPlayer != null) {
            // Only stops playback. The next playSound resets the player before using it again.
            mMediaPlayer.stop();
        }
    }

    /**
     * Picks the scoring path from the name. Names containing "study" send one 0.20–10.00 clip to
     * study_inference. Names containing "overall_new" send that clip plus the sliding windows to
     * study_inference_new. All others go to cutAudio. The "study" test comes first, so a name
     * containing both words takes the study path.
     */
    public static void stopRecord(final int ch_id, final String name, final String typeName, final String sort) {

        appAct.audioRecorder.stopRecord(new RecordListener() {
            @Override
            public void onFinishRecord(String path) {
                audio_path = path;
                if (name.indexOf("study") != -1) {
                    File file = new File(path);
                    String temp = file.getName();
                    final String fileName = temp.substring(0, temp.lastIndexOf('.'));
                    Audio audio = AudioEditUtil.getAudioFromPath(path);
                    String waveData = AudioEditUtil.cutAudio(fileName, path, 0.20f, 10.00f);
                    audio_path = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + FileUtil.AUDIO_WAV_BASEPATH + fileName + "_cut_" + AudioEditUtil.cut_index +".wav";
                    // The duration sent is getTimeMillis minus 200, which matches the 0.20 trimmed
                    // from the start. For example, 3000 gives 2800.
                    study_inference(ch_id, name, typeName, sort, audio.getTimeMillis()-200, waveData);
                }else{
                    if(name.indexOf("overall_new") != -1){
                        File file = new File(path);
                        String temp = file.getName();
                        final String fileName = temp.substring(0, temp.lastIndexOf('.'));
                        Audio audio = AudioEditUtil.getAudioFromPath(path);
                        String waveData = AudioEditUtil.cutAudio(fileName, path, 0.20f, 10.00f);
                        float f = 0.20f;
                        try {
                            String mString = "";
                            // Each field starts with "&" so the whole string can be added to the
                            // end of the body in study_inference_new without a separator.
                            for (int i = 0; f <= 1.20f; i++, f += 0.20f) {
                                if(f==1.20f){
                                    f = 1.14f;
                                }
                                String waveData2 = AudioEditUtil.cutAudio(fileName, path, f, f + 1.06f);
                                String waveName = "base64_list_" + i + "=";
                                mString += "&" + waveName + URLEncoder.encode(waveData2, "UTF-8");
                            }

                            audio_path = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + FileUtil.AUDIO_WAV_BASEPATH + fileName + "_cut_" + AudioEditUtil.cut_index +".wav";

                            study_inference_new(ch_id, name, typeName, sort, audio.getTimeMillis()-200, waveData, mString);
                        } catch (Exception e) {
                            Log.e("overall_new", e.toString());
                        }
                    }else{
                        cutAudio(ch_id, name, typeName, sort,path);
                    }
                }
            }
        });
    }public static void stopRecord2(final int ch_id, final String name, final String expectation, final String sort, final String person) {

        // The finished path is stored for playback before cutAudio2 replaces it with the clip
        // path.
        appAct.audioRecorder.stopRecord(new RecordListener() {
            @Override
            public void onFinishRecord(String path) {
                audio_path = path;
                cutAudio2(ch_id, name, expectation ,sort, person, path);
            }
        });
    }

    /**
     * Posts one clip to inference_engine_overall. The path field is the URL-encoded raw Base64
     * with no data URI prefix. On a non-200 code, msg is cleared before the response goes to
     * onRecordCheckResult. A timeout is reported as a pass. Any other error retries after 2000 ms
     * and calls networkErrorStatus.
     */
    public static void study_inference(int ch_id, final String name, String typeName, final String sort, float mTimeMillis, String mString) {
        try {
            String wavData = URLEncoder.encode(mString, "UTF-8");
            mString = "ch_id=" + ch_id;
            mString += "&name=" + URLEncoder.encode(name, "UTF-8");
            mString += "&type_name=" + URLEncoder.encode(typeName, "UTF-8");
            mString += "&sort=" + URLEncoder.encode(sort, "UTF-8");
            mString += "&path=" + wavData;
            mString += "&duration=" + Math.round(mTimeMillis);
            final String webData = mString;
            HttpTool.httpPost("api/course/inference_engine_overall", mString, new HttpCallbackListener() {
                @Override
                public void onFinish(final String resultText) {
                    String response = resultText;
                    Log.e("study_inference_onFini", "sort : " + sort + "    " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(resultText);
                        if (jsonObject.optInt("code") != 200) {
                            jsonObject.put("msg", "");
                            response = jsonObject.toString();
                            runJsCode("onRecordCheckResult(" + JSONObject.quote(response) + ");");
                        } else {
                            runJsCode("onRecordCheckResult(" + JSONObject.quote(response) + ");");
                        }
                    } catch (Exception e) {
                        Log.e("study_inference", e.toString());
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e("study_inference_onError", e.toString());
                    // Timeouts are not retried. The script gets {"code":200,"data":{"status":1}},
                    // so a slow server counts as a pass.
                    if(e.toString().indexOf("Timeout")!=-1){
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 200);

                            JSONObject pass = new JSONObject();
                            pass.put("status", 1);
                            jsonObject.put("data", pass);

                            // The JSON here is built only from fixed keys and numbers and has no
                            // single quotes, so wrapping it in single quotes gives a valid script
                            // string.
                            runJsCode("onRecordCheckResult('" + jsonObject.toString() + "');");
                        } catch (Exception ew) {
                            Log.e("study_inference", ew.toString());
                        }
                    }else{
                        final HttpCallbackListener listener = this;
                        TimerTask task =
                                new TimerTask() {
                                    public void run() {
                                        HttpTool.httpPost("api/course/inference_engine_overall", webData, listener);
                                    }
                                };
                        new Timer().schedule(task, 2000);
                        runJsCode("networkErrorStatus();");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as study_inference with the window fields added to the body, which must start with "&".
     * Every network error, timeouts included, retries after 2000 ms and calls networkErrorStatus.
     */
    public static void study_inference_new(int ch_id, final String name, String typeName, final String sort, float mTimeMillis, String mString, String clipFields) {
        try {
            mString = URLEncoder.encode(mString, "UTF-8");
            String mString1 = "ch_id=" + ch_id;
            mString1 += "&name=" + URLEncoder.encode(name, "UTF-8");
            mString1 += "&type_name=" + URLEncoder.encode(typeName, "UTF-8");
            mString1 += "&sort=" + URLEncoder.encode(sort, "UTF-8");
            mString1 += "&path=" + mString;
            mString1 += "&duration=" + Math.round(mTimeMillis);
            mString1 += clipFields;
            final String webData = mString1;
            HttpTool.httpPost("api/course/inference_engine_overall_new", mString1, new HttpCallbackListener() {
                @Override
                public void onFinish(final String response) {
                    Log.e("study_inference_onFini", "sort : " + sort + "    " + response);
                    try {
                        runJsCode("onRecordCheckResult(" + JSONObject.quote(response) + ");");
                    } catch (Exception e) {
                        Log.e("study_inference", e.toString());
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e("study_inference_onError", e.toString());
                    final HttpCallbackListener listener = this;
                    TimerTask task =
                            new TimerTask() {
                                public void run() {
                                    HttpTool.httpPost("api/course/inference_engine_overall_new", webData, listener);
                                }
                            };
                    new Timer().schedule(task, 2000);
                    runJsCode("networkErrorStatus();");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照
     */
    public static void takePhoto(String flag) {
        // Does nothing when no camera app can handle the intent or the capture file cannot be
        // made, and the script gets no callback in either case.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  //开启相机
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {  //创建照片的存储位置空文件
            imageFile = createImageFile();

            if (imageFile != null) {
                // From Android N on, file URIs cannot be shared with other apps, so a content URI
                // is made through the FileProvider declared in the manifest, and read permission
                // is granted on it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {      //通过FileProvider创建一个content类型的Uri（provider在manifest中声明）
                    mImageUri = FileProvider.getUriForFile(appAct, "com.gold.guluai.fileProvider", imageFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//授予临时uri读取权限
                } else {
                    mImageUri = Uri.fromFile(imageFile);
                }
                photoPath = imageFile.getName();
                // Saved here and read again when the camera result returns, because the flag
                // cannot travel through startActivityForResult.
                camaraType = flag;
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);  //将拍取的照片保存到指定URI

                appAct.startActivityForResult(intent, CAMERA);
            }
        }
    }

    /**
     * Builds selectPhotoCallback(true, 'path') on success or selectPhotoCallback(false, '') on
     * failure. The path is placed between single quotes as given.
     */
    public static void takePhotoCallback(Boolean isLoadSuccess, String photoPath){
        String runJsCode;
        if (isLoadSuccess) {
            runJsCode = "selectPhotoCallback(true, '" + photoPath;
            runJsCode += "');";
        }else{
            runJsCode = "selectPhotoCallback(false, '')";
        }
        runJsCode(runJsCode);
    }

    /**
     * Sends the file as a data URI labelled png whatever its real format, with suffix=png, and
     * sets the token first. The response or the error text goes to uploadFileCallback with code 2
     * and the caller's cb, both quoted.
     */
    public static void uploadImage(final String file, final String cb, String token){
        String mString = fileToBase64(file);
        HttpTool.token = token;
        try {
            mString = "file=" + URLEncoder.encode("data:image/png;base64," + mString, "UTF-8");
            mString += "&suffix=" + URLEncoder.encode("png", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mString = null;
        }
        HttpTool.httpPost("api/communal/upload_base64_file", mString, new HttpCallbackListener() {
            @Override
            public void onFinish(String response) {
                Log.e("upload_base64_file1",response);
                runJsCode("uploadFileCallback(" + JSONObject.quote(response) + ", " + 2 + ", " + JSONObject.quote(cb) + ");");

            }

            @Override
            public void onError(Exception e) {
                runJsCode("uploadFileCallback(" + JSONObject.quote(e.toString()) + ", " + 2 + ", " + JSONObject.quote(cb) + ");");
            }
        });
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the press and the release of the back key are consumed, and onBackPressed runs only
        // on the release, so one press gives one back action.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Scales the longer side down to about 1600 pixels and applies the EXIF rotation after the
     * scale. For example, 4000x3000 gives scale 1600.1/4000 = 0.400025, or about 1600x1200. Images
     * of 1600 or less on the longer side are not scaled.
     */
    protected Bitmap getBitmapSize(Bitmap bitmap, int angle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        float scale = 1.0f;
        //根据图片的尺寸大小，对图片进行合适的缩放
        if(w > h){
            if(w > 1600){
                scale = 1600.1f/w;
            }
        }else{
            if(h > 1600){
                scale = 1600.1f/h;
            }
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if(angle > 0){
            matrix.postRotate(angle);
        }

        // With filter true, smoothing is used while scaling and rotating. A new bitmap is returned
        // instead of changing the input.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return bitmap;
    }
    /**
     * Posts the image as Base64 to the OCR endpoint and returns the response or error text to
     * OcrCallBack with code 1. The token is cleared first and stays empty for later requests until
     * something sets it again.
     */
    protected void getCardData(String fileName) {
        String mString = fileToBase64(fileName);
        try {
            mString = URLEncoder.encode(mString, "UTF-8");
            mString = "image=" + mString;

        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mString = null;
        }
        HttpTool.token = "";
        HttpTool.httpPost("api/communal/intelligent_ocr", mString, new HttpCallbackListener() {
            @Override
            public void onFinish(final String resultText) {
                Log.e("OcrCallBack", resultText);
                runJsCode("OcrCallBack(" + JSONObject.quote(resultText) + ", " + 1 + ");");
            }

            @Override
            public void onError(Exception e) {
                Log.e("OcrCallBack", e.toString());
                runJsCode("OcrCallBack(" + JSONObject.quote(e.toString()) + ", " + 1 + ");");
            }
        });
    }
    /**
     * 拍照返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to SDKWrapper first, then handles this activity's own request codes.
        super.onActivityResult(requestCode, resultCode, data);
        //调用SDKWrapper的onActivityResult方法
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA) {
            try {
                if (resultCode == RESULT_OK) {
                    // Reads the full-size capture from mImageUri. The EXIF rotation is then read
                    // from the file path, and the image is scaled, rotated and saved to the
                    // gallery.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
                    int degree = readPictureDegree(imageFile.getAbsolutePath());
                    Bitmap newbBitmap = getBitmapSize(bitmap, degree);

                    /**** 创建拍照的文件名 ****/
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    // Saving to MediaStore gives the processed image a gallery entry.
                    // getRealPathFromURI then turns the returned URI into a file path that
                    // getCardData or the script can use.
                    String savedImgUrl = MediaStore.Images.Media.insertImage(getContentResolver(), newbBitmap, timeStamp, null);
                    Uri newImgUri = Uri.parse(savedImgUrl);
                    savedImgUrl = getRealPathFromURI(newImgUri);

                    if (camaraType.equals("1")) {
                        getCardData(savedImgUrl);
                    }else if(camaraType.equals("2")) {
                        takePhotoCallback(true, savedImgUrl);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Log.e("CAMERA++++=+++++++", "拍照失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == ALBUM && resultCode == RESULT_OK) {
            takePhotoCallback(true, getRealPathFromURI(data.getData()));
        }
    }
    //返回键监听
    @Override
    public void onBackPressed() {
        // SDKWrapper always sees the event first, even when the script then handles the back
        // action.
        SDKWrapper.getInstance().onBackPressed();
        Log.i("onBackPressed", "onBackPressed: 退出返回键触发");
        if (AppActivity.isMainPage) {
            super.onBackPressed();
        } else {
            runJsCode("returnToPreviousPage();");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance that is not the task root returns here, so appAct, the SDK setup and the
        // startup permission request come only from the root instance. onDestroy checks the same
        // thing so that SDK shutdown matches SDK setup.
        if(!isTaskRoot()){
            return;
        }
        m_win = getWindow();
        appAct = this;
        //初始化SDKWrapper
        SDKWrapper.getInstance().init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Keeps the screen on while the activity is shown, so long recordings or playback are
            // not cut off by the display timing out.
            m_win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        DeviceModule.setContext(this);
        PermissionModule.setContext(this);
        // Asks for the startup permissions once. The results only update mPermissionList and do
        // not reach the script.
        checkPermission();

        String channel = getChannel();
        UMConfigure.init(getContext(), "YOUR_UMENG_APP_KEY", channel, UMConfigure.DEVICE_TYPE_PHONE, "null");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getRootWindowInsets exists from API 23, which is why this check is guarded. The
            // result tells the engine's edit box whether to adjust its layout for a notch.
            mEditBox.isNotchScreen = NotchUtil.IsNotchScreen(this, getWindow().getDecorView().getRootWindowInsets());
            Log.e("cocos2dxeditbox-------", "isNotchScreen  " + mEditBox.isNotchScreen);
        }

    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for 5-6-5 RGB, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        // 设置SDKWrapper的GLSurfaceView
        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView, this);
        return glSurfaceView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!isTaskRoot()){
            return;
        }
        SDKWrapper.getInstance().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
    }

    @Override
    //程序后台运行事件
    protected void onPause() {
        super.onPause();
        // The SDK and the analytics session both pause here. onResume resumes them in the same
        // order after super.
        SDKWrapper.getInstance().onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("onAuthResult", "requestCode " + requestCode);
        switch (requestCode) {
            case PERMISSION_REQUEST:
                // The startup request only removes granted entries from mPermissionList and does
                // not tell the script.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            mPermissionList.remove(permissions[i]);//删除已授权的权限
                        }
                    }
                }
                break;
            case STORAGE:
            case AUTH_CAMERA:
            case RECORD_AUDIO:
                // Maps each permission name to "3" when granted, "1" when denied but the dialog
                // may appear again, and "2" when denied with no rationale shown, as happens after
                // the user picks don't ask again. For example, {"android.permission.CAMERA":"3"}
                // is sent to onAuthResult.
                JSONObject jsonObject = new JSONObject();
                try {
                    for (int i = 0; i < grantResults.length; i++) {

                        Log.e("onAuthResult", permissions[i] + "    " + grantResults[i]);
                        //如果拒绝，判断是否勾选不再提示
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                //是否勾选app不再提示并拒绝
                                jsonObject.put(permissions[i], "2");
                            } else {
                                //拒绝了但是没有勾选不再提示，下次运行程序会弹出菜单
                                jsonObject.put(permissions[i], "1");
                            }
                        } else {
                            //同意！
                            jsonObject.put(permissions[i], "3");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                // Keys are permission names and values are single digits, so the JSON has no
                // single quotes and fits inside the quoted script argument.
                runJsCode("onAuthResult('" + jsonObject.toString() + "')");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // SDKWrapper gets the bundle before super restores the view state. onSaveInstanceState
        // below also lets it write before super.
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.getInstance().onResume();
        MobclickAgent.onResume(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // SDKWrapper starts before super, but onStop tells it after super, so the SDK is active
        // around the whole visible period.
        SDKWrapper.getInstance().onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
    }
}
