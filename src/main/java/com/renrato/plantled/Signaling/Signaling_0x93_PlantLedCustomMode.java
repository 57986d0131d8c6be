/*
 * Builds code-0x93 messages for a sub device's per-channel schedules. The short form writes 0x00
 * and the sub id only. The long form writes 0x01, the channel count, the enable flag and each
 * channel's time points. isNeedReplace decides whether another signaling is to be replaced by this
 * one.
 */
package com.renrato.plantled.Signaling;

import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.plantled.Device.plantledDeviceInfo;

public class Signaling_0x93_PlantLedCustomMode extends SignalingBase {
	private static final int signalingLength = 11;
	
	public Signaling_0x93_PlantLedCustomMode(byte[] macId,byte subId) {
		super(signalingLength, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x93);
		this.putByte((byte)0x00); 
		this.putByte(subId);
		this.putByte(checkData(signalingLength));
		this.flip();
	}
	
	
	/**
	 * iPwmInfoLength must equal the bytes written after the enable flag: one count byte per
	 * channel plus three per time point. For example, channels with 3 and 1 points give 10+4=14
	 * and a total length of 27.
	 */
	public Signaling_0x93_PlantLedCustomMode(byte[] macId,byte subId,byte enable,plantledDeviceInfo.PwmInfo[] pwmInfo,int iPwmInfoLength) {
		super(iPwmInfoLength+13, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x93);
		this.putByte((byte)0x01); 
		this.putByte(subId);		
		if(pwmInfo != null){
			byte pwmChanelNum = (byte)pwmInfo.length;		
			this.putByte(pwmChanelNum);
			this.putByte(enable);
			// Reads timePointNum entries from each list, so the list must hold at least that many
			// or get throws. A channel count above 127 casts negative and writes no channels.
			for(int i=0;i<pwmChanelNum;++i){
				byte timePointNum = pwmInfo[i].timePointNum;
				this.putByte(timePointNum);
				for(int j=0;j<timePointNum;++j){
					plantledDeviceInfo.TimePointInfo timePointInfo = pwmInfo[i].timePointInfoList.get(j);
					this.putByte(timePointInfo.hour);
					this.putByte(timePointInfo.minute);
					this.putByte(timePointInfo.pwmValue);
				}
			}
		}
		else{
			// With no schedule the count byte is 0 and no channel bytes follow, so the matching
			// iPwmInfoLength is 0.
			this.putByte((byte)0);	
			this.putByte(enable);
		}
		this.putByte(checkData(iPwmInfoLength+13));
		this.flip();
	}
	
	/**
	 * Requires the same id and MAC and an equal byte at index 10. Replacement then happens if this
	 * message's byte 9 is 0x01, or otherwise if both byte 9 values match.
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
