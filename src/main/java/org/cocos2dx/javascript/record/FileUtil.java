/*
 * Names the storage folder of takes and clips and deletes files recursively. Children go before
 * their folder, since a folder must be empty to be removed, and failed deletes are ignored.
 */
package org.cocos2dx.javascript.record;

import java.io.File;

public class FileUtil {
    /** The folder of the takes and their clips, under the external storage directory. */
    public static final String AUDIO_WAV_BASEPATH = "/record/wav/";

    /** Deletes a file, or a folder with all that it holds. */
    public static void deleteFile(File file) {
        // listFiles is null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
