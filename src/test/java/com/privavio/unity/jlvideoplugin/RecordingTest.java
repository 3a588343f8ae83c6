/*
 * Records through AndroidBridge while the stream plays and checks the messages, file names and AVI
 * contents. It also drives AVIStreamer directly to check file splitting, odd-length padding and
 * the index. checkAvi walks a written file: it reads offsets fixed by AVIStreamer's 324-byte
 * header, steps through the movi chunks, matches each idx1 entry to its chunk and compares the
 * header counts with what it found. play and stop wrap every test in live play.
 */
package com.privavio.unity.jlvideoplugin;

import static com.jieli.lib.stream.util.ICommon.TYPE_AUDIO;
import static com.jieli.lib.stream.util.ICommon.TYPE_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recording to the phone, and the AVI files that AVIStreamer writes. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends StreamingCamera {

    public RecordingTest() throws Exception {
    }

    @Before
    public void play() {
        AndroidBridge.setRTPlayOn(true);
    }

    @After
    public void stop() {
        AndroidBridge.setRTPlayOn(false);
    }

    private static JSONArray args(String json) throws Exception {
        return new JSONObject(json).getJSONArray("args");
    }

    /**
     * Checks the RIFF layout and returns the counts of video frames and audio bytes that the
     * chunks, the index and the headers all agree on.
     */
    static int[] checkAvi(File file) throws Exception {
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourcc(avi, 0));
        // The RIFF size counts every byte after its own fourcc and size field.
        assertEquals(avi.capacity() - 8, avi.getInt(4));
        assertEquals("hdrl", fourcc(avi, 20));
        // The hdrl LIST size is 292, which AVIStreamer writes as MOVI - 28.
        assertEquals(avi.getInt(16), 312 - 20);
        assertEquals("movi", fourcc(avi, 320));
        // The movi LIST size at 316 counts from the movi fourcc at 320, so adding it gives where
        // the chunks end.
        int moviEnd = 320 + avi.getInt(316);
        List<Integer> chunks = new ArrayList<>();
        int frames = 0;
        int audio = 0;
        // Chunks start right after movi at 324; each takes 8 header bytes plus its size rounded up
        // to even, so a 3-byte chunk moves on by 12.
        for (int at = 324; at < moviEnd; at += 8 + (avi.getInt(at + 4) + 1) / 2 * 2) {
            chunks.add(at);
            if (fourcc(avi, at).equals("00dc")) {
                frames++;
            } else {
                assertEquals("01wb", fourcc(avi, at));
                audio += avi.getInt(at + 4);
            }
        }
        assertEquals("idx1", fourcc(avi, moviEnd));
        // idx1 holds one 16-byte entry per chunk and is the last thing in the file.
        assertEquals(chunks.size() * 16, avi.getInt(moviEnd + 4));
        assertEquals(avi.capacity(), moviEnd + 8 + chunks.size() * 16);
        for (int i = 0; i < chunks.size(); i++) {
            int entry = moviEnd + 8 + i * 16;
            int at = chunks.get(i);
            assertEquals(fourcc(avi, at), fourcc(avi, entry));
            // Entry offsets count from the movi fourcc, so the first chunk, at 324, has offset 4.
            assertEquals(at - 320, avi.getInt(entry + 8));
            assertEquals(avi.getInt(at + 4), avi.getInt(entry + 12));
        }
        // Header counts sit at 48 (total frames), 140 (video length) and 264 (audio length); audio
        // length is checked in 2-byte blocks, as for 16-bit mono, so 4 audio bytes give 2.
        assertEquals(frames, avi.getInt(48));
        assertEquals(frames, avi.getInt(140));
        assertEquals(audio / 2, avi.getInt(264));
        return new int[]{frames, audio};
    }

    private static String fourcc(ByteBuffer avi, int at) {
        return new String(avi.array(), at, 4, StandardCharsets.US_ASCII);
    }

    @Test
    public void recordsAClipWithPreviewUnderItsName() throws Exception {
        String dir = folder.getRoot().getPath();
        // The start message only has to name a path inside dir, while completion must name
        // clip.avi there.
        AndroidBridge.startNoCardRecord(dir, "clip.avi", 20, 64, 48, 60);
        assertTrue(args(Unity.await("OnRecordStart", 1)).getString(0).startsWith(dir));
        Thread.sleep(1000);
        AndroidBridge.stopNoCardRecord();
        JSONArray done = args(Unity.await("OnRecordCompletion", 1));
        File clip = new File(dir, "clip.avi");
        assertEquals(clip.getPath(), done.getString(0));
        // The last broadcast intent must carry the finished clip's Uri.
        List<Intent> scans = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Uri.fromFile(clip), scans.get(scans.size() - 1).getData());
        // isSuccess and isContinue arrive as the strings True and False.
        assertEquals("True", done.getString(1));
        assertEquals("False", done.getString(2));
        int[] counts = checkAvi(clip);
        // One second of play must give more than five frames and more than 1600 audio bytes.
        assertTrue(counts[0] > 5 && counts[1] > 5 * 320);
        assertNotNull(BitmapFactory.decodeFile(new File(dir, "preview/clip.avi.jpg").getPath()));
    }

    @Test
    public void aFileFullOfItsDurationIsFollowedByANewOne() throws Exception {
        AndroidBridge.startNoCardRecord(folder.getRoot().getPath(), "split.avi", 20, 64, 48, 1);
        // A second OnRecordStart shows that a new file opened after the first was full; that first
        // completion carries isContinue True.
        Unity.await("OnRecordStart", 2);
        assertEquals("True", args(Unity.await("OnRecordCompletion", 1)).getString(2));
        // Stopping closes the second file with isContinue False.
        AndroidBridge.stopNoCardRecord();
        assertEquals("False", args(Unity.await("OnRecordCompletion", 2)).getString(2));
    }

    @Test
    public void aMissingFolderIsAnError() throws Exception {
        // A file in a missing folder reports ERROR_OPEN, sends no OnRecordStart and leaves
        // recording off.
        AndroidBridge.startNoCardRecord(new File(folder.getRoot(), "missing").getPath(), "x.avi", 20, 64, 48, 60);
        assertEquals(String.valueOf(AVIStreamer.ERROR_OPEN), args(Unity.await("OnRecordError", 1)).getString(0));
        assertTrue(Unity.messages("OnRecordStart").isEmpty());
        assertFalse(AndroidBridge.isRecording());
    }

    @Test
    public void filesHoldTheirDurationWithOddChunksPaddedAndIndexed() throws Exception {
        List<String> events = new ArrayList<>();
        AVIStreamer streamer = new AVIStreamer();
        // Logs events in order, so that the final assertion sees the whole sequence and any error.
        streamer.setOnRecordListener(new OnRecordListener() {
            public void onStart(String path) {
                events.add("start");
            }

            public void onCompletion(String path, boolean isSuccess, boolean isContinue) {
                events.add(path);
                events.add(String.valueOf(isContinue));
            }

            public void onError(int state, String text) {
                events.add("error");
            }
        });
        streamer.setFilePath(folder.getRoot().getPath());
        streamer.configureAudio(8000, 16, 1);
        // 2 fps and a duration of 1 s: a file closes when its second video frame arrives.
        streamer.configureVideo(2, 4, 4);
        streamer.setDuration(1);
        streamer.startRecording();
        // A 3-byte frame, which AVIStreamer pads to 4 bytes in the file.
        streamer.addData(TYPE_VIDEO, new byte[]{1, 2, 3}, 3);
        // Only the first 4 of the 5 bytes are written, because length limits the chunk.
        streamer.addData(TYPE_AUDIO, new byte[]{4, 5, 6, 7, 8}, 4);
        // The second frame fills the file: it closes with isContinue true and a new file opens at
        // once.
        streamer.addData(TYPE_VIDEO, new byte[]{9, 10}, 2);
        // The new file holds no frames when stopped, so it closes with isContinue false.
        streamer.stopRecording();
        // Paths are taken from the events, since names come from the clock and a file opened in
        // the same millisecond gets a _1 suffix.
        assertEquals(List.of("start", events.get(1), "true", "start", events.get(4), "false"), events);
        // The first file must hold both frames and 4 audio bytes, while the second holds none.
        assertEquals(2, checkAvi(new File(events.get(1)))[0]);
        assertEquals(4, checkAvi(new File(events.get(1)))[1]);
        assertEquals(0, checkAvi(new File(events.get(4)))[0]);
    }
}
