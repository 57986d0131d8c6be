/*
 * Builds code-0x95 messages for the cloudy mode with the same layout as the light-mode message: a
 * short form with 0x00 and the sub id, and a long form with 0x01, enable, frequency, start and end
 * times and per-channel brightness. isNeedReplace applies the shared header comparison.
 */
package com.renrato.plantled.Signaling;

import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.plantled.Device.plantledDeviceInfo;

public class Signaling_0x95_PlantLedCloudyMode extends SignalingBase {
	private static final int signalingLength = 11;
	public Signaling_0x95_PlantLedCloudyMode(byte[] macId,byte subId) {
		super(signalingLength, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x95);
		this.putByte((byte)0x00); 
		this.putByte(subId);
		this.putByte(checkData(signalingLength));
		this.flip();
	}
	
	/**
	 * The length is iPwmInfoLength plus 18, so iPwmInfoLength must be the brightness byte count (0
	 * for a null array). For example, 3 channels give 21.
	 */
	public Signaling_0x95_PlantLedCloudyMode(byte[] macId,byte subId,byte enable,byte freq,
			plantledDeviceInfo.ModeTime startTime,plantledDeviceInfo.ModeTime endTime,byte[] pwmBright,int iPwmInfoLength) {
		super(iPwmInfoLength+18, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x95);
		this.putByte((byte)0x01); 
		this.putByte(subId);
		this.putByte(enable);
		this.putByte(freq);
		// Missing times are written as two zero bytes each, so the fields after them stay in
		// place.
		if(startTime != null){
			this.putByte(startTime.hour);
			this.putByte(startTime.minute);
		}
		else{
			this.putByte((byte)0);
			this.putByte((byte)0);
		}
		if(endTime != null){
			this.putByte(endTime.hour);
			this.putByte(endTime.minute);
		}
		else{
			this.putByte((byte)0);
			this.putByte((byte)0);
		}
		// The channel count is cast to byte; above 127 it turns negative and no brightness bytes
		// are written.
		if(pwmBright != null){
			byte pwmChanelNum = (byte)pwmBright.length;
			this.putByte(pwmChanelNum);
			for(int i=0;i<pwmChanelNum;++i){
				this.putByte(pwmBright[i]);
			}
		}
		else{
			this.putByte((byte)0);	
		}
		this.putByte(checkData(iPwmInfoLength+18));
		this.flip();
	}
	
	/**
	 * Replaces only on an equal id, MAC and byte 10, and then if this message's byte 9 is 0x01 or
	 * both byte 9 values are equal.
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
