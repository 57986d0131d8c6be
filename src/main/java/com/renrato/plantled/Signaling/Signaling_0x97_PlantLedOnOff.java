/*
 * Builds code-0x97 messages for a sub device's on/off state. The short form writes 0x00 and the
 * sub id. The long form writes 0x01, the sub id and one on/off byte. isNeedReplace checks id, MAC
 * and header bytes to decide whether this message replaces another.
 */
package com.renrato.plantled.Signaling;

import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x97_PlantLedOnOff extends SignalingBase {
	private static final int signalingLength = 11;
	public Signaling_0x97_PlantLedOnOff(byte[] macId,byte subId) {
		super(signalingLength, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x97);
		this.putByte((byte)0x00); 
		this.putByte(subId);
		this.putByte(checkData(signalingLength));
		this.flip();
	}
	
	/**
	 * One byte longer than the short form for the single on/off value.
	 */
	public Signaling_0x97_PlantLedOnOff(byte[] macId,byte subId,byte onoff) {
		super(signalingLength+1, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x97);
		this.putByte((byte)0x01);
		this.putByte(subId);
		this.putByte(onoff);	
		this.putByte(checkData(signalingLength+1));
		this.flip();
	}
	
	/**
	 * Replaces an equal-id, equal-MAC signaling with the same byte 10 when this byte 9 is 0x01, or
	 * when both byte 9 values are equal.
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
