package com.lib.AP;

import com.lib.FunSDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Stand-in for the device SDK's SoundTouch voice changer, which can't be had. It changes the voice
 * plainly, by resampling 16-bit little-endian mono audio by the ratio
 * 2^(semitones/12) * tempo * pitch * rate: that raises or lowers the pitch and changes the length
 * with it. The changed audio goes back through FunSDK as message 8700 to the receiver given to
 * STInit, synchronously.
 */
public class AudioProcess {
    private static int receiverId;
    private static float tempo = 1;
    private static float pitch = 1;
    private static float rate = 1;
    private static float semiTones;

    public static synchronized int STInit(int id, int channels, int sampleRate, float tempo, float pitch, float rate) {
        receiverId = id;
        AudioProcess.tempo = tempo;
        AudioProcess.pitch = pitch;
        AudioProcess.rate = rate;
        semiTones = 0;
        return 0;
    }

    public static synchronized void STSetPitchSemiTones(float semiTones) {
        AudioProcess.semiTones = semiTones;
    }

    public static synchronized void STSetTempo(float tempo) {
        AudioProcess.tempo = tempo;
    }

    public static synchronized void STChangeVoice(byte[] pcm) {
        if (receiverId == 0) {
            return;
        }
        double ratio = Math.pow(2, semiTones / 12) * tempo * pitch * rate;
        ShortBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int count = in.remaining();
        ByteBuffer out = ByteBuffer.allocate((int) (count / ratio) * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; out.hasRemaining(); i++) {
            double position = i * ratio;
            int index = (int) position;
            int next = Math.min(index + 1, count - 1);
            out.putShort((short) Math.round(in.get(index) + (in.get(next) - in.get(index)) * (position - index)));
        }
        FunSDK.SendMsg(receiverId, 8700, out.capacity(), out.array());
    }

    public static synchronized void STUnInit() {
        receiverId = 0;
    }
}
