/*
 * Builds a 10-byte frame with the pid, id 0x06 and checksum, nothing else.
 */
package com.renrato.Common.Signaling;

public class Signaling_0x06_Reset extends SignalingBase {
	private static final int signalingLength = 9;
	
	public Signaling_0x06_Reset(byte[] macId) {
		super(signalingLength, macId );
		putByte( makePid() );
		putByte((byte)0x06);
		putByte( checkData(signalingLength) );
		flip();
	}	
}
