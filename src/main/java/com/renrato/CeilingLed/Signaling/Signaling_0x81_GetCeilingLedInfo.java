/*
 * Builds the fixed-length 0x81 query frame for one ceiling LED sub-device: pid, code, sub-device
 * id and a check byte, then flip().
 */
package com.renrato.CeilingLed.Signaling;

import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x81_GetCeilingLedInfo extends SignalingBase {

    private static final int signalingLength = 10;

    public Signaling_0x81_GetCeilingLedInfo(byte[] mac, byte subDeviceId) {
        super(signalingLength, mac);
        
        putByte(makePid());
        putByte((byte) 0x81);
        putByte(subDeviceId);
        putByte(checkData(signalingLength));

        flip();
    }
}
