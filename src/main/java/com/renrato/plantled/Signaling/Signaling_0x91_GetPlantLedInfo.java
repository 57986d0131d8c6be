/*
 * Builds the code-0x91 request for one sub device by writing packet id, code, sub id and check
 * byte, then calling flip.
 */
package com.renrato.plantled.Signaling;

import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x91_GetPlantLedInfo extends SignalingBase {
	private static final int signalingLength = 10;
	public Signaling_0x91_GetPlantLedInfo(byte[] macId,byte subId) {
		super(signalingLength, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x91);
		this.putByte(subId); 
		this.putByte(checkData(signalingLength));
		this.flip();
	}

}
