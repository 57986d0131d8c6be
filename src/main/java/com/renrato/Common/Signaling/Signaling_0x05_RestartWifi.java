/*
 * Builds a 10-byte frame holding only the pid, id 0x05 and checksum.
 */
package com.renrato.Common.Signaling;

public class Signaling_0x05_RestartWifi extends SignalingBase{
	private static final int signalingLength = 9;

	public Signaling_0x05_RestartWifi(byte[] macId) {
		super(signalingLength, macId );
		putByte( makePid() );
		putByte((byte)0x05);
		putByte( checkData(signalingLength) );
		flip();		
	}
}
