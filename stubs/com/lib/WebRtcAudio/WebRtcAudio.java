package com.lib.WebRtcAudio;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the device SDK's WebRtcAudio, which can't be had: WebRTC's audio processing of
 * 8000 Hz mono 16-bit audio, through webrtc-java. Init takes the bytes of an AudioProcessParams;
 * bit 0 of nFuncBit turns on gain control, bit 1 the echo canceller, bit 2 noise suppression.
 */
public class WebRtcAudio {
    private static final AudioProcessingStreamConfig STREAM = new AudioProcessingStreamConfig(8000, 1);
    /** WebRTC takes 10 ms at a time. */
    private static final int CHUNK_SIZE = 160;

    private static AudioProcessing audioProcessing;

    public static synchronized void Init(byte[] params) {
        UnInit();
        int funcBit = ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN).getInt();
        AudioProcessingConfig config = new AudioProcessingConfig();
        config.gainControl.enabled = (funcBit & 1) != 0;
        config.echoCanceller.enabled = (funcBit & 1 << 1) != 0;
        config.noiseSuppression.enabled = (funcBit & 1 << 2) != 0;
        audioProcessing = new AudioProcessing();
        audioProcessing.applyConfig(config);
    }

    /**
     * @return the processed frame, of the same size; the frame as it came when nothing is initialised
     */
    public static synchronized byte[] Process(byte[] data, int size) {
        if (audioProcessing == null) {
            return data;
        }
        byte[] out = Arrays.copyOf(data, size);
        byte[] chunk = new byte[CHUNK_SIZE];
        for (int offset = 0; offset + CHUNK_SIZE <= size; offset += CHUNK_SIZE) {
            audioProcessing.processStream(Arrays.copyOfRange(data, offset, offset + CHUNK_SIZE), STREAM, STREAM, chunk);
            System.arraycopy(chunk, 0, out, offset, CHUNK_SIZE);
        }
        return out;
    }

    public static synchronized void UnInit() {
        if (audioProcessing != null) {
            audioProcessing.dispose();
            audioProcessing = null;
        }
    }
}
