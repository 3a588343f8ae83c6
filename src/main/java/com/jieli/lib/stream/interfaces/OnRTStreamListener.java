package com.jieli.lib.stream.interfaces;

/**
 * Receives the device's real-time stream, one datagram's payload per call.
 */
public interface OnRTStreamListener {
    /** One JPEG frame. */
    void onVideo(byte[] bytes, int resolutionType, int flag);

    /** One chunk of 8000 Hz 16-bit mono PCM. */
    void onAudio(byte[] bytes);

    /** One JPEG photo. */
    void onPhoto(byte[] bytes);
}
