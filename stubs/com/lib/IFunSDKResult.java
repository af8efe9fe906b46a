package com.lib;

import android.os.Message;

/**
 * Stand-in for the device SDK's message receiver, which can't be had.
 */
public interface IFunSDKResult {
    int OnFunSDKResult(Message msg, MsgContent msgContent);
}
