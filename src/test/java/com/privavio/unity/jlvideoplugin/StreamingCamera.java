package com.privavio.unity.jlvideoplugin;

import android.app.Activity;

import camera.CameraStandIn;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/** Connects AndroidBridge, as Unity does, to a camera stand-in streaming frames of two sizes and audio. */
abstract class StreamingCamera {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CameraStandIn camera = new CameraStandIn(new File("src/test/resources/camera"), 20,
            new File("src/test/resources/camera/tone.pcm"));

    StreamingCamera() throws Exception {
    }

    @Before
    public void connect() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidBridge.init("Camera");
        AndroidBridge.setHeartTime(1, 10);
        // The camera must be listening before createClient connects.
        camera.start();
        AndroidBridge.createClient();
        // Fails the test if no OnConnected message is logged within about ten seconds.
        Unity.await("OnConnected", 1);
    }

    @After
    public void close() throws Exception {
        AndroidBridge.closeClient();
        camera.stop();
    }

    /** Waits for a decoded frame and uploads it. */
    static int texture() throws InterruptedException {
        // Polls at most 1000 times, 5 ms apart, so about five seconds; createTexture runs even if
        // no frame arrived.
        for (int i = 0; i < 1000 && !AndroidBridge.hasFrameUpdated(); i++) {
            Thread.sleep(5);
        }
        return AndroidBridge.createTexture();
    }
}
