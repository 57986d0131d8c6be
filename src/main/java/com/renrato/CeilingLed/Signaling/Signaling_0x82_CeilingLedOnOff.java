/*
 * Builds 0x82 on/off frames for a ceiling LED sub-device. The read form writes flag 0. The write
 * form writes flag 1 and carries the onoff byte. isNeedReplace decides whether a queued frame with
 * the same id and MAC can be superseded by this one.
 */
package com.renrato.CeilingLed.Signaling;

import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x82_CeilingLedOnOff extends SignalingBase {

    private static final int signalingLength = 11;

    public Signaling_0x82_CeilingLedOnOff(byte[] mac, byte subDeviceId) {
        super(signalingLength, mac);
        
        putByte(makePid());
        putByte((byte) 0x82);
        putByte((byte) 0);
        putByte(subDeviceId);
        putByte(checkData(signalingLength));

        flip();
    }

    public Signaling_0x82_CeilingLedOnOff(byte[] mac, byte subDeviceId , byte onoff) {
        // One byte longer than the read form (12 vs 11) to hold the onoff value.
        super(signalingLength + 1, mac);
        
        putByte(makePid());
        putByte((byte) 0x82);
        putByte((byte) 1);
        putByte(subDeviceId);
        putByte(onoff);
        putByte(checkData(signalingLength + 1));

        flip();
    }

    @Override
    public boolean isNeedReplace(SignalingBase other) {

        if(other.getId() != getId() || !macQqual(other))
            return false;

        if(getByteBuffer().get(10) != other.getSignalingCode(10))
            return false;

        if(getByteBuffer().get(9) == 1 || getByteBuffer().get(9) == other.getSignalingCode(9))
            return true;
        
        return false;
    }
}
