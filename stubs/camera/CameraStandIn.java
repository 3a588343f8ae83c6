/*
 * Stand-in for the WiFi camera (a device, not rebuilt here), speaking the project's protocol on
 * this machine. It listens on the command port, answers heartbeats, keeps the params of the last
 * command for each cmd and answers a status request with them, and while a client is connected
 * streams the JPEG files of a folder, in name order and round again, at a frame rate, and a raw
 * PCM file (8000 Hz 16-bit mono) in 320-byte chunks every 20 ms, to the client's UDP port 2224.
 *
 * Run: java stubs/camera/CameraStandIn.java <jpeg folder> [fps] [pcm file]
 */
package camera;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CameraStandIn {
    static final int COMMAND_PORT = 3333;
    static final int STREAM_PORT = 2224;

    /** Every command line received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String[]> states = new ConcurrentHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final List<byte[]> frames = new ArrayList<>();
    private final byte[] pcm;
    private final int fps;
    private ServerSocket server;

    public CameraStandIn(File folder, int fps, File pcm) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
        Arrays.sort(files);
        for (File file : files) {
            frames.add(Files.readAllBytes(file.toPath()));
        }
        this.fps = fps;
        this.pcm = pcm == null ? null : Files.readAllBytes(pcm.toPath());
    }

    public static void main(String[] args) throws IOException {
        new CameraStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 10,
                args.length > 2 ? new File(args[2]) : null).start();
        System.out.println("Camera stand-in listening on port " + COMMAND_PORT);
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(COMMAND_PORT));
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    new Thread(() -> serve(client)).start();
                    new Thread(() -> stream(client)).start();
                }
            } catch (IOException e) {
                // The server socket was closed.
            }
        }).start();
    }

    /** Closes the command port and every connection, as a camera that is switched off. */
    public void stop() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                String answer = null;
                if (fields[0].equals("H")) {
                    answer = "H";
                } else if (fields[0].equals("C") && fields.length > 2) {
                    commands.add(line);
                    states.put(fields[2], Arrays.copyOfRange(fields, 3, fields.length));
                } else if (fields[0].equals("R") && fields.length > 2) {
                    StringBuilder state = new StringBuilder("S\t").append(fields[2]);
                    for (String param : states.getOrDefault(fields[2], new String[0])) {
                        state.append('\t').append(param);
                    }
                    answer = state.toString();
                }
                if (answer != null) {
                    out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // The connection ended.
        } finally {
            clients.remove(client);
        }
    }

    private void stream(Socket client) {
        InetSocketAddress target = new InetSocketAddress(client.getInetAddress(), STREAM_PORT);
        try (DatagramSocket udp = new DatagramSocket()) {
            long start = System.currentTimeMillis();
            int frame = 0;
            int chunk = 0;
            while (!client.isClosed()) {
                long now = System.currentTimeMillis() - start;
                if (!frames.isEmpty() && frame * 1000L / fps <= now) {
                    send(udp, target, 2, frames.get(frame++ % frames.size()), 0, -1);
                }
                if (pcm != null && chunk * 20L <= now) {
                    send(udp, target, 1, pcm, chunk++ * 320 % pcm.length, 320);
                }
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            // Streaming ends with the connection.
        }
    }

    private static void send(DatagramSocket udp, InetSocketAddress target, int type, byte[] data, int offset,
                             int length) throws IOException {
        int size = length < 0 ? data.length : Math.min(length, data.length - offset);
        byte[] packet = new byte[size + 3];
        packet[0] = (byte) type;
        System.arraycopy(data, offset, packet, 3, size);
        udp.send(new DatagramPacket(packet, packet.length, target));
    }
}
