package com.jieli.lib.stream.interfaces;

/**
 * Follows the files that a recorder writes.
 */
public interface OnRecordListener {
    /** A file was opened at path. */
    void onStart(String path);

    /** The file at path was closed; isContinue is true when recording goes on in a new file. */
    void onCompletion(String path, boolean isSuccess, boolean isContinue);

    /** A file could not be opened or written, and recording stopped. */
    void onError(int state, String text);
}
