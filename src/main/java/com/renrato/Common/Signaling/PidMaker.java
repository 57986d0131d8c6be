/*
 * Per-device pid counter and the frames awaiting a reply from it.
 */
package com.renrato.Common.Signaling;

import java.util.ArrayList;
import java.util.List;

public class PidMaker {
	public byte sendPid = 0;
	public List<WaitingInfo> waitingList = new ArrayList<WaitingInfo>();
	PidMaker(byte pid){
		sendPid = pid;
	}
}
