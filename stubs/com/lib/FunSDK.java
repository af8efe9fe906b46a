package com.lib;

import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the device SDK's FunSDK, which can't be had. It registers message receivers and
 * hands them messages on the caller's thread, and it stands in for the devices: each device keeps
 * the talk audio it receives, in order.
 */
public class FunSDK {
    private static final AtomicInteger lastId = new AtomicInteger();
    private static final Map<Integer, IFunSDKResult> receivers = new ConcurrentHashMap<>();
    private static final Map<String, List<byte[]>> devTalkData = new ConcurrentHashMap<>();

    /**
     * Registers the receiver and returns its new id.
     */
    public static int GetId(int oldId, IFunSDKResult receiver) {
        int id = lastId.incrementAndGet();
        receivers.put(id, receiver);
        return id;
    }

    /**
     * Hands a message to the receiver of the id, synchronously.
     */
    public static void SendMsg(int id, int what, int arg1, byte[] data) {
        IFunSDKResult receiver = receivers.get(id);
        if (receiver != null) {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            MsgContent msgContent = new MsgContent();
            msgContent.pData = data;
            receiver.OnFunSDKResult(msg, msgContent);
        }
    }

    /**
     * The device receives one send of talk audio.
     */
    public static void DevSendTalkData(String devId, byte[] data, int size) {
        devTalkData.computeIfAbsent(devId, key -> Collections.synchronizedList(new ArrayList<>()))
                .add(Arrays.copyOf(data, size));
    }

    /**
     * @return each send of talk audio that the device has received, in order
     */
    public static List<byte[]> GetDevTalkData(String devId) {
        return new ArrayList<>(devTalkData.getOrDefault(devId, Collections.emptyList()));
    }
}
