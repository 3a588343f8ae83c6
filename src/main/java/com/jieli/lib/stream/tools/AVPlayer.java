package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.util.ICommon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Receives the device's real-time stream: UDP datagrams of one frame or chunk each, byte 0 the
 * type (ICommon.TYPE_*), byte 1 the resolution type, byte 2 a flag, then the payload.
 */
public class AVPlayer implements ICommon {

    private DatagramSocket socket;
    private OnRTStreamListener listener;

    /** Takes effect once a datagram being handed on is done, so none reaches the old listener after. */
    public synchronized void setOnRTStreamListener(OnRTStreamListener listener) {
        this.listener = listener;
    }

    /**
     * Binds port, on address or, when it is empty, on every local address, with address reuse on,
     * so that a new player takes the port over from an old one. A positive timeout is the receive
     * timeout in ms. mode is not used here. Returns false when the socket can't be made.
     */
    public boolean createSocket(int port, int timeout, String address, int mode) {
        try {
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(address.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
            if (timeout > 0) {
                s.setSoTimeout(timeout);
            }
            socket = s;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts the thread that hands each datagram, by type, to the listener set at that moment. */
    public void startListening() throws AVPlayerException {
        DatagramSocket s = socket;
        if (s == null) {
            throw new AVPlayerException("No socket was created");
        }
        new Thread(() -> receive(s), "AVPlayer").start();
    }

    private void receive(DatagramSocket s) {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        while (!s.isClosed()) {
            try {
                s.receive(packet);
            } catch (IOException e) {
                continue;
            }
            byte[] data = packet.getData();
            if (packet.getLength() >= 3) {
                dispatch(data[0], data[1], data[2], Arrays.copyOfRange(data, 3, packet.getLength()));
            }
        }
    }

    private synchronized void dispatch(int type, int resolutionType, int flag, byte[] payload) {
        if (listener != null) {
            switch (type) {
                case TYPE_AUDIO:
                    listener.onAudio(payload);
                    break;
                case TYPE_VIDEO:
                    listener.onVideo(payload, resolutionType, flag);
                    break;
                case TYPE_PHOTO:
                    listener.onPhoto(payload);
                    break;
                default:
                    break;
            }
        }
    }
}
