/*
 * Builds 0x86 timer frames for a ceiling LED sub-device; the read form carries no timers. The
 * write form counts the enabled OrderTimeInfo entries with getEffectOrderTimeCount and sizes the
 * frame as 12 plus four bytes per entry. It then writes that count and one four-byte record per
 * enabled entry. The same cap, ORDER_TIME_MAX_COUNT, bounds both the count and the loop, so the
 * records written fill exactly the allocated length.
 */
package com.renrato.CeilingLed.Signaling;

import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.Common.Signaling.SignalingBase;

import java.util.List;

public class Signaling_0x86_CeilingLedTimer extends SignalingBase {

    private static final int signalingLength = 11;

    public Signaling_0x86_CeilingLedTimer(byte[] mac, byte subDeviceId) {
        super(signalingLength, mac);

        putByte(makePid());
        putByte((byte) 0x86);
        putByte((byte) 0);
        putByte(subDeviceId);
        putByte(checkData(signalingLength));

        flip();
    }

    public Signaling_0x86_CeilingLedTimer(byte[] mac, byte subDeviceId , List<CeilingLedDeviceInfo.OrderTimeInfo> orderTimeInfosL) {
        // getEffectOrderTimeCount must be static because it runs in the super() argument list. A
        // null list gives a count of 0 and a 12-byte frame.
        super(signalingLength + 1 + getEffectOrderTimeCount(orderTimeInfosL)*4, mac);

        putByte(makePid());
        putByte((byte) 0x86);
        putByte((byte) 1);
        putByte(subDeviceId);

        byte timerCount = (byte) getEffectOrderTimeCount(orderTimeInfosL);
        putByte(timerCount);

        int writeCount = 0;
        if(orderTimeInfosL != null)
        {
            for(CeilingLedDeviceInfo.OrderTimeInfo t: orderTimeInfosL)
            {
                if(t.enable)
                {
                    // Hour and then minute are taken from timeMillis: 30600 gives 30600/3600 = 8
                    // and (30600%3600)/60 = 30. The third byte is always 0.
                    putByte((byte)(t.timeMillis/3600));
                    putByte((byte)((t.timeMillis%3600)/60));
                    putByte((byte) 0);

                    // high bit: on/off, low 7 bits: repeat type
                    byte onoffrepeat = (byte) (t.repeatType  & 0x7f);
                    // For example, repeatType 5 with onoff set gives 0x85.
                    if(t.onoff != 0)
                    	onoffrepeat |= 0x80;
                    putByte(onoffrepeat);

                    ++writeCount;
                    if(writeCount >= CeilingLedDeviceInfo.ORDER_TIME_MAX_COUNT)
                        break;
                }
            }
        }

        putByte(checkData(getLength() - 1));

        flip();
    }

    public static int getEffectOrderTimeCount(List<CeilingLedDeviceInfo.OrderTimeInfo> orderTimeInfosL)
    {
        int ret = 0;
        if(orderTimeInfosL != null)
        {
            for(CeilingLedDeviceInfo.OrderTimeInfo t: orderTimeInfosL)
            {
                if(t.enable)
                    ++ret;
            }
        }

        // Disabled entries are ignored, and the result is capped so it never exceeds what the
        // constructor loop writes.
        if(ret > CeilingLedDeviceInfo.ORDER_TIME_MAX_COUNT)
            ret = CeilingLedDeviceInfo.ORDER_TIME_MAX_COUNT;

        return ret;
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
