/*
 * Captures microphone audio at 8000 Hz, mono, 16-bit PCM on a background thread and hands each
 * 640-byte frame to sendAudioToDev; it also reports a decibel level for each frame. In full-duplex
 * mode, frames pass through WebRtcAudio.Process first, and frames from low-power devices that are
 * too quiet are held back. Audio can also arrive as FunSDK callbacks; these are regrouped into
 * 640-byte frames in audioDataList and sent along the same path. The deque is created when the
 * recording thread starts, so callback buffering relies on createThreadAndStart having run.
 * stopTalkThread waits for the thread to finish before audio routing and WebRTC are reset.
 */
package com.manager.device.media.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.Log;

import com.basic.G;
import com.lib.AP.AudioProcess;
import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.lib.WebRtcAudio.AudioProcessParams;
import com.lib.WebRtcAudio.WebRtcAudio;
import com.manager.db.DevDataCenter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class XMAudioManager implements IXMAudioManager, IFunSDKResult {
    private static final String TAG = XMAudioManager.class.getSimpleName();

    /**
     * 640 bytes is 320 16-bit samples, which is 40 ms of audio at 8000 Hz mono.
     */
    private static final int AUDIO_SIZE = 640; //单次获取的音频数据大小
    public static final int HALF_DUPLEX = 1; // 半双工(麦克风输出(喇叭),对讲时关闭播放)
    public static final int FULL_DUPLEX = 2; // 全双工(麦克风输出,对讲时开启播放)

    /**
     * Selects the WebRTC function bits in initAudio and decides whether dealWithSendAudioData runs
     * frames through WebRtcAudio.Process.
     */
    protected int mTalkBackMode = HALF_DUPLEX;

    private int userId;

    protected Context mContext;

    protected OnAudioDecibelListener mAudioDecibelLs; //外部音量回调

    /**
     * Read on the recording thread and written under mLock from callers; while it is false, run()
     * only waits in 5 ms steps and never reads the microphone.
     */
    protected volatile boolean canSendTalkDataToDevice = false; //由外部控制是否发送数据给设备

    public static final int SPEAKER_TYPE_NORMAL = 0; //正常
    public static final int SPEAKER_TYPE_MAN = 1; //大人
    public static final int SPEAKER_TYPE_WOMAN = 2; //小孩

    /**
     * When this is not SPEAKER_TYPE_NORMAL, run() passes each read frame to
     * AudioProcess.STChangeVoice instead of the send and volume steps.
     */
    private int speakerType;

    /**
     * Set only when STInit returns a value of 0 or more; it gates the pitch, tempo and release
     * calls.
     */
    private boolean isSoundTouchInit; //变声是否初始化成功
    /**
     * Holds frames being filled from FunSDK data; only the tail can be partly filled, because
     * writeAudioDataToBuffer re-appends any partial tail last.
     */
    private Deque<ByteBuffer> audioDataList;

    protected String mDevId; //该类服务所属的devId

    private AudioRecordThread mRecordThread;

    /**
     * Guards creating and stopping mRecordThread and setting the send flag.
     */
    private byte[] mLock = new byte[1];

    /**
     * Used only for timed 5 ms waits; nothing in this class notifies it, so each wait ends by
     * timeout.
     */
    private Object mAudioLock = new Object();

    /**
     * Holds one quiet frame from a low-power device; each new quiet frame replaces it, and it is
     * sent just before the next frame loud enough to pass.
     */
    private byte[] oldAudioData;

    public XMAudioManager() {
        // The id returned for this result handler is the one later passed to AudioProcess.STInit.
        userId = FunSDK.GetId(userId, this);
    }

    public void setOnAudioDecibelListener(OnAudioDecibelListener listener) {
        mAudioDecibelLs = listener;
    }

    /**
     * The thread is created only once, but STInit runs on every call, whether or not a thread
     * already exists.
     */
    protected void createThreadAndStart() {
        synchronized (mLock) {
            if (mRecordThread == null) {
                mRecordThread = new AudioRecordThread();
                mRecordThread.startThread();
            }
            int iret = AudioProcess.STInit(userId, 1, 8000, 1.0f, 1.0f, 1.0f);
            if (iret >= 0) {
                isSoundTouchInit = true;
            }
        }
    }

    protected void createThreadAndStart(boolean uploadTalk) {
        synchronized (mLock) {
            // The flag is set under the lock before the thread starts, so run() sees the new value
            // from its first loop.
            canSendTalkDataToDevice = uploadTalk;
            if (mRecordThread == null) {
                mRecordThread = new AudioRecordThread();
                mRecordThread.startThread();
            }
            int iret = AudioProcess.STInit(userId, 1, 8000, 1.0f, 1.0f, 1.0f);
            if (iret >= 0) {
                isSoundTouchInit = true;
            }
        }
    }

    protected void setUploadTalk(boolean uploadTalk) {
        synchronized (mLock) {
            canSendTalkDataToDevice = uploadTalk;
        }
    }

    @Override
    public void stopTalkThread() {
        // Clearing mRecordThread lets a later createThreadAndStart build a fresh thread;
        // SoundTouch is released even if no thread existed.
        synchronized (mLock) {
            if (mRecordThread != null) {
                mRecordThread.stopThread();
                mRecordThread = null;
            }
            releaseSoundTouch();
        }
    }

    class AudioRecordThread extends Thread {
        private volatile boolean mThreadExitFlag = false;
        private AudioRecord mAudioRecord = null;
        private AudioManager mAudioManager;

        public boolean startThread() {
            mThreadExitFlag = false;
           // The thread starts only if the AudioRecord initialised. If it did not, the AudioRecord
           // is released and mRecordThread stays non-null, so later start calls do not retry until
           // stopTalkThread clears it.
           boolean isInit = initAudio();
           if (isInit){
               start();
           } else {
               mAudioRecord.release();
               mAudioRecord = null;
           }
           return isInit;
        }

        public void stopThread() {
            // Raises the flag and waits until run() has stopped and released the AudioRecord on the
            // recording thread, so WebRTC is released only once that thread is done with it.
            mThreadExitFlag = true;
            if (Thread.currentThread() != this) {
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mAudioManager != null) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager = null;
            }

            WebRtcAudio.UnInit();
        }

        private boolean initAudio() {

            AudioProcessParams audioProcessParams;
            // Full duplex sets bit 0 as well as bits 1 and 2, so the mask is 7; half duplex uses
            // 6.
            if (mTalkBackMode == FULL_DUPLEX) {
                audioProcessParams = new AudioProcessParams();
                audioProcessParams.st_0_nFuncBit = 1 | 1 << 1 | 1 << 2;
                WebRtcAudio.Init(G.ObjToBytes(audioProcessParams));
            } else {
                audioProcessParams = new AudioProcessParams();
                audioProcessParams.st_0_nFuncBit = 1 << 1 | 1 << 2;//回声抑制 噪声抑制
                WebRtcAudio.Init(G.ObjToBytes(audioProcessParams));
            }

            // Uses the platform's minimum buffer size for this format as the record buffer size.
            int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

            // Switches routing to in-call mode with the speakerphone off; stopThread restores
            // MODE_NORMAL.
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            mAudioManager.setSpeakerphoneOn(false);

            // A fresh deque on each start drops any partial frames left from the previous session.
            audioDataList = new LinkedBlockingDeque<>();
            // The state is checked only after the routing change, so a failed AudioRecord still
            // leaves the mode switched until stopThread runs.
            if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                return false;
            }
            return true;
        }

        @Override
        public void run() {
            if (null == mAudioRecord) {
                return;
            }

            mAudioRecord.startRecording();
            // The loop ends once stopThread raises the flag; cleanup after the loop runs on this
            // same thread.
            while (!mThreadExitFlag && mAudioRecord != null) {
                if (!canSendTalkDataToDevice) {
                    synchronized (mAudioLock) {
                        try {
                            mAudioLock.wait(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }

                int bufferSizeInBytes = AUDIO_SIZE;
                if (speakerType != SPEAKER_TYPE_NORMAL) {
                    bufferSizeInBytes = AUDIO_SIZE;
                }

                byte[] audioData = new byte[bufferSizeInBytes];
                // read returns the number of bytes read or a negative error code; only a positive
                // count is processed.
                int readSize = mAudioRecord.read(audioData, 0, bufferSizeInBytes);
                if (readSize > 0) {

                    if (speakerType != SPEAKER_TYPE_NORMAL) {
                        AudioProcess.STChangeVoice(audioData);
                    } else {
                    dealWithSendAudioData(audioData, readSize);
                     dealWithVolume(audioData, readSize);
                    }
                }
            }

            if (mAudioRecord != null) {
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.stop();
                    Log.d(TAG, "停止录音");
                }
                mAudioRecord.release();
                mAudioRecord = null;
            }
        }
    }

    /**
     * Takes the mean absolute sample value, divides by readSize in bytes and then by 2, and
     * reports 20·log10 of the result. For example, 640 bytes where every sample has magnitude 1000
     * gives 320000/640/2 = 250, which is about 48 dB. All-zero input reports 0, and full scale
     * (32767) gives about 78 dB.
     */
    private void dealWithVolume(byte[] audioData, int readSize) {
        //计算音量分贝
        short[] samples = bytesToShort(audioData);
        double sum = 0;
        for (short sample : samples) {
            sum += Math.abs(sample);
        }
        sum /= readSize;
        sum /= 2;
        double volume = 0;
        if (sum > 0) {
            volume = 20 * Math.log10(sum);
        }
        if (mAudioDecibelLs != null) {
            mAudioDecibelLs.onVolume(volume);
        }
    }

    /**
     * 判断是否需要丢弃该音频,目前仅低功耗门铃
     *
     * @param audioData 音频数据
     * @param readSize  数据大小
     * @return 是否需要丢弃
     */
    private boolean isNeedLossData(byte[] audioData, int readSize) {
        //低功耗门铃
        if (mDevId !=null && DevDataCenter.getInstance().isLowPowerDev(mDevId)) {
            //计算音量分贝
            short[] samples = bytesToShort(audioData);
            double sum = 0;
            for (short sample : samples) {
                sum += Math.abs(sample);
            }
            sum /= readSize;
            sum /= 2;
            double volume = 0;
            if (sum > 0) {
                volume = 20 * Math.log10(sum);
            }

            System.out.println("volume:" + volume);

            if (volume < 15) {
                // A copy is stored, so later changes to the caller's array do not affect the held
                // frame.
                oldAudioData = audioData.clone();
                return true;
            }
        }
        return false;
    }

    private void dealWithSendAudioData(byte[] audioData, int readSize) {
        if (readSize > 0) {

            if (mTalkBackMode == FULL_DUPLEX) {
                // WebRTC processing happens before the quiet check, so the level is measured on
                // the processed frame.
                audioData = WebRtcAudio.Process(audioData, readSize);
            }

            if (!isNeedLossData(audioData, readSize)) {

                if (oldAudioData != null) {
                    System.out.println("dealWithSendAudioData:" + readSize);
                    // The held frame is sent with the current readSize, which is 640 for both
                    // callers.
                    sendAudioToDev(oldAudioData, readSize);
                    oldAudioData = null;
                }

                sendAudioToDev(audioData, readSize);
            }

        } else {
            synchronized (mAudioLock) {
                try {
                    mAudioLock.wait(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Reads the bytes as little-endian pairs; an odd trailing byte is ignored because the length
     * is divided by 2 and rounded down.
     */
    private short[] bytesToShort(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    public void setPitchSemiTones(float pitch) {
        if (isSoundTouchInit) {
            AudioProcess.STSetPitchSemiTones(pitch);
        }
    }

    public void setTempo(float tempo) {
        if (isSoundTouchInit) {
            AudioProcess.STSetTempo(tempo);
        }
    }

    public void setSpeakerType(int speakerType) {
        // The type is stored before the init check, so run() changes its path even when SoundTouch
        // failed to start.
        this.speakerType = speakerType;
        if (!isSoundTouchInit) {
            return;
        }
        if (speakerType == SPEAKER_TYPE_MAN) { //成人
            setPitchSemiTones(-4.0f); //降4个半音
        } else if (speakerType == SPEAKER_TYPE_WOMAN) { //女童
            setPitchSemiTones(4.0f); //升4个半音
        } else {
            // Any type other than man or woman sets 1.0 semitones.
            setPitchSemiTones(1.0f);
        }
    }

    public void releaseSoundTouch() {
        if (isSoundTouchInit) {
            AudioProcess.STUnInit();
            isSoundTouchInit = false;
            // Clearing the deque also drops any partly filled frame from the callbacks.
            audioDataList.clear();
        }
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent msgContent) {
        // Only message 8700 is handled: arg1 bytes of pData are buffered, then every complete
        // frame is sent. The method returns 0 for every message.
        switch (msg.what) {
            case 8700:
                writeAudioDataToBuffer(msgContent.pData, msg.arg1);
                readAudioDataFromBuffer();
                break;
        }
        return 0;
    }

    /**
     * Fills the partial tail first, then appends new 640-byte buffers. For example, with a
     * 600-byte tail and 100 new bytes, 40 bytes complete the tail and the remaining 60 bytes start
     * a new buffer.
     */
    private synchronized void writeAudioDataToBuffer(byte[] data, int size) {
        int offset = 0;
        while (offset < size) {
            ByteBuffer lastNotWholeDataFromList = getLastNotWholeDataFromList();
            if (lastNotWholeDataFromList == null) {
                lastNotWholeDataFromList = ByteBuffer.allocate(AUDIO_SIZE);
            }
            int len = Math.min(AUDIO_SIZE, size - offset);
            len = Math.min(len, AUDIO_SIZE - lastNotWholeDataFromList.position());
            lastNotWholeDataFromList.put(data, offset, len);
            audioDataList.add(lastNotWholeDataFromList);
            offset += len;
        }
    }

    /**
     * Drains full frames from the head and stops at the first partial one, which can only be the
     * tail. flip() resets the position so get() reads the whole 640 bytes.
     */
    private synchronized void readAudioDataFromBuffer() {
        while (!audioDataList.isEmpty()) {
            ByteBuffer byteBuffer = audioDataList.peek();
            if (byteBuffer != null && byteBuffer.position() == AUDIO_SIZE) {
                byte[] readAudioData = new byte[AUDIO_SIZE];
                byteBuffer.flip();
                byteBuffer.get(readAudioData);
                dealWithSendAudioData(readAudioData, readAudioData.length);
                dealWithVolume(readAudioData, readAudioData.length);
                // The frame is polled only after it has been processed, so the head stays in the
                // deque while it is sent.
                audioDataList.poll();
            } else {
                break;
            }
        }
    }

    //没有放满AUDIO_SIZE大小的最后一个buffer
    private ByteBuffer getLastNotWholeDataFromList() {
        // A partial tail is removed so the caller can fill it and append it again. A full tail is
        // left in place and null is returned, so the caller allocates a new buffer.
        if (!audioDataList.isEmpty()) {
            ByteBuffer last = audioDataList.getLast();
            if (last.position() < AUDIO_SIZE) {
                audioDataList.removeLast();
                return last;
            }
        }
        return null;
    }
}
