/*
 * Runs one half-duplex session against the stubs, printing each frame's level and the sizes the
 * device got. The wait loop has no timeout, so if no sends come it never ends.
 */
package com.manager.device.media.audio;

import android.os.SystemClock;

import com.lib.FunSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Talks to a device for a few frames. Robolectric stands in for the Android host: it gives the
 * app's Context, and its microphone plays 200 ms of a 400 Hz tone. Run: mvn -B test -Dtest=TalkExample
 */
@RunWith(RobolectricTestRunner.class)
public class TalkExample {
    @Test
    public void talk() throws InterruptedException {
        // An array so the anonymous source can advance the count.
        int[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                // 5 × 320 = 1600 samples at 8000 Hz is the 200 ms of tone; after that each read
                // sleeps 5 ms and yields nothing.
                if (sample[0] >= 5 * 320) {
                    SystemClock.sleep(5);
                    return 0;
                }
                // Writes little-endian 16-bit samples, with sample[0] counting across reads so the
                // sine runs on unbroken; an odd size leaves its last byte unwritten.
                for (int i = offset; i + 1 < offset + size; i += 2, sample[0]++) {
                    // Amplitude 8000; at 8000 Hz one 400 Hz cycle spans 20 samples.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 400 * sample[0] / 8000));
                    audioData[i] = (byte) value;
                    audioData[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });

        DevTalkManager talkManager = new DevTalkManager(RuntimeEnvironment.getApplication(), "example-device",
                XMAudioManager.HALF_DUPLEX);
        talkManager.setOnAudioDecibelListener(volume -> System.out.printf("volume: %.2f dB%n", volume));
        talkManager.createThreadAndStart(true);
        while (FunSDK.GetDevTalkData("example-device").size() < 5) {
            Thread.sleep(10);
        }
        talkManager.stopTalkThread();

        List<byte[]> received = FunSDK.GetDevTalkData("example-device");
        System.out.println("the device received " + received.size() + " sends, of bytes: "
                + received.stream().map(data -> data.length).collect(Collectors.toList()));
    }
}
