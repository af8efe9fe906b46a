/*
 * Runs DevTalkManager end to end under Robolectric. Tests queue frames in microphone, the shadow
 * AudioRecord source serves them to the recording thread, and the FunSDK stub records what each
 * device id receives. The stub keeps sends in static maps, so each test uses its own device id.
 */
package com.manager.device.media.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.os.Message;

import com.lib.AP.AudioProcess;
import com.lib.FunSDK;
import com.lib.MsgContent;
import com.lib.WebRtcAudio.WebRtcAudio;
import com.manager.db.DevDataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DevTalkManagerTest {
    /**
     * Bytes per frame: 320 little-endian 16-bit samples; processed sends are asserted to have this
     * length.
     */
    private static final int FRAME = 640;

    private final BlockingQueue<byte[]> microphone = new LinkedBlockingQueue<>();
    private final List<Double> volumes = new CopyOnWriteArrayList<>();
    private DevTalkManager manager;
    /** Makes each read take 300 ms, as a read that is under way. */
    private volatile boolean slowRead;

    @Before
    public void feedMicrophone() {
        // Each read hands over one queued frame whole, whatever size asks for, or returns 0 after
        // 5 ms of empty queue, so a read never blocks for long.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    byte[] frame = microphone.poll(5, TimeUnit.MILLISECONDS);
                    if (frame == null) {
                        return 0;
                    }
                    // Delays after taking the frame, so stopTalkThread can land while a frame is
                    // held but not yet returned.
                    if (slowRead) {
                        Thread.sleep(300);
                    }
                    System.arraycopy(frame, 0, audioData, offset, frame.length);
                    return frame.length;
                } catch (InterruptedException e) {
                    return 0;
                }
            }
        });
    }

    /** Stops talking; that waits for the recording thread, which reads the shared microphone. */
    @After
    public void stop() {
        manager.stopTalkThread();
    }

    private void start(String devId, int talkBackMode, boolean uploadTalk) {
        manager = new DevTalkManager(RuntimeEnvironment.getApplication(), devId, talkBackMode);
        manager.setOnAudioDecibelListener(volumes::add);
        manager.createThreadAndStart(uploadTalk);
    }

    /** A frame of the samples given, repeated. */
    private static byte[] frame(int... samples) {
        // Cycles the given samples over all 320: frame(2000, -2000) alternates them, and values
        // beyond 16 bits wrap in the short cast.
        ByteBuffer frame = ByteBuffer.allocate(FRAME).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; frame.hasRemaining(); i++) {
            frame.putShort((short) samples[i % samples.length]);
        }
        return frame.array();
    }

    /**
     * Polls every 10 ms, for up to about 5 s, until there are count sends, then waits 100 ms more
     * so a surplus send shows up in the caller's size assert; it never fails on its own.
     */
    private static List<byte[]> waitForSends(String devId, int count) throws InterruptedException {
        for (int i = 0; i < 500 && FunSDK.GetDevTalkData(devId).size() < count; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        return FunSDK.GetDevTalkData(devId);
    }

    private static double meanLevel(List<byte[]> frames) {
        double sum = 0;
        for (byte[] frame : frames) {
            for (int i = 0; i < FRAME; i += 2) {
                // Low byte masked, high byte sign-extended: -1000, stored as 0x18, 0xFC, reads
                // back as -1000.
                sum += Math.abs((short) (frame[i] & 0xff | frame[i + 1] << 8));
            }
        }
        // An empty list gives NaN.
        return sum / frames.size() / (FRAME / 2);
    }

    /**
     * Frames must arrive unchanged and in order, with MODE_IN_CALL during talk and MODE_NORMAL
     * once stopTalkThread returns.
     */
    @Test
    public void talkHalfDuplexSendsTheMicrophoneInOrderInCallMode() throws Exception {
        List<byte[]> spoken = Arrays.asList(frame(1000), frame(2000, -2000), frame(3000));
        microphone.addAll(spoken);
        start("half", XMAudioManager.HALF_DUPLEX, true);
        List<byte[]> sends = waitForSends("half", 3);
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_CALL, audioManager.getMode());
        assertEquals(3, sends.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(spoken.get(i), sends.get(i));
        }
        manager.stopTalkThread();
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    /**
     * With upload off the frame is not sent, so the first wait runs its full 5 s; turning upload
     * on brings the count to one. The 50 ms pause lets switching off take hold before the second
     * frame arrives.
     */
    @Test
    public void pushToTalkSendsOnlyWhileUploadIsOn() throws Exception {
        start("pushToTalk", XMAudioManager.HALF_DUPLEX, false);
        microphone.add(frame(1000));
        assertEquals(0, waitForSends("pushToTalk", 1).size());
        manager.setUploadTalk(true);
        assertEquals(1, waitForSends("pushToTalk", 1).size());
        manager.setUploadTalk(false);
        Thread.sleep(50);
        microphone.add(frame(2000));
        assertEquals(1, waitForSends("pushToTalk", 2).size());
    }

    /**
     * The ±1000 frame must report 20·log10(250), about 47.96 dB, and silence exactly 0 rather than
     * negative infinity, with one level per send.
     */
    @Test
    public void volumeOfEachSentFrameGoesToTheListener() throws Exception {
        microphone.addAll(Arrays.asList(frame(1000, -1000), frame(0)));
        start("volume", XMAudioManager.HALF_DUPLEX, true);
        waitForSends("volume", 2);
        assertEquals(2, volumes.size());
        assertEquals(20 * Math.log10(250), volumes.get(0), 1e-9);
        assertEquals(0, volumes.get(1), 0);
    }

    /**
     * For a device marked low power, frames at 3 and 5 are held and only the later one goes out,
     * just before the ±1000 frame; an unmarked id gets all three. The singleton keeps the mark,
     * hence a fresh id.
     */
    @Test
    public void lowPowerDeviceHoldsQuietFramesAndSendsTheLastAheadOfTheNextLoudOne() throws Exception {
        List<byte[]> spoken = Arrays.asList(frame(3), frame(5), frame(1000, -1000));
        DevDataCenter.getInstance().setLowPowerDev("lowPower");
        microphone.addAll(spoken);
        start("lowPower", XMAudioManager.HALF_DUPLEX, true);
        List<byte[]> sends = waitForSends("lowPower", 2);
        assertEquals(2, sends.size());
        assertArrayEquals(spoken.get(1), sends.get(0));
        assertArrayEquals(spoken.get(2), sends.get(1));
        // Ends the first session so only the second reads the shared microphone.
        stop();

        microphone.addAll(spoken);
        start("notLowPower", XMAudioManager.HALF_DUPLEX, true);
        assertEquals(3, waitForSends("notLowPower", 3).size());
    }

    /**
     * Seed 1 makes the noise repeatable, with samples in -8000..8000. Full duplex must keep 25
     * frames of 640 bytes but cut the mean level below a third.
     */
    @Test
    public void fullDuplexSendsEachFrameThroughWebRtcProcessing() throws Exception {
        Random random = new Random(1);
        int[] samples = new int[FRAME / 2];
        List<byte[]> noise = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            for (int j = 0; j < samples.length; j++) {
                samples[j] = random.nextInt(16001) - 8000;
            }
            noise.add(frame(samples));
        }
        microphone.addAll(noise);
        start("fullDuplex", XMAudioManager.FULL_DUPLEX, true);
        List<byte[]> sends = waitForSends("fullDuplex", 25);
        assertEquals(25, sends.size());
        for (byte[] send : sends) {
            assertEquals(FRAME, send.length);
        }
        assertTrue(meanLevel(sends) < meanLevel(noise) / 3);
    }

    @Test
    public void changedVoiceSendsWholeFramesOfTheChangedAudio() throws Exception {
        for (int i = 0; i < 10; i++) {
            microphone.add(frame(1000, 2000, -1000));
        }
        start("voice", XMAudioManager.HALF_DUPLEX, false);
        manager.setSpeakerType(XMAudioManager.SPEAKER_TYPE_WOMAN);
        manager.setUploadTalk(true);
        // Shortening 6400 bytes by 2^(4/12) ≈ 1.26, the test's rise for this voice, leaves 5079
        // bytes: 7 whole frames, with the remainder unsent.
        int frames = (int) (10 * FRAME / Math.pow(2, 4 / 12.0)) / FRAME;
        List<byte[]> sends = waitForSends("voice", frames);
        assertEquals(frames, sends.size());
        for (byte[] send : sends) {
            assertEquals(FRAME, send.length);
        }
        // One level per send: 7, not 10.
        assertEquals(frames, volumes.size());
    }

    /**
     * Delivers changed audio as the AudioProcess stub does, as message 8700 with arg1 the byte
     * count, on the test thread, so no waiting is needed.
     */
    private void receiveChangedVoice(byte[] data) {
        Message msg = new Message();
        msg.what = 8700;
        msg.arg1 = data.length;
        MsgContent msgContent = new MsgContent();
        msgContent.pData = data;
        manager.OnFunSDKResult(msg, msgContent);
    }

    /**
     * Pieces of 200, 1000 and 80 bytes: nothing goes out at 200; at 1200, bytes 0..639 go out and
     * 560 wait; the last 80 complete bytes 640..1279.
     */
    @Test
    public void changedVoiceIsCutIntoWholeFrames() {
        byte[] audio = new byte[2 * FRAME];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        start("frames", XMAudioManager.HALF_DUPLEX, false);
        receiveChangedVoice(Arrays.copyOfRange(audio, 0, 200));
        assertEquals(0, FunSDK.GetDevTalkData("frames").size());
        receiveChangedVoice(Arrays.copyOfRange(audio, 200, 1200));
        assertEquals(1, FunSDK.GetDevTalkData("frames").size());
        assertArrayEquals(Arrays.copyOfRange(audio, 0, FRAME), FunSDK.GetDevTalkData("frames").get(0));
        receiveChangedVoice(Arrays.copyOfRange(audio, 1200, 2 * FRAME));
        assertArrayEquals(Arrays.copyOfRange(audio, FRAME, 2 * FRAME), FunSDK.GetDevTalkData("frames").get(1));
    }

    /**
     * After stop, neither a late microphone frame nor changed audio may reach the device. Process
     * returning the same array shows WebRTC was uninitialised. Two STChangeVoice calls make a
     * whole frame even at a raised pitch.
     */
    @Test
    public void stopEndsRecordingAndReleasesTheProcessing() throws Exception {
        microphone.add(frame(1000));
        start("stop", XMAudioManager.FULL_DUPLEX, true);
        waitForSends("stop", 1);
        stop();
        byte[] late = frame(2000);
        microphone.add(late);
        AudioProcess.STChangeVoice(frame(3000));
        AudioProcess.STChangeVoice(frame(3000));
        assertEquals(1, waitForSends("stop", 2).size());
        assertSame(late, WebRtcAudio.Process(late, FRAME));

        // Reads now take 300 ms and stop comes 100 ms in, mid-read; no send may follow
        // stopTalkThread's return, which is checked after 500 ms.
        slowRead = true;
        microphone.add(frame(1000));
        start("stopWhileReading", XMAudioManager.FULL_DUPLEX, true);
        Thread.sleep(100);
        manager.stopTalkThread();
        int sentBeforeStopReturned = FunSDK.GetDevTalkData("stopWhileReading").size();
        Thread.sleep(500);
        assertEquals(sentBeforeStopReturned, FunSDK.GetDevTalkData("stopWhileReading").size());
    }
}
