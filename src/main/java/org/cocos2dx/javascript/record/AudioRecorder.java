/*
 * A single shared recorder runs a fixed cycle. createDefaultAudio makes the AudioRecord and an
 * empty buffer, startRecord begins capture and a thread that appends each read to that buffer, and
 * stopRecord ends the loop, waits for the thread, frees the recorder and writes the buffered PCM
 * as a WAV. The volatile status is the only signal between caller and capture thread. stopRecord
 * needs startRecord to have run first, since it joins recordThread and stops audioRecord.
 */
package org.cocos2dx.javascript.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Records a take from the microphone (mono, 16-bit PCM) and writes it as a WAV file. */
public class AudioRecorder {
    public enum Status {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_STOP
    }

    /**
     * Not final, so a change made before createDefaultAudio sets the rate of the next take, which
     * copies it into sampleRate.
     */
    public static int AUDIO_SAMPLE_RATE = 48 * 1000;
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static AudioRecorder mInstance = new AudioRecorder();

    /**
     * Volatile so the capture thread sees STATUS_STOP and leaves its loop.
     */
    private volatile Status status = Status.STATUS_NO_READY;
    private AudioRecord audioRecord;
    private int bufferSize;
    private int sampleRate;
    private String fileName;
    private ByteArrayOutputStream pcm;
    private Thread recordThread;

    public static AudioRecorder getInstance() {
        return mInstance;
    }

    public Status getStatus() {
        return status;
    }

    /** Makes the microphone's AudioRecord for a new take of that name. */
    public void createDefaultAudio(String fileName) {
        sampleRate = AUDIO_SAMPLE_RATE;
        // The platform's minimum buffer for these settings; the capture loop reads up to this many
        // bytes per call.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AUDIO_CHANNEL, AUDIO_ENCODING);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AUDIO_CHANNEL, AUDIO_ENCODING, bufferSize);
        this.fileName = fileName;
        pcm = new ByteArrayOutputStream();
        status = Status.STATUS_READY;
    }

    public void startRecord(RecordListener listener) {
        audioRecord.startRecording();
        status = Status.STATUS_START;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                // Keeps reading while status stays START; reads of zero bytes or negative error
                // codes are dropped.
                while (status == Status.STATUS_START) {
                    int read = audioRecord.read(buffer, 0, bufferSize);
                    if (read > 0) {
                        pcm.write(buffer, 0, read);
                    }
                }
            }
        });
        recordThread.start();
    }

    /** Resumes a take that is not being recorded; one that is goes on as it is. */
    public void continueRecord(RecordListener listener) {
        // Only a READY take is started. One in START keeps running, and in STOP or NO_READY
        // nothing happens, so recording again after stopRecord needs createDefaultAudio.
        if (status == Status.STATUS_READY) {
            startRecord(listener);
        }
    }

    /** Stops the take, writes it as name + ".wav" and hands that path to the listener. */
    public void stopRecord(RecordListener listener) {
        status = Status.STATUS_STOP;
        try {
            // Waiting for the thread before stopping ensures its last read is in the buffer and no
            // read runs on a released recorder. An interrupt is passed on by restoring the flag.
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + FileUtil.AUDIO_WAV_BASEPATH + fileName + ".wav");
        byte[] data = pcm.toByteArray();
        // Reset before writing, so continueRecord cannot restart this take until
        // createDefaultAudio runs again.
        status = Status.STATUS_NO_READY;
        try {
            // The header uses 1 channel and 16 bits to match the fixed mono 16-bit capture; if
            // writing fails the listener is never called.
            AudioEditUtil.writeWav(file, data, sampleRate, 1, 16);
        } catch (Exception e) {
            Log.e("AudioRecorder", e.toString());
            return;
        }
        if (listener != null) {
            listener.onFinishRecord(file.getPath());
        }
    }
}
