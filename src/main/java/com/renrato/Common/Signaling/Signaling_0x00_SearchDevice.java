/*
 * Builds an 11-byte device search frame with pid 0, id 0, sub-code 0x01 and no target MAC.
 */
package com.renrato.Common.Signaling;

public class Signaling_0x00_SearchDevice extends SignalingBase {
	private static final int signalingLength = 10;
	
	public Signaling_0x00_SearchDevice() {
		super(signalingLength, null );
		putByte((byte)0);
		putByte((byte)0);
		putByte((byte)0x01);
		putByte( checkData(signalingLength) );
		flip();
	}	
	
}
