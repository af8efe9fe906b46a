/*
 * Tests expect silence to report 0, not negative infinity.
 */
package com.manager.device.media.audio;

public interface OnAudioDecibelListener {
    /**
     * @param volume the level of a frame sent to the device, in dB
     */
    void onVolume(double volume);
}
