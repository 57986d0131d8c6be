/*
 * Builds code-0x96 messages about a sub device's mode. The short form writes 0x00 and the sub id.
 * The long form writes 0x01, the sub id, the normal mode byte and the extended mode byte, e.g. as
 * packed by plantledDeviceInfo's mode bits. isNeedReplace decides supersession from the header
 * bytes.
 */
package com.renrato.plantled.Signaling;

import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x96_PlantLedModeSwitch extends SignalingBase {
	private static final int signalingLength = 11;
	public Signaling_0x96_PlantLedModeSwitch(byte[] macId,byte subId) {
		super(signalingLength, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x96);
		this.putByte((byte)0x00); 
		this.putByte(subId);
		this.putByte(checkData(signalingLength));
		this.flip();
	}
	
	/**
	 * Two bytes longer than the short form because of the two mode bytes.
	 */
	public Signaling_0x96_PlantLedModeSwitch(byte[] macId,byte subId,byte currentNormalMode,byte currentExtMode) {
		super(signalingLength+2, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x96);
		this.putByte((byte)0x01); 
		this.putByte(subId);
		this.putByte(currentNormalMode);	
		this.putByte(currentExtMode);
		this.putByte(checkData(signalingLength+2));
		this.flip();
	}
	
	/**
	 * Same id, MAC and byte 10 are required; then this message replaces the other if its own byte
	 * 9 is 0x01 or both byte 9 values match.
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
