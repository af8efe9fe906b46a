/*
 * What callers need from a talk manager: stopping, and a per-frame sink.
 */
package com.manager.device.media.audio;

public interface IXMAudioManager {
    void stopTalkThread();

    /**
     * Hands one frame of talk audio to the device.
     */
    void sendAudioToDev(byte[] data, int size);
}
