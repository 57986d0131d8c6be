/*
 * Builds a 10-byte frame holding only the pid, id 0x03 and checksum for the target device.
 */
package com.renrato.Common.Signaling;

public class Signaling_0x03_SubDeviceInfo extends SignalingBase {
	private static final int signalingLength = 9;
	
	public Signaling_0x03_SubDeviceInfo(byte[] macId) {
		super(signalingLength, macId );		
		putByte( makePid() );
		putByte((byte)0x03);
		putByte( checkData(signalingLength) );
		flip();
	}
}
