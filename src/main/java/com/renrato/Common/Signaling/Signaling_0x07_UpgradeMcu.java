/*
 * Builds a 14-byte frame: pid, id 0x07, sub-code 0x00, the low byte of verId, two fixed bytes and
 * checksum.
 */
package com.renrato.Common.Signaling;

public class Signaling_0x07_UpgradeMcu extends SignalingBase {
	private static final int signalingLength = 13;
	
	public Signaling_0x07_UpgradeMcu(byte[] macId, int verId) {
		super(signalingLength, macId );
		putByte( makePid() );
		putByte((byte)0x07);
		putByte((byte)0x00);
		putByte((byte)verId);
		putByte((byte)0x27);
		putByte((byte)0x10);
		putByte( checkData(signalingLength) );
		flip();
	}	
}
