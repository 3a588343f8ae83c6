/*
 * Exercises the command connection through AndroidBridge against a CameraStandIn and checks the
 * messages that reach Unity. The tests cover a connection that stays up and can be made again,
 * error 1 with no device, error 2 when the device stops or stays silent, a command and status
 * round trip, and continuous control. setUp gives each test a fresh activity and short heartbeat
 * settings. tearDown closes the client and stops the camera after every test.
 */
package com.privavio.unity.jlvideoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import camera.CameraStandIn;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Connection, commands and status, continuous control. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final CameraStandIn camera = new CameraStandIn(new File("src/test/resources/camera"), 10, null);

    public ConnectionTest() throws Exception {
    }

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidBridge.init("Camera");
        // The timing tests depend on these values: a silent peer must not be dropped before 2000
        // ms, while a live camera must keep the connection for 3500 ms.
        AndroidBridge.setHeartTime(1, 2);
    }

    @After
    public void tearDown() throws Exception {
        AndroidBridge.closeClient();
        camera.stop();
    }

    @Test
    public void connectsStaysUpAndConnectsAgainAfterClose() throws Exception {
        camera.start();
        AndroidBridge.createClient();
        Unity.await("OnConnected", 1);
        // Holds the connection idle for 3.5 s; no OnError afterwards shows that the heartbeat
        // exchange keeps it alive.
        Thread.sleep(3500);
        assertTrue(Unity.messages("OnError").isEmpty());
        // Closing on purpose must not raise OnError; the reconnect is the second OnConnected this
        // test sees.
        AndroidBridge.closeClient();
        AndroidBridge.createClient();
        Unity.await("OnConnected", 2);
        assertTrue(Unity.messages("OnError").isEmpty());
    }

    @Test
    public void noDeviceGivesError() throws Exception {
        // No camera is listening, so the connect fails with code 1, the code for a connection that
        // could not be made.
        AndroidBridge.createClient();
        assertEquals("1", Unity.await("OnError", 1));
        assertTrue(Unity.messages("OnConnected").isEmpty());
        camera.start();
    }

    @Test
    public void stoppedCameraBreaksTheConnectionAndAStartedOneConnectsAgain() throws Exception {
        camera.start();
        AndroidBridge.createClient();
        Unity.await("OnConnected", 1);
        // Stopping the camera ends the connection from the device side, which is reported as code
        // 2 and then OnConnectionBroken.
        camera.stop();
        assertEquals("2", Unity.await("OnError", 1));
        Unity.await("OnConnectionBroken", 1);
        // After the break, a fresh createClient must connect again.
        camera.start();
        AndroidBridge.createClient();
        Unity.await("OnConnected", 2);
    }

    @Test
    public void silentPeerBreaksTheConnectionAfterTheTimeout() throws Exception {
        // Binds the command port 3333 with address reuse, acting as a device that accepts the
        // connection but never sends a line.
        try (ServerSocket silent = new ServerSocket()) {
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress(3333));
            AndroidBridge.createClient();
            try (Socket peer = silent.accept()) {
                // Timed from accept: with no line ever arriving, the connection must break with
                // code 2, and not before 2000 ms have passed.
                long connected = System.currentTimeMillis();
                assertEquals("2", Unity.await("OnError", 1));
                assertTrue(System.currentTimeMillis() - connected >= 2000);
                Unity.await("OnConnectionBroken", 1);
            }
        }
        camera.start();
    }

    @Test
    public void commandReachesTheDeviceAndStatusComesBack() throws Exception {
        camera.start();
        AndroidBridge.createClient();
        Unity.await("OnConnected", 1);
        // The command sets volume to 7, so the status request must come back as an OnReceive JSON
        // with name volume and args ["7"].
        AndroidBridge.sendCommand("1", "volume", new String[]{"7"});
        AndroidBridge.requestStatus("1", "volume");
        JSONObject state = new JSONObject(Unity.await("OnReceive", 1));
        assertEquals("volume", state.getString("name"));
        assertEquals("[\"7\"]", state.getJSONArray("args").toString());
        // A command that was never set comes back with its name and an empty args array.
        AndroidBridge.requestStatus("1", "never");
        state = new JSONObject(Unity.await("OnReceive", 2));
        assertEquals("never", state.getString("name"));
        assertEquals(0, state.getJSONArray("args").length());
    }

    @Test
    public void controlResendsTheNewestCommandUntilEnded() throws Exception {
        camera.start();
        AndroidBridge.createClient();
        Unity.await("OnConnected", 1);
        // The newest command given to commandChanged is what control repeats; 300 ms at an
        // interval of 20 must send the first one more than five times.
        AndroidBridge.commandChanged("1", "move", new String[]{"1", "0"});
        AndroidBridge.startControl(20);
        Thread.sleep(300);
        AndroidBridge.commandChanged("1", "move", new String[]{"2", "5"});
        Thread.sleep(300);
        AndroidBridge.endControl();
        Thread.sleep(100);
        // After endControl, the last line the camera got must be the second command, and 200 ms
        // later no further line may arrive.
        int sent = camera.commands.size();
        assertTrue(camera.commands.stream().filter("C\t1\tmove\t1\t0"::equals).count() > 5);
        assertEquals("C\t1\tmove\t2\t5", camera.commands.get(sent - 1));
        Thread.sleep(200);
        assertEquals(sent, camera.commands.size());
        // A command set while the last sender still sleeps is the one that a new start sends.
        AndroidBridge.commandChanged("1", "move", new String[]{"3", "0"});
        AndroidBridge.startControl(300);
        Thread.sleep(100);
        AndroidBridge.endControl();
        AndroidBridge.commandChanged("1", "move", new String[]{"4", "0"});
        // Waits past the 300 ms interval of the ended sender before a new one starts at 20.
        Thread.sleep(400);
        AndroidBridge.startControl(20);
        Thread.sleep(300);
        AndroidBridge.endControl();
        assertTrue(camera.commands.stream().filter("C\t1\tmove\t4\t0"::equals).count() > 5);
    }
}
