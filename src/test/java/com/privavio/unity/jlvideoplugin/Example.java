package com.privavio.unity.jlvideoplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the Unity script's part against a running camera stand-in (see README): connect, a command
 * and a status request, live play, a photo, a short recording, stop, close. Files go to the folder
 * that the property example.dir names; every Unity message is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private int printed;

    @Test
    public void run() throws Exception {
        File dir = new File(System.getProperty("example.dir", "target/example"));
        dir.mkdirs();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        AndroidBridge.init("Camera");
        AndroidBridge.setHeartTime(1, 10);
        AndroidBridge.createClient();
        Unity.await("OnConnected", 1);
        AndroidBridge.sendCommand("1", "volume", new String[]{"7"});
        AndroidBridge.requestStatus("1", "volume");
        Unity.await("OnReceive", 1);
        print();

        AndroidBridge.setRTPlayOn(true);
        for (int i = 0; i < 5; i++) {
            int id = StreamingCamera.texture();
            System.out.println("texture " + id + ": " + AndroidBridge.getImageWidth() + "x" + AndroidBridge.getImageHeight());
        }
        AndroidBridge.takePhoto(new File(dir, "photo.jpg").getPath());
        StreamingCamera.texture();
        print();

        AndroidBridge.startNoCardRecord(dir.getPath(), "clip.avi", 20, 64, 48, 60);
        Thread.sleep(2000);
        AndroidBridge.stopNoCardRecord();
        Unity.await("OnRecordCompletion", 1);
        AndroidBridge.setRTPlayOn(false);
        AndroidBridge.closeClient();
        print();
    }

    private void print() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; printed < messages.size(); printed++) {
            System.out.println(messages.get(printed).msg);
        }
    }
}
