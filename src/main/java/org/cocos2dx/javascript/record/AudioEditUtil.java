/*
 * Reads a WAV take's format through Audio, copies a byte range of its PCM data, and writes that
 * range as a new WAV file whose bytes come back as Base64. writeWav builds the 44-byte header used
 * both for these cuts and for AudioRecorder's takes. cutAudio assumes its source has that same
 * header length before the samples.
 */
package org.cocos2dx.javascript.record;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Cuts spans out of a WAV take. */
public class AudioEditUtil {
    private static final int WAV_HEADER_SIZE = 44;
    /**
     * Incremented before each cut is named, so the first cut in a process is _cut_1 and names do
     * not repeat while the process lives. All callers share this counter.
     */
    public static int cut_index = 0;

    /**
     * Any read failure is logged and becomes null; cutAudio then fails at audio.getChannel and
     * returns null itself.
     */
    public static Audio getAudioFromPath(String path) {
        try {
            return Audio.createAudioFromFile(new File(path));
        } catch (Exception e) {
            Log.e("AudioEditUtil", e.toString());
            return null;
        }
    }

    /**
     * Writes the span from startTime to endTime (seconds, clamped to the data) of the WAV at path
     * as fileName + "_cut_" + cut_index + ".wav" and returns that file's bytes in Base64.
     */
    public static String cutAudio(String fileName, String path, float startTime, float endTime) {
        try {
            Audio audio = getAudioFromPath(path);
            int frameSize = audio.getChannel() * audio.getBitNum() / 8;
            RandomAccessFile in = new RandomAccessFile(path, "r");
            // Treats everything after the first 44 bytes as sample data, matching the layout
            // writeWav produces.
            int dataSize = (int) in.length() - WAV_HEADER_SIZE;
            // Seconds become a byte offset of whole frames times the frame size, for example 0.5 s
            // at 48000 Hz mono 16-bit is 24000 frames or 48000 bytes. Both ends are clamped to
            // dataSize and end is never below start, so an inverted or overlong span gives an
            // empty or shortened cut.
            int start = Math.min(frameSize * (int) (startTime * audio.getSampleRate()), dataSize);
            int end = Math.max(start, Math.min(frameSize * (int) (endTime * audio.getSampleRate()), dataSize));
            byte[] data = new byte[end - start];
            in.seek(WAV_HEADER_SIZE + start);
            in.readFully(data);
            in.close();
            cut_index++;
            File cut = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + FileUtil.AUDIO_WAV_BASEPATH + fileName + "_cut_" + cut_index + ".wav");
            byte[] wav = writeWav(cut, data, audio.getSampleRate(), audio.getChannel(), audio.getBitNum());
            return Base64.encodeToString(wav, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("AudioEditUtil", e.toString());
            return null;
        }
    }

    /** Writes PCM data as a WAV file with a 44-byte header and returns the file's bytes. */
    static byte[] writeWav(File file, byte[] data, int sampleRate, int channels, int bitNum) throws IOException {
        // Creates the storage folders first, so a first write works on an empty tree.
        file.getParentFile().mkdirs();
        int blockAlign = channels * bitNum / 8;
        // Little-endian as RIFF requires: a RIFF chunk sized 36 plus the data length, a 16-byte
        // fmt chunk with format 1, then the data chunk.
        ByteBuffer wav = ByteBuffer.allocate(WAV_HEADER_SIZE + data.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate is sampleRate times blockAlign, for 48000 Hz mono 16-bit that is 48000 * 2 =
        // 96000.
        wav.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bitNum);
        wav.put("data".getBytes()).putInt(data.length).put(data);
        FileOutputStream out = new FileOutputStream(file);
        out.write(wav.array());
        out.close();
        return wav.array();
    }
}
