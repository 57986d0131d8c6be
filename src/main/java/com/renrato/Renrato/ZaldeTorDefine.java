/*
 * Plain data holders for rooms and their LEDs, plus enums for room type, connection state and
 * on/off state.
 */
package com.renrato.Renrato;

import java.util.ArrayList;
import java.util.List;

public class ZaldeTorDefine
{
	/**
	 * Code stores and compares ordinals of these constants, so their order fixes what each stored
	 * number means.
	 */
	public enum RoomType//房间类型
	{
		MASTER_ROOM,
		CHILD_ROOM,
		GUEST_ROOM,
		OTHER_ROOM,
		ADD_ROOM,
	}
	
	//connect status: connect or unconnect
	public enum LedConnectStatus
	{
		UNCONNECT,
		CONNECTED,
	}
	//on/off status: led on or led off
	public enum LedOnOffStatus
	{
		LED_OFF,
		LED_ON,
	}
	
	public static class LedInfo
	{
		public long ledId = 0;
		public int roomId = 0;
		public byte macId[] = new byte[6];
		public int subDevId = 0;
		public LedConnectStatus ledConnectStatus = LedConnectStatus.UNCONNECT;
		public LedOnOffStatus ledOnOffStatus = LedOnOffStatus.LED_OFF;
	}
	
	public static class RoomInfo
	{
		public int roomId = 0;
		/**
		 * Kept as an int ordinal rather than the enum, defaulting to OTHER_ROOM.
		 */
		public int roomType = RoomType.OTHER_ROOM.ordinal();
		public String roomName = "";
		public int ledCount = 0;
		public List<LedInfo> ledList = new ArrayList<LedInfo>();
	}
}
