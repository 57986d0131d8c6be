/*
 * Builds 0x84 power-up mode frames for a ceiling LED sub-device. The read form writes flag 0. The
 * write form writes flag 1 plus an index byte, making it 12 bytes instead of 11. isNeedReplace
 * uses the same id, MAC and byte 9/10 comparison as the other frames.
 */
package com.renrato.CeilingLed.Signaling;

import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x84_CeilingLedPwrupMode extends SignalingBase {

    private static final int signalingLength = 11;

    public Signaling_0x84_CeilingLedPwrupMode(byte[] mac, byte subDeviceId) {
        super(signalingLength, mac);

        putByte(makePid());
        putByte((byte) 0x84);
        putByte((byte) 0);
        putByte(subDeviceId);
        putByte(checkData(signalingLength));

        flip();
    }

    public Signaling_0x84_CeilingLedPwrupMode(byte[] mac, byte subDeviceId , byte index) {
        super(signalingLength + 1, mac);

        putByte(makePid());
        putByte((byte) 0x84);
        putByte((byte) 1);
        putByte(subDeviceId);
        putByte(index);
        putByte(checkData(signalingLength + 1));

        flip();
    }

    @Override
    public boolean isNeedReplace(SignalingBase other) {

        if(other.getId() != getId() || !macQqual(other))
            return false;

        if(getByteBuffer().get(10) != other.getSignalingCode(10))
            return false;

        // A byte 9 equal to 1 replaces outright; otherwise both frames' byte 9 must match.
        if(getByteBuffer().get(9) == 1 || getByteBuffer().get(9) == other.getSignalingCode(9))
            return true;

        return false;
    }
}
