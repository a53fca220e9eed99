/*
 * Drives AppActivity's camera, album and permission requests by answering, in Robolectric, the
 * activities it starts for results. Before each test it answers the permission dialog the activity
 * opens at start-up and clears FileProvider's static root cache. Camera tests register a capture
 * activity and let AppActivity start it. They write a small JPEG to the output URI the app
 * supplied, then return a result code. Each test then waits for the script that reaches JS, such
 * as selectPhotoCallback or OcrCallBack.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

public class PhotoTest extends AppTestBase {
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Extra keys that carry the requested permission names and their results back from the
     * platform's permission dialog; answerPermissionDialog rebuilds that reply.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** The user answers the system's permission dialog; the start-up one is answered first. */
    private void answerPermissionDialog(int... results) {
        // Takes the next activity started for a result, so dialogs must be answered in the order
        // they opened.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(NAMES, dialog.getStringArrayExtra(NAMES)).putExtra(RESULTS, results));
    }

    @Before
    public void answerStartUpDialog() throws Exception {
        // Five zeros, each equal to PERMISSION_GRANTED.
        answerPermissionDialog(new int[5]);
        // FileProvider keeps its roots in a static cache, and each test has folders of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Installs a camera app, takes a picture through AppActivity and answers with resultCode. */
    private void takePicture(String flag, int resultCode) throws Exception {
        PackageManager pm = activity.getPackageManager();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registering an activity for ACTION_IMAGE_CAPTURE in the default category lets the
        // capture intent resolve.
        shadowOf(pm).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(camera, filter);
        // Granting these up front lets getCamera go straight to the capture intent without asking
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_PERMISSIONS);

        AppActivity.getCamera(flag);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's own FileProvider authority.
        assertEquals("com.gold.guluai.fileProvider", output.getAuthority());
        OutputStream out = activity.getContentResolver().openOutputStream(output);
        // Writes a 40 by 30 JPEG through the content resolver in the camera's place, so the later
        // decode succeeds.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // RESULT_OK should produce a callback and RESULT_CANCELED none, as the tests below check.
        shadowOf(activity).receiveResult(capture, resultCode, new Intent());
    }

    private static void assertJpegPathReachesJs() throws Exception {
        JSONArray args = args(awaitJs("selectPhotoCallback("));
        // The first argument must be true and the second a path that decodes as a bitmap.
        assertTrue(args.getBoolean(0));
        assertNotNull(BitmapFactory.decodeFile(args.getString(1)));
    }

    @Test
    public void permissionAnswersReachJs() throws Exception {
        AppActivity.startRecordAuth();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // startRecordAuth asks for the microphone and storage under request code 11.
        assertEquals(11, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // With a rationale still due for the microphone, its denial is expected as "1", while
        // storage, denied without one, is expected as "2".
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answerPermissionDialog(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        JSONObject answer = new JSONObject(args(awaitJs("onAuthResult(")).getString(0));
        assertEquals("1", answer.getString(Manifest.permission.RECORD_AUDIO));
        assertEquals("2", answer.getString(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // With the microphone granted, only storage is asked for; its grant is expected as "3" and
        // the microphone is left out of the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Clears old logs so awaitJs cannot find the first answer again.
        ShadowLog.reset();
        AppActivity.startRecordAuth();
        answerPermissionDialog(PackageManager.PERMISSION_GRANTED);
        answer = new JSONObject(args(awaitJs("onAuthResult(")).getString(0));
        assertEquals("3", answer.getString(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(answer.has(Manifest.permission.RECORD_AUDIO));

        // With both permissions granted, startRecordAuth opens no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppActivity.startRecordAuth();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void photoAsksForTheCameraThenReachesJs() throws Exception {
        AppActivity.getCamera("2");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without camera permission, getCamera first asks for the three camera permissions under
        // request code 1002.
        assertEquals(1002, request.requestCode);
        assertArrayEquals(CAMERA_PERMISSIONS, request.requestedPermissions);
        // Three zeros grant all three permissions.
        answerPermissionDialog(0, 0, 0);

        takePicture("2", Activity.RESULT_OK);
        assertJpegPathReachesJs();
    }

    @Test
    public void cardPhotoGoesThroughOcr() throws Exception {
        // Flag "1" sends the picture to OCR; the callback's data must carry a positive image
        // field, and its second argument must be 1.
        takePicture("1", Activity.RESULT_OK);
        JSONArray args = args(awaitJs("OcrCallBack("));
        assertTrue(new JSONObject(args.getString(0)).getJSONObject("data").getInt("image") > 0);
        assertEquals(1, args.getInt(1));
    }

    @Test
    public void cancelledCameraSendsNothing() throws Exception {
        takePicture("2", Activity.RESULT_CANCELED);
        // Gives any background work time to finish before checking that nothing reached JS.
        Thread.sleep(200);
        assertFalse(jsGot("selectPhotoCallback("));
    }

    @Test
    public void pickedAlbumImageReachesJs() throws Exception {
        // Inserts a bitmap into the media store and returns its content URI, which the picker
        // result hands back.
        String picked = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), "picked", null);
        AppActivity.getImgData();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
        assertJpegPathReachesJs();
    }
}
