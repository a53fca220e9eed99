/*
 * Exercises AppActivity's network entry points end to end against the test server. They are an
 * image upload whose stored bytes and callback arguments are checked, a size query for a present
 * and a missing file, and a bundle download that must replace the bundle folder's old contents.
 * Each test starts a call, then waits for the script the app sends to JS.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NetworkTest extends AppTestBase {
    @Test
    public void uploadedImageIsStoredAndItsUrlReachesJs() throws Exception {
        File image = tmp.newFile("photo.png");
        // Arbitrary bytes; the test only compares them with what the server stored.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(image.toPath(), bytes);

        AppActivity.uploadImage(image.getPath(), "cb7", "tok");
        // The callback carries a JSON string, then 2, then the callback id given to uploadImage;
        // the token sent comes back in the server's data.
        JSONArray args = args(awaitJs("uploadFileCallback("));
        JSONObject data = new JSONObject(args.getString(0)).getJSONObject("data");
        assertEquals("tok", data.getString("token"));
        assertEquals(2, args.getInt(1));
        assertEquals("cb7", args.getString(2));
        assertArrayEquals(bytes, storedFile(data.getString("url")));
    }

    @Test
    public void resourceSizeIsTheFilesSizeOrMinusOne() throws Exception {
        // 1234 zero bytes, so the reported size must be exactly 1234.
        Files.write(new File(tmp.getRoot(), "server/res.zip").toPath(), new byte[1234]);
        AppActivity.getResourceSize(server.url() + "res.zip");
        assertEquals(1234, args(awaitJs("getResourseSize(1234,")).getInt(0));

        // A missing file is reported as -1, with the requested URL as the second argument.
        AppActivity.getResourceSize(server.url() + "missing.zip");
        assertEquals(server.url() + "missing.zip", args(awaitJs("getResourseSize(-1,")).getString(1));
    }

    @Test
    public void bundleZipIsUnpackedInPlaceOfTheOldOne() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "server/b.zip")));
        zip.putNextEntry(new ZipEntry("assets/main.js"));
        zip.write("cc.log(1);".getBytes());
        zip.close();
        String savePath = tmp.newFolder("bundles").getPath() + "/";
        File stale = new File(savePath + "game/old.js");
        stale.getParentFile().mkdirs();
        // This stale file must be gone once the new zip is unpacked into the same bundle folder.
        assertTrue(stale.createNewFile());

        AppActivity.loadBundleZip(server.url() + "b.zip", "game", savePath);
        awaitJs("bundleZipCallback('game', 1);");
        assertEquals("cc.log(1);", new String(Files.readAllBytes(new File(savePath + "game/assets/main.js").toPath())));
        assertFalse(stale.exists());

        // A zip the server does not have ends in a callback with 0 instead of 1.
        AppActivity.loadBundleZip(server.url() + "none.zip", "other", savePath);
        awaitJs("bundleZipCallback('other', 0);");
    }
}
