package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.StateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The device's command channel: one TCP connection of UTF-8 lines, fields split by a tab. App to
 * device: "H" heartbeat, "C id cmd params..." command, "R id cmd" status request. Device to app:
 * "H" heartbeat answer, "S cmd params..." state. Callbacks come from this class's own threads.
 */
public class CommandHub {

    /** The system property that names the device's host. */
    public static final String HOST_PROPERTY = "camera.host";
    /** The camera's own access-point address. */
    public static final String DEFAULT_HOST = "192.168.1.1";
    public static final int COMMAND_PORT = 3333;
    private static final int CONNECT_TIMEOUT = 5000;

    public interface OnDeviceListener {
        void onConnected();

        /** 1: the connection could not be made; 2: the device closed it or stopped answering. */
        void onError(int errCode);

        void onReceive(StateInfo stateInfo);
    }

    private static CommandHub instance;

    private OnDeviceListener listener;
    private volatile int heartbeat = 5000;
    private volatile int heartbeatTimeout = 12;
    private volatile int missedBeats;
    private volatile Socket socket;
    private PrintWriter writer;

    public static synchronized CommandHub getInstance() {
        if (instance == null) {
            instance = new CommandHub();
        }
        return instance;
    }

    public void setOnDeviceListener(OnDeviceListener listener) {
        this.listener = listener;
    }

    /** Milliseconds between heartbeats. */
    public void setHeartbeat(int heartbeat) {
        this.heartbeat = heartbeat;
    }

    /** Heartbeats that may pass with no line from the device before the connection counts as broken. */
    public void setHeartbeatTimeout(int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    /** Connects on a new thread, closing any earlier connection first. */
    public synchronized void createClient() {
        closeClient();
        Socket s = new Socket();
        socket = s;
        new Thread(() -> run(s), "CommandHub").start();
    }

    /** Ends the connection with no callback. */
    public synchronized void closeClient() {
        if (socket != null) {
            close(socket);
            socket = null;
            writer = null;
        }
    }

    public void sendCommand(String id, String cmd, String[] params) {
        StringBuilder line = new StringBuilder("C\t").append(id).append('\t').append(cmd);
        for (String param : params == null ? new String[0] : params) {
            line.append('\t').append(param);
        }
        send(line.toString());
    }

    public void requestStatus(String id, String cmd) {
        send("R\t" + id + "\t" + cmd);
    }

    private synchronized void send(String line) {
        if (writer != null) {
            writer.print(line + "\n");
            writer.flush();
        }
    }

    private void run(Socket s) {
        BufferedReader reader;
        try {
            s.connect(new InetSocketAddress(System.getProperty(HOST_PROPERTY, DEFAULT_HOST), COMMAND_PORT),
                    CONNECT_TIMEOUT);
            reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                if (socket != s) {
                    close(s);
                    return;
                }
                writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                missedBeats = 0;
            }
        } catch (IOException e) {
            if (socket == s) {
                closeClient();
                listener.onError(1);
            }
            return;
        }
        listener.onConnected();
        new Thread(() -> beat(s), "CommandHub-heartbeat").start();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                missedBeats = 0;
                String[] fields = line.split("\t", -1);
                if (fields[0].equals("S") && fields.length > 1) {
                    listener.onReceive(new StateInfo(fields[1], Arrays.copyOfRange(fields, 2, fields.length)));
                }
            }
        } catch (IOException ignored) {
            // Closed by closeClient, or broken: told apart below.
        }
        broken(s);
    }

    private void beat(Socket s) {
        try {
            while (true) {
                Thread.sleep(heartbeat);
                if (socket != s) {
                    return;
                }
                if (++missedBeats > heartbeatTimeout) {
                    broken(s);
                    return;
                }
                send("H");
            }
        } catch (InterruptedException ignored) {
            // Nothing interrupts this thread.
        }
    }

    private void broken(Socket s) {
        synchronized (this) {
            if (socket != s) {
                return;
            }
            closeClient();
        }
        listener.onError(2);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // Nothing is left to release.
        }
    }
}
