/*
 * Builds code-0x98 messages for a sub device's clock. The short form writes 0x00 and the sub id.
 * The long form writes 0x01 and a date-time taken from an android Time. isNeedReplace uses the
 * shared header comparison.
 */
package com.renrato.plantled.Signaling;

import android.text.format.Time;

import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x98_PlantLedTime extends SignalingBase {
	private static final int signalingLength = 11;
	public Signaling_0x98_PlantLedTime(byte[] macId,byte subId) {
		super(signalingLength, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x98);
		this.putByte((byte)0x00); 
		this.putByte(subId);
		this.putByte(checkData(signalingLength));
		this.flip();
	}
	
	/**
	 * Eight extra bytes: year as a short, then month, day, weekday, hour, minute and second as
	 * single bytes. Time keeps month as 0–11 and weekDay with 0 for Sunday, and they are sent
	 * unchanged.
	 */
	public Signaling_0x98_PlantLedTime(byte[] macId,byte subId,Time time) {
		super(signalingLength+8, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x98);
		this.putByte((byte)0x01); 
		this.putByte(subId);
		// The year is narrowed to short, which holds any four-digit year.
		this.putShort((short)time.year);
		this.putByte((byte)time.month);
		this.putByte((byte)time.monthDay);
		this.putByte((byte)time.weekDay);
		this.putByte((byte)time.hour);
		this.putByte((byte)time.minute);
		this.putByte((byte)time.second);
		this.putByte(checkData(signalingLength+8));
		this.flip();
	}
	
	/**
	 * Needs an equal id, MAC and byte 10, then replaces if this message's byte 9 is 0x01 or
	 * matches the other's byte 9.
	 */
	@Override
	public boolean isNeedReplace(SignalingBase signalingBase){
		if(signalingBase.getId() == this.getId()){
			if(macQqual(signalingBase)){
				if(this.getByteBuffer().get(10) == signalingBase.getSignalingCode(10)){
					if(this.getByteBuffer().get(9) == (byte)0x01){
						return true;
					}
					else if(this.getByteBuffer().get(9) == signalingBase.getSignalingCode(9)){
						return true;
					}
				}				
			}
		}
		return false;
	}	
}
