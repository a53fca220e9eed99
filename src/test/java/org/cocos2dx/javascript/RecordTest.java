/*
 * Records takes through AppActivity from a simulated microphone and checks what happens when they
 * stop. It covers scores reaching JS, uploads reaching the test server, the sample rate chosen by
 * the take's name, retries while the server is unreachable, and playback of the last clip. Each
 * take lasts 1.5 s of real time, and the media extractor is given its format beforehand. Results
 * are read from scripts handed to JS and from messages logged under pull_audio_onFinish and
 * pull_audio_onError.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import org.cocos2dx.javascript.record.FileUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

public class RecordTest extends AppTestBase {
    /** The microphone hears a 440 Hz tone, at the pace of real time. */
    @Before
    public void feedMicrophone() {
        // Every AudioRecord gets a source that fills reads with a 440 Hz sine and sleeps to keep
        // pace with real time.
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    final long start = System.nanoTime();
                    long frames;

                    @Override
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        int rate = record.getSampleRate();
                        // Writes little-endian 16-bit samples two bytes at a time, counting one
                        // frame per sample, which holds for a mono record.
                        for (int i = 0; i + 1 < size; i += 2, frames++) {
                            // Amplitude 8000 out of 32767; at 48000 Hz frame 0 is 0, and one 440
                            // Hz cycle spans about 109 frames.
                            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frames / rate));
                            data[offset + i] = (byte) sample;
                            data[offset + i + 1] = (byte) (sample >> 8);
                        }
                        // How far ahead of real time the delivered frames are, in nanoseconds;
                        // divided by 1000000 it becomes a sleep in milliseconds, and a negative
                        // value becomes 0.
                        long wait = start + frames * 1000000000L / rate - System.nanoTime();
                        try {
                            Thread.sleep(Math.max(0, wait / 1000000));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        // Reports size rounded down to an even count, the bytes the loop filled.
                        return size & ~1;
                    }
                };
            }
        });
    }

    /** Records a take of 1.5 seconds; the media extractor knows its format as a phone would. */
    private static File record(String name) throws InterruptedException {
        File take = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + FileUtil.AUDIO_WAV_BASEPATH + name + ".wav");
        // Names containing study get 16000 Hz and all others 48000 Hz, mono 16-bit, with a
        // duration of 1500000 microseconds.
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", name.contains("study") ? 16000 : 48000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 1500000);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(take.getPath()), format, new byte[0]);
        AppActivity.startRecord(name);
        // Sleeps the full take so about 1.5 s of audio is captured before the test stops it.
        Thread.sleep(1500);
        return take;
    }

    private static JSONObject answer(String script) throws Exception {
        return new JSONObject(args(script).getString(0));
    }

    private static JSONObject pulledAudio() throws Exception {
        // The message logged after an upload holds a JSON object after "sort : "; it is parsed
        // from its first brace, and its data is returned.
        String log = awaitLog("pull_audio_onFinish", "sort : ");
        return new JSONObject(log.substring(log.indexOf('{'))).getJSONObject("data");
    }

    /** Points the app at a port where no server listens. */
    private static void pointAtClosedPort() throws Exception {
        // Binds a free port and then closes it, leaving a port that refuses connections.
        ServerSocket closed = new ServerSocket(0);
        AppActivity.setHttpUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
        closed.close();
    }

    @Test
    public void lessonTakeIsScoredThenUploaded() throws Exception {
        File take = record("lesson_1");
        AppActivity.stopRecord(7, "lesson_1", "apple", "3");
        JSONObject scored = answer(awaitJs("onRecordCheckResult(")).getJSONObject("data");
        assertEquals("100", scored.getString("result_percent"));
        assertEquals("apple", scored.getString("result_object"));
        // Six clips are expected, each longer than the 44-byte WAV header.
        for (int i = 0; i < 6; i++) {
            assertTrue(scored.getInt("base64_list_" + i) > 44);
        }

        JSONObject pulled = pulledAudio();
        assertEquals("100", pulled.getString("result_percent"));
        assertEquals("2000", pulled.getString("duration"));
        byte[] wav = storedFile(pulled.getString("url"));
        assertEquals("RIFF", new String(wav, 0, 4));
        // The stored upload is expected to be the take less 2 * 48000 / 5 = 19200 bytes, which at
        // 96000 bytes per second is 0.2 s of audio.
        assertEquals(take.length() - 2 * 48000 / 5, wav.length);
    }

    @Test
    public void levelpassTakeIsNotUploaded() throws Exception {
        record("levelpass_1");
        AppActivity.stopRecord(7, "levelpass_1", "apple", "3");
        awaitJs("onRecordCheckResult(");
        // Waits past the score for an upload log that must not appear.
        Thread.sleep(500);
        assertTrue(ShadowLog.getLogsForTag("pull_audio_onFinish").isEmpty());
    }

    @Test
    public void failedScoreStillUploadsTheTakeAsO1() throws Exception {
        record("lesson_2");
        // An empty expected word gives code 400, yet the take is still uploaded with percent 0 and
        // object o1.
        AppActivity.stopRecord(7, "lesson_2", "", "3");
        assertEquals(400, answer(awaitJs("onRecordCheckResult(")).getInt("code"));
        JSONObject pulled = pulledAudio();
        assertEquals("0", pulled.getString("result_percent"));
        assertEquals("o1", pulled.getString("result_object"));
    }

    @Test
    public void rejectedUploadIsRetriedAfterAPause() throws Exception {
        // The server rejects this body; after a second only one finish is logged, so any retry
        // waits longer than that.
        AppActivity.postAudio(7, "lesson_5", "apple", "3", 2000f, "0", "o1", "not a take");
        awaitLog("pull_audio_onFinish", "sort : ");
        Thread.sleep(1000);
        assertEquals(1, ShadowLog.getLogsForTag("pull_audio_onFinish").size());

        // With the server gone, the retry ends on the network error.
        pointAtClosedPort();
        awaitLog("pull_audio_onError", "");
    }

    @Test
    public void scoringIsRetriedWhileTheServerIsDown() throws Exception {
        // With no server, stopping sends networkErrorStatus and no score; restoring the URL lets
        // the pending retry deliver code 200.
        pointAtClosedPort();
        record("lesson_3");
        AppActivity.stopRecord(7, "lesson_3", "apple", "3");
        awaitJs("networkErrorStatus();");
        assertFalse(jsGot("onRecordCheckResult("));

        AppActivity.setHttpUrl(server.url());
        assertEquals(200, answer(awaitJs("onRecordCheckResult(")).getInt("code"));
    }

    @Test
    public void studyTakeIsRecordedAt16kHzAndScoredWhole() throws Exception {
        File take = record("study_1");
        AppActivity.stopRecord(7, "study_1", "apple", "3");
        JSONObject scored = answer(awaitJs("onRecordCheckResult(")).getJSONObject("data");
        assertEquals("apple", scored.getString("type_name"));
        assertEquals("study_1", scored.getString("name"));
        // Offset 24 of the WAV header holds the sample rate, so the take itself must be at 16000
        // Hz.
        assertEquals(16000, ByteBuffer.wrap(Files.readAllBytes(take.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
    }

    @Test
    public void overallNewTakeIsScoredWholeAndInClips() throws Exception {
        record("overall_new_1");
        AppActivity.stopRecord(7, "overall_new_1", "apple", "3");
        JSONObject scored = answer(awaitJs("onRecordCheckResult(")).getJSONObject("data");
        assertEquals("overall_new_1", scored.getString("name"));
        // This take is scored whole, with a path, and also as clips up to base64_list_5.
        assertTrue(scored.has("path"));
        assertTrue(scored.has("base64_list_5"));
    }

    @Test
    public void testTakeIsCheckedWithItsPerson() throws Exception {
        record("check_3");
        // stopRecord2 adds a person and answers through another callback whose data carries a
        // seventh clip, base64_list_6.
        AppActivity.stopRecord2(7, "check_3", "apple", "3", "tom");
        JSONObject checked = answer(awaitJs("onRecordTestCheckResult(")).getJSONObject("data");
        assertEquals("tom", checked.getString("of_person"));
        assertEquals("apple", checked.getString("expectation"));
        assertTrue(checked.getInt("base64_list_6") > 44);
    }

    @Test
    public void preparedRecordKeepsRecordingWithTheToken() throws Exception {
        // setStorageDir stores the folder in mDirString. prepareRecord, called mid-take, sets the
        // token that scoring sends, and the take still earns a full score.
        AppActivity.setStorageDir("/game/records");
        assertEquals("/game/records", AppActivity.mDirString);
        record("lesson_4");
        AppActivity.prepareRecord("/game/records", "tok-9");
        AppActivity.stopRecord(7, "lesson_4", "apple", "3");
        JSONObject scored = answer(awaitJs("onRecordCheckResult(")).getJSONObject("data");
        assertEquals("tok-9", scored.getString("token"));
        assertEquals("100", scored.getString("result_percent"));
    }

    @Test
    public void lastClipIsPlayedBack() throws Exception {
        record("check_4");
        AppActivity.stopRecord2(7, "check_4", "apple", "3", "tom");
        awaitJs("onRecordTestCheckResult(");
        // The last clip of a check take is expected to end in _cut_7; playback needs media info
        // for that path, here 500 ms long.
        assertTrue(AppActivity.audio_path.endsWith("check_4_cut_7.wav"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppActivity.audio_path), new ShadowMediaPlayer.MediaInfo(500, 0));

        AppActivity.playSound();
        // Advancing the main looper by a second lets the 500 ms clip finish, which sends
        // onFinishPlayRecord.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitJs("onFinishPlayRecord();");
        AppActivity.stopPlaySound();
    }
}
