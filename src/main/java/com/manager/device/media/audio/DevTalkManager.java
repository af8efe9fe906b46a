/*
 * Adds no talk logic of its own: the constructor only fills XMAudioManager's fields and both
 * overrides just delegate. Recording, push-to-talk and processing therefore come from the
 * superclass, and this class supplies only the sink for outgoing frames.
 */
package com.manager.device.media.audio;

import android.content.Context;

import com.lib.FunSDK;

/**
 * Talks to one device: records the microphone and hands each frame to the device through FunSDK.
 */
public class DevTalkManager extends XMAudioManager {
    /**
     * @param talkBackMode {@link #HALF_DUPLEX} or {@link #FULL_DUPLEX}
     */
    public DevTalkManager(Context context, String devId, int talkBackMode) {
        mContext = context;
        mDevId = devId;
        mTalkBackMode = talkBackMode;
    }

    /**
     * Starts recording; frames go to the device only while uploading is on.
     */
    @Override
    public void createThreadAndStart(boolean uploadTalk) {
        super.createThreadAndStart(uploadTalk);
    }

    /**
     * Push-to-talk: turns sending to the device on or off.
     */
    @Override
    public void setUploadTalk(boolean uploadTalk) {
        super.setUploadTalk(uploadTalk);
    }

    @Override
    public void sendAudioToDev(byte[] data, int size) {
        // Sends under the id fixed at construction; only the first size bytes are meant.
        FunSDK.DevSendTalkData(mDevId, data, size);
    }
}
