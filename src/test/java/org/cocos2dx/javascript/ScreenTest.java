package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import org.cocos2dx.lib.Utils;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

public class ScreenTest extends AppTestBase {
    private void assertScreen(int orientation, int fullScreenFlag, int softInput, int editBoxStyle, boolean multiTouch) {
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertEquals(orientation, activity.getRequestedOrientation());
        assertEquals(fullScreenFlag, attributes.flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));
        assertEquals(softInput, attributes.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertEquals(editBoxStyle, activity.mEditBox.style);
        assertEquals(multiTouch, Utils.mult_touch);
    }

    @Test
    public void orientationSetsScreenAndEditBox() {
        AppActivity.setOrientation("H");
        assertScreen(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, 2, false);
        AppActivity.setOrientation("V");
        assertScreen(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, 0, true);
        AppActivity.specialEditBoxStyle(1, 30);
        assertScreen(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, 1, true);
        assertEquals(30, activity.mEditBox.left, 0);
    }

    @Test
    public void screenTopMarginIsTheStatusBarHeight() {
        Resources system = Resources.getSystem();
        int height = system.getDimensionPixelSize(system.getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(height > 0);
        assertEquals(height, AppActivity.screenTopMargin(), 0);
    }

    @Test
    public void alliesEventTakesTheFormOfWhatItIsGiven() {
        AppActivity.sendAlliesEvent("e1", "abc", "v");
        AppActivity.sendAlliesEvent("e2", "abc", null);
        AppActivity.sendAlliesEvent("e3", null, "v");
        AppActivity.sendAlliesEvent("e4", null, null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobclickAgent");
        String md5 = "900150983cd24fb0d6963f7d28e17f72";
        assertEquals("onEvent e1 map {" + md5 + "=v}", logs.get(logs.size() - 4).msg);
        assertEquals("onEvent e2 label " + md5, logs.get(logs.size() - 3).msg);
        assertEquals("onEvent e3 label v", logs.get(logs.size() - 2).msg);
        assertEquals("onEvent e4", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void testDeviceInfoIsTheDevicesIdAndMac() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:aa:bb:cc");
        assertArrayEquals(new String[]{"a1b2c3", "02:00:00:aa:bb:cc"}, AppActivity.getTestDeviceInfo(activity));
    }

    @Test
    public void base64HelpersAndPictureDegree() throws Exception {
        byte[] bytes = {1, 2, 3, 4, 5};
        File file = tmp.newFile("data.bin");
        Files.write(file.toPath(), bytes);
        String expected = Base64.encodeToString(bytes, Base64.NO_WRAP);
        assertEquals(expected, AppActivity.fileToBase64(file.getPath()));
        assertNull(AppActivity.fileToBase64(tmp.getRoot() + "/missing.bin"));
        assertEquals(expected, AppActivity.fileToBase642(new ByteArrayInputStream(bytes)));
        byte[] jpeg = Base64.decode(AppActivity.bitmapToBase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), 0);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertNull(AppActivity.bitmapToBase64(null));

        File photo = tmp.newFile("photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        assertEquals(0, AppActivity.readPictureDegree(photo.getPath()));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, AppActivity.readPictureDegree(photo.getPath()));
    }
}
