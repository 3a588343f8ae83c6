package com.jieli.lib.stream.util;

/**
 * Constants shared by the library's classes: the type byte that starts each stream datagram and
 * names the stream that a recorder chunk belongs to.
 */
public interface ICommon {
    int TYPE_AUDIO = 1;
    int TYPE_VIDEO = 2;
    int TYPE_PHOTO = 3;
}
