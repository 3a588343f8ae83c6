/*
 * Plays the stream that StreamingCamera provides and checks what AndroidBridge reports: frame
 * sizes, package and byte counters, cache counts after stop, buffering, audio written to
 * AudioTrack and photos. Tests fetch frames with texture(), which must return a non-zero id while
 * play is on. Each test ends by turning play off.
 */
package com.privavio.unity.jlvideoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** Live video, live audio, photos and stream statistics. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest extends StreamingCamera {

    public LiveStreamTest() throws Exception {
    }

    @Test
    public void framesOfBothSizesPlayAfterReconnectAndStopClearsCaches() throws Exception {
        // Reconnects first; awaiting the second OnConnected shows that one connection was already
        // made before the test body ran.
        AndroidBridge.closeClient();
        AndroidBridge.createClient();
        Unity.await("OnConnected", 2);
        // The counters start at zero so the totals below cover only this play.
        AndroidBridge.setReceiveDataCount(0);
        AndroidBridge.setPackageCount(0);
        AndroidBridge.setRTPlayOn(true);
        Set<String> sizes = new HashSet<>();
        // Draws up to 100 frames, stopping once both sizes the camera sends have been seen.
        for (int i = 0; i < 100 && sizes.size() < 2; i++) {
            assertNotEquals(0, texture());
            sizes.add(AndroidBridge.getImageWidth() + "x" + AndroidBridge.getImageHeight());
        }
        assertEquals(Set.of("64x48", "32x24"), sizes);
        AndroidBridge.setRTPlayOn(false);
        assertTrue(AndroidBridge.getPackageCount() >= 2);
        // On average, each counted package must bring at least 600 received bytes.
        assertTrue(AndroidBridge.getReceiveDataCount() >= 600L * AndroidBridge.getPackageCount());
        // Waits 100 ms after stop before requiring both caches to be empty.
        Thread.sleep(100);
        assertEquals(0, AndroidBridge.getRTDataCaches() + AndroidBridge.getImageCaches());
        AndroidBridge.setPackageCount(0);
        assertEquals(0, AndroidBridge.getPackageCount());
    }

    @Test
    public void bufferingWaitsForTheMinimumOfFrames() throws Exception {
        // Five-frame buffer, buffering on, and at least four frames before play.
        AndroidBridge.setBufferSize(5);
        AndroidBridge.setOpenBuffering(true);
        AndroidBridge.setMinBufferFrames(4);
        AndroidBridge.setRTPlayOn(true);
        texture();
        Thread.sleep(20);
        // Drains the frames already waiting so that the next update has to come from a refilled
        // buffer.
        while (AndroidBridge.hasFrameUpdated()) {
            AndroidBridge.createTexture();
        }
        int queued = 0;
        // Polls for about 2 s for the next frame, keeping the largest count of RT data caches seen
        // meanwhile.
        for (int i = 0; i < 2000 && !AndroidBridge.hasFrameUpdated(); i++) {
            queued = Math.max(queued, AndroidBridge.getRTDataCaches());
            Thread.sleep(1);
        }
        // The settings are put back before the assertion, so a failing check does not leave
        // buffering on; at least three queued items show that play waited for frames to gather.
        AndroidBridge.setRTPlayOn(false);
        AndroidBridge.setOpenBuffering(false);
        AndroidBridge.setBufferSize(2);
        assertTrue(queued >= 3);
    }

    @Test
    public void audioPlaysUnlessSilencedAndAgainAfterARestart() throws Exception {
        AtomicInteger written = new AtomicInteger();
        // Counts every write to a shadowed AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.incrementAndGet());
        AndroidBridge.setRTPlayOn(true);
        Thread.sleep(500);
        assertTrue(written.get() > 0);
        AndroidBridge.setIsSilence(true);
        // 200 ms lets writes already under way finish before the count restarts from zero.
        Thread.sleep(200);
        written.set(0);
        Thread.sleep(300);
        assertEquals(0, written.get());
        AndroidBridge.setIsSilence(false);
        AndroidBridge.setRTPlayOn(false);
        AndroidBridge.setRTPlayOn(true);
        // written still holds 0 from the silent phase, so the more than five writes required must
        // all come from the restarted play.
        Thread.sleep(500);
        AndroidBridge.setRTPlayOn(false);
        assertTrue(written.get() > 5);
    }

    @Test
    public void photoIsWrittenAtTheFrameSizeAndAFailureIsToldOnce() throws Exception {
        File photo = new File(folder.getRoot(), "photo.jpg");
        AndroidBridge.setRTPlayOn(true);
        // A frame is fetched after the request, and the saved JPEG must then match the current
        // frame size.
        AndroidBridge.takePhoto(photo.getPath());
        texture();
        Unity.await("OnTakePhotoSuccess", 1);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        assertEquals(AndroidBridge.getImageWidth(), bounds.outWidth);
        assertEquals(AndroidBridge.getImageHeight(), bounds.outHeight);
        // A path in a folder that does not exist must fail; three more frames must still give one
        // OnTakePhotoFail and no second success.
        AndroidBridge.takePhoto(new File(folder.getRoot(), "missing/photo.jpg").getPath());
        for (int i = 0; i < 3; i++) {
            texture();
        }
        AndroidBridge.setRTPlayOn(false);
        assertEquals(1, Unity.messages("OnTakePhotoFail").size());
        assertEquals(1, Unity.messages("OnTakePhotoSuccess").size());
    }
}
