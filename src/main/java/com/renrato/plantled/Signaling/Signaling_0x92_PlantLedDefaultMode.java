/*
 * Builds the fixed-size code-0x92 message: packet id, code, a 0x00 byte, the sub id and a check
 * byte, with no payload, then calls flip.
 */
package com.renrato.plantled.Signaling;

import com.renrato.Common.Signaling.SignalingBase;

public class Signaling_0x92_PlantLedDefaultMode extends SignalingBase {
	private static final int signalingLength = 11;
	public Signaling_0x92_PlantLedDefaultMode(byte[] macId,byte subId) {
		super(signalingLength, macId);
		this.putByte(this.makePid());
		this.putByte((byte)0x92);
		this.putByte((byte)0x00); 
		this.putByte(subId);
		this.putByte(checkData(signalingLength));
		this.flip();
	}
}
