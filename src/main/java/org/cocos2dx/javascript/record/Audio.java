/*
 * Probes a media file with Android's MediaExtractor and builds an Audio holding its path, file
 * name, duration, sample rate, channel count and sample bit width, plus a volume that starts at
 * 1.0. createAudioFromFile sets the data source, picks the first track whose MIME type starts with
 * "audio/", and reads its format keys with fallbacks. Callers read and change the values through
 * plain getters and setters.
 */
package org.cocos2dx.javascript.record;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;

/**
 * 音频文件。
 * <p>一般情况下 Audio 对象的 {@link #path} 字段与其以下字段联合才能唯一确定一个 Audio：
 * <ul>
 * <li>{@link #bitNum}
 * <li>{@link #channel}
 * <li>{@link #sampleRate}
 * </ul>
 */
public class Audio {
    private String path;
    private String name;
    private float volume = 1.0f;
    private int timeMillis;
    /**
     * These defaults apply only to an Audio made with the constructor; createAudioFromFile falls
     * back to 1 channel when the track format has no channel count.
     */
    private int channel = 2;
    private int sampleRate = 44100;
    private int bitNum = 16;

    /**
     * 根据 {@link File} 对象创建音频对象 {@link Audio}，缺省时声道 1，采样率 44100，位宽 16。
     * <p>若为其他情况麻烦用 {@link #setBitNum(int)} 等函数修改参数。
     *
     * @param file 创建音频对象的文件
     * @throws Exception 如果文件非音频文件时将抛出异常
     */
    @SuppressWarnings("ResultOfMethodCallIsIgnored")
    public static Audio createAudioFromFile(File file) throws Exception {
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            // If opening by path throws, the stack trace is printed and the file is opened as a
            // stream whose descriptor is passed instead; an exception there propagates to the
            // caller.
            mediaExtractor.setDataSource(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                mediaExtractor.setDataSource(fileInputStream.getFD());
            }
        }
        try {
            // curTrack lives outside the loop so its final value shows whether a match was found;
            // it equals trackCount when nothing matched, including when there are no tracks.
            int curTrack,trackCount = mediaExtractor.getTrackCount();
            for (curTrack = 0; curTrack < trackCount; curTrack++) {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(curTrack);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) break;
            }
            if (curTrack == trackCount) {
                throw new Exception("No audio track found in " + file);
            }
            MediaFormat format = mediaExtractor.getTrackFormat(curTrack);
            mediaExtractor.selectTrack(curTrack);
            Audio audio = new Audio();
            audio.setName(file.getName());
            audio.setPath(file.getAbsolutePath());
            audio.setSampleRate(format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100);
            audio.setChannel(format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1);
            // The duration is in microseconds, so dividing by 1000 gives milliseconds, truncated
            // by the cast: 3,500,700 becomes 3500.
            audio.setTimeMillis((int) ((float) format.getLong(MediaFormat.KEY_DURATION) / 1000));
            // A track without "pcm-encoding" is treated as 16-bit PCM.
            int encoding = format.containsKey("pcm-encoding") ? format.getInteger("pcm-encoding") : AudioFormat.ENCODING_PCM_16BIT;
            int bitNum = 16;
            // 8-bit PCM maps to 8 and float PCM to 32; any other encoding keeps 16.
            if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
                bitNum = 16;
            } else if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
                bitNum = 8;
            } else if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                bitNum = 32;
            }
            audio.setBitNum(bitNum);
            return audio;
        } finally {
            // Runs on both the normal return and the no-audio-track exception.
            mediaExtractor.release();
        }
    }

    public int getBitNum() {
        return bitNum;
    }

    public int getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getTimeMillis() {
        return timeMillis;
    }

    public float getVolume() {
        return volume;
    }

    public void setBitNum(int bitNum) {
        this.bitNum = bitNum;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setTimeMillis(int timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
