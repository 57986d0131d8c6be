/*
 * Builds 0x87 clock frames for a ceiling LED sub-device. With bWrite false it is an 11-byte read
 * request with flag 0. With bWrite true it is a 19-byte frame with flag 1 that carries the phone's
 * current local time. Replacement follows the same id, MAC and byte 9/10 rule as the other frames.
 */
package com.renrato.CeilingLed.Signaling;

import android.text.format.Time;

import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x87_CeilingLedAjustTime extends SignalingBase {

    private static final int signalingLength = 11;

    public Signaling_0x87_CeilingLedAjustTime(byte[] mac, byte subDeviceId , boolean bWrite) {
        super(signalingLength + (bWrite ? 8 : 0), mac);

        putByte(makePid());
        putByte((byte) 0x87);
        putByte((byte) (bWrite ? 1 : 0));
        putByte(subDeviceId);
        if(bWrite)
        {
            Time t = new Time();
            t.setToNow();

            // year, month (1-based), day, weekday, hour, minute, second
            putShort((short)t.year);
            // android.text.format.Time numbers months 0 to 11, hence the +1; weekDay is 0 for
            // Sunday.
            putByte((byte)(t.month+1));
            putByte((byte)t.monthDay);
            putByte((byte)t.weekDay);
            putByte((byte)t.hour);
            putByte((byte)t.minute);
            putByte((byte)t.second);
        }
        putByte(checkData(getLength() - 1));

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
