/*
 * Builds 0x83 brightness and color-dimmer frames for a ceiling LED sub-device. The read form
 * writes flag 0, and the write form writes flag 1 and carries two two-byte values. Replacement of
 * queued frames follows the same id, MAC and byte 9/10 rule as the other frames.
 */
package com.renrato.CeilingLed.Signaling;

import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x83_CeilingLedDimmer extends SignalingBase {

    private static final int signalingLength = 11;

    public Signaling_0x83_CeilingLedDimmer(byte[] mac, byte subDeviceId) {
        super(signalingLength, mac);

        putByte(makePid());
        putByte((byte) 0x83);
        putByte((byte) 0);
        putByte(subDeviceId);
        putByte(checkData(signalingLength));

        flip();
    }

    public Signaling_0x83_CeilingLedDimmer(byte[] mac, byte subDeviceId, long dimmerPercent, long colorPercent) {
        // 11 * 2 - 7 = 15 bytes, four more than the read form's 11, to hold the two value pairs.
        super(signalingLength * 2 - 7, mac);
        // Both inputs are scaled down by PERCENT_RATE before being split. The split sends
        // value/100 (wrapped at 101) and then value%100, so a scaled value of 5025 gives bytes 50
        // and 25.
        dimmerPercent /= CeilingLedDeviceInfo.PERCENT_RATE;
        colorPercent /= CeilingLedDeviceInfo.PERCENT_RATE;

        putByte(makePid());
        putByte((byte) 0x83);
        putByte((byte) 1);
        putByte(subDeviceId);

        // dimmer
        putByte((byte)((dimmerPercent / 100) % 101));
        putByte((byte)(dimmerPercent % 100));

        // color dimmer
        putByte((byte)((colorPercent / 100) % 101));
        putByte((byte)(colorPercent % 100));
        putByte(checkData(signalingLength * 2 - 7));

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
