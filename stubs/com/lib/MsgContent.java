package com.lib;

/**
 * Stand-in for the device SDK's message content, which can't be had: the data of a message.
 */
public class MsgContent {
    public byte[] pData;
}
