package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.util.ICommon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Records the stream into RIFF AVI files: an MJPG video stream, ICommon.TYPE_VIDEO data as "00dc"
 * chunks, and a PCM audio stream, ICommon.TYPE_AUDIO data as "01wb" chunks, with an "idx1" index.
 * A file closes when it holds the set duration of video, and recording goes on in a new one.
 */
public class AVIStreamer implements ICommon {

    /** onError states. */
    public static final int ERROR_OPEN = 1;
    public static final int ERROR_WRITE = 2;

    private static final int HEADER_SIZE = 324;
    private static final int TOTAL_FRAMES = 48;
    private static final int VIDEO_LENGTH = 140;
    private static final int AUDIO_LENGTH = 264;
    private static final int MOVI = 320;

    private OnRecordListener listener;
    private String folder;
    private int duration;
    private int sampleRate, bits, channels;
    private int fps, width, height;

    private RandomAccessFile file;
    private String path;
    private ByteArrayOutputStream index;
    private int frames;
    private long audioBytes;

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    public void setFilePath(String folder) {
        this.folder = folder;
    }

    /** Seconds of video a file holds; 0 or less: one file until stopRecording. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void configureAudio(int sampleRate, int bits, int channels) {
        this.sampleRate = sampleRate;
        this.bits = bits;
        this.channels = channels;
    }

    public void configureVideo(int fps, int width, int height) {
        this.fps = fps;
        this.width = width;
        this.height = height;
    }

    public synchronized void startRecording() {
        if (file == null) {
            open();
        }
    }

    public synchronized void stopRecording() {
        if (file != null) {
            close(false);
        }
    }

    /** Adds one frame or chunk of the given type while recording; anything else is dropped. */
    public synchronized void addData(int type, byte[] data, int length) {
        if (file == null || (type != TYPE_VIDEO && type != TYPE_AUDIO)) {
            return;
        }
        try {
            int offset = (int) file.getFilePointer() - MOVI;
            byte[] id = ascii(type == TYPE_VIDEO ? "00dc" : "01wb");
            file.write(id);
            file.write(le(4).putInt(length).array());
            file.write(data, 0, length);
            if (length % 2 == 1) {
                file.write(0);
            }
            index.write(id);
            index.write(le(12).putInt(0x10).putInt(offset).putInt(length).array());
        } catch (IOException e) {
            fail(ERROR_WRITE, e);
            return;
        }
        if (type == TYPE_AUDIO) {
            audioBytes += length;
        } else if (++frames >= duration * fps && duration > 0 && close(true)) {
            open();
        }
    }

    private void open() {
        String name = "REC" + System.currentTimeMillis();
        File f = new File(folder, name + ".avi");
        for (int i = 1; f.exists(); i++) {
            f = new File(folder, name + "_" + i + ".avi");
        }
        try {
            file = new RandomAccessFile(f, "rw");
            file.setLength(0);
            file.write(header());
        } catch (IOException e) {
            fail(ERROR_OPEN, e);
            return;
        }
        path = f.getPath();
        index = new ByteArrayOutputStream();
        frames = 0;
        audioBytes = 0;
        listener.onStart(path);
    }

    /** Appends the index and sets the sizes and counts that the header leaves at 0. */
    private boolean close(boolean isContinue) {
        try {
            long moviEnd = file.getFilePointer();
            file.write(ascii("idx1"));
            file.write(le(4).putInt(index.size()).array());
            file.write(index.toByteArray());
            int blockAlign = channels * bits / 8;
            patch(4, file.length() - 8);
            patch(TOTAL_FRAMES, frames);
            patch(VIDEO_LENGTH, frames);
            patch(AUDIO_LENGTH, blockAlign == 0 ? 0 : audioBytes / blockAlign);
            patch(MOVI - 4, moviEnd - MOVI);
            file.close();
        } catch (IOException e) {
            fail(ERROR_WRITE, e);
            return false;
        }
        file = null;
        listener.onCompletion(path, true, isContinue);
        return true;
    }

    private void patch(long position, long value) throws IOException {
        file.seek(position);
        file.write(le(4).putInt((int) value).array());
        file.seek(file.length());
    }

    private void fail(int state, IOException e) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
                // The error below is what counts.
            }
            file = null;
        }
        listener.onError(state, e.getMessage());
    }

    private byte[] header() {
        int blockAlign = channels * bits / 8;
        ByteBuffer b = le(HEADER_SIZE);
        b.put(ascii("RIFF")).putInt(0).put(ascii("AVI "));
        b.put(ascii("LIST")).putInt(MOVI - 28).put(ascii("hdrl"));
        // avih: µs per frame, max bytes/s, padding, flags (has index), frames, initial frames,
        // streams, suggested buffer, width, height, 4 reserved.
        b.put(ascii("avih")).putInt(56).putInt(fps > 0 ? 1000000 / fps : 0).putInt(0).putInt(0)
                .putInt(0x10).putInt(0).putInt(0).putInt(2).putInt(0).putInt(width).putInt(height)
                .put(new byte[16]);
        b.put(ascii("LIST")).putInt(116).put(ascii("strl"));
        // strh: type, handler, flags, priority and language, initial frames, scale, rate, start,
        // length, suggested buffer, quality, sample size, frame rectangle.
        b.put(ascii("strh")).putInt(56).put(ascii("vids")).put(ascii("MJPG")).putInt(0).putInt(0)
                .putInt(0).putInt(1).putInt(fps).putInt(0).putInt(0).putInt(0).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
        // BITMAPINFOHEADER
        b.put(ascii("strf")).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
                .putShort((short) 24).put(ascii("MJPG")).putInt(width * height * 3).put(new byte[16]);
        b.put(ascii("LIST")).putInt(92).put(ascii("strl"));
        b.put(ascii("strh")).putInt(56).put(ascii("auds")).putInt(0).putInt(0).putInt(0)
                .putInt(0).putInt(blockAlign).putInt(sampleRate * blockAlign).putInt(0).putInt(0).putInt(0)
                .putInt(-1).putInt(blockAlign).put(new byte[8]);
        // PCMWAVEFORMAT
        b.put(ascii("strf")).putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bits);
        b.put(ascii("LIST")).putInt(4).put(ascii("movi"));
        return b.array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String fourcc) {
        return fourcc.getBytes(StandardCharsets.US_ASCII);
    }
}
