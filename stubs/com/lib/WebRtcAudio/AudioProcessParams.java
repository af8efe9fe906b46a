package com.lib.WebRtcAudio;

/**
 * Stand-in for the device SDK's audio processing settings, which can't be had. Bits of nFuncBit:
 * 0 gain control, 1 echo canceller, 2 noise suppression.
 */
public class AudioProcessParams {
    public int st_0_nFuncBit;
}
