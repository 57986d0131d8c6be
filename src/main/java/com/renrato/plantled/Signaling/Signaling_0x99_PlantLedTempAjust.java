/*
 * Builds code-0x99 messages for a sub device's temperature thresholds. The short form writes 0x00
 * and the sub id. The long form writes 0x01 and four threshold bytes. isNeedReplace decides, from
 * id, MAC and header bytes, whether this message supersedes another.
 */
package com.renrato.plantled.Signaling;

import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x99_PlantLedTempAjust extends SignalingBase {
	private static final int signalingLength = 11;
	public Signaling_0x99_PlantLedTempAjust(byte[] macId,byte subId) {
		super(signalingLength, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x99);
		this.putByte((byte)0x00); 
		this.putByte(subId);
		this.putByte(checkData(signalingLength));
		this.flip();
	}
	
	/**
	 * Four extra bytes, written as fan open, fan close, brightness open and brightness close,
	 * matching plantledDeviceInfo's threshold fields.
	 */
	public Signaling_0x99_PlantLedTempAjust(byte[] macId,byte subId,byte fanOpen,byte fanClose,byte briOpen,byte briClose) {
		super(signalingLength+4, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x99);
		this.putByte((byte)0x01); 
		this.putByte(subId);
		this.putByte(fanOpen);
		this.putByte(fanClose);
		this.putByte(briOpen);
		this.putByte(briClose);
		this.putByte(checkData(signalingLength+4));
		this.flip();
	}

	/**
	 * Replaces when id, MAC and byte 10 match and this message's byte 9 is 0x01 or equals the
	 * other's byte 9.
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
