/*
 * Tracks one sent frame for CheckSendedList: resends so far, last send time (starting at
 * creation), and whether it has timed out.
 */
package com.renrato.Common.Signaling;

public class WaitingInfo{
	public SignalingBase signaling = null;
	public int reSendCount = 0;
	public long lastSendTime = 0;
	public boolean bTimeOut = false;
	
	WaitingInfo() {
		signaling = null;
		reSendCount = 0;
		bTimeOut = false;
		lastSendTime = System.currentTimeMillis( );
	}
	WaitingInfo(SignalingBase signalingObj) {
		signaling = signalingObj;
		reSendCount = 0;
		bTimeOut = false;
		lastSendTime = System.currentTimeMillis( );
	}
}
