/*
 * Stores rooms and the lamps assigned to them in two SQLite tables reached through
 * CommonApi.getDatabase(). Each method that reaches the database first creates the table it reads
 * or writes if it is absent (deleteRoom creates only the lamp table), runs one query or change,
 * then closes the database, so no cursor or connection outlives a call and the calls need no set
 * order. Room ids are assigned by SQLite on insert, while lamp rows are keyed by
 * CommonApi.getLedUniqueCode and also hold the six-byte MAC split into two 24-bit integers plus a
 * sub-device byte, which the lamp lookups and deletes match on. A lamp row's roomId ties it to a
 * room, so deleting rooms also drops their lamps. When the database cannot be opened, the methods
 * return false, 0, null or an empty list.
 */
package com.renrato.Renrato;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrato.util.CommonApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state: every member is static and each call works on a freshly opened
 * database.
 */
public class ZaldeTorRoomInfoDatabase {

	/**
	 * Room table with columns id (INTEGER PRIMARY KEY, filled by SQLite when omitted), roomType
	 * and roomName.
	 */
	private static final String ROOM_TAB_NAME             = "tabZaldeTorRoomInfo";
	/**
	 * Lamp table with columns id, roomId, macLow, macHigh and subDevId, where roomId refers to an
	 * id in the room table.
	 */
	private static final String LED_TAB_NAME              = "tabZaldeTorInfo";
	
	/**
	 * Returns false both when no row matches and when the database could not be opened.
	 */
	public static boolean isRoomNameExist(String roomName) {
		int cursorCount = 0;
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			// Creating the table first means that on a fresh database the query finds no rows
			// instead of failing on a missing table.
			db.execSQL("create table if not exists " + ROOM_TAB_NAME + "(id INTEGER PRIMARY KEY, roomType INTEGER, roomName" +
					" TEXT)");
			// Only a stored name equal to roomName counts as existing.
			Cursor cursor = db.rawQuery("select * from " + ROOM_TAB_NAME + " where roomName=?", 
					new String[] {roomName});
			cursorCount = cursor.getCount();
			cursor.close();
			db.close();
		}
		
		return (cursorCount > 0);
	}
	
	/**
	 * Adds a room only if its name is not taken, returning true only when the insert was
	 * attempted; a taken name or an unopened database gives false.
	 */
	public static boolean insertRoomToDataBase(int roomType, String roomName) {
		boolean retVal = false;
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			db.execSQL("create table if not exists " + ROOM_TAB_NAME + "(id INTEGER PRIMARY KEY, roomType INTEGER, roomName TEXT)");
			
			// 检查房间名是否已存在
			Cursor cursor = db.rawQuery("select * from " + ROOM_TAB_NAME + " where roomName=?", 
					new String[] {roomName});
			int sameRoomCount = cursor.getCount();
			cursor.close();
			
			// A count of zero means the name is free, so room names stay unique as long as rows
			// are added through this method.
			if (sameRoomCount <= 0) {
				ContentValues newRow = new ContentValues();
				newRow.put("roomType", roomType);
				newRow.put("roomName", roomName);
				// id is left out of the row, so SQLite assigns the new room's id.
				db.insert(ROOM_TAB_NAME, "id", newRow);
				retVal = true;
			}
			db.close();
		}
		
		return retVal;
	}
	
	/**
	 * Returns true once the database was opened and the deletes ran, even if no row matched.
	 */
	public static boolean deleteRoom(int[] roomIndexArray, int deleteRoomCount) {
		// For example, array {4, 7, 9} with count 2 passes and deletes rooms 4 and 7, while count
		// 4 is rejected before the database is opened.
		if (roomIndexArray == null || roomIndexArray.length <= 0 || deleteRoomCount <= 0 || deleteRoomCount > roomIndexArray.length) {
			return false;
		}
		
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			// The first deleteRoomCount elements are room ids, deleted one by one with the lamps
			// put in them, so a room that later takes a freed id starts empty. An id with no
			// matching row is simply skipped by the delete.
			db.execSQL("create table if not exists " + LED_TAB_NAME + "(id INTEGER PRIMARY KEY, roomId INTEGER, macLow INTEGER," +
					" macHigh INTEGER, subDevId INTEGER)");
			for (int i = 0; i < deleteRoomCount; i++) {
				db.delete(ROOM_TAB_NAME, "id=?", new String[] {String.valueOf(roomIndexArray[i])});
				db.delete(LED_TAB_NAME, "roomId=?", new String[] {String.valueOf(roomIndexArray[i])});
			}
			
			db.close();
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds one RoomInfo per row in query order (no ORDER BY); the list is never null and is
	 * empty when the table is empty or the database could not be opened.
	 */
	public static List<ZaldeTorDefine.RoomInfo> getRoomList() {
		List<ZaldeTorDefine.RoomInfo> roomList = new ArrayList<ZaldeTorDefine.RoomInfo>();
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			db.execSQL("create table if not exists " + ROOM_TAB_NAME + "(id INTEGER PRIMARY KEY, roomType INTEGER, roomName" +
					" TEXT)");
			Cursor cursor = db.rawQuery("select * from " + ROOM_TAB_NAME, null);
			// On an empty result moveToFirst leaves the cursor past the end, so the loop below
			// does not run.
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				ZaldeTorDefine.RoomInfo currentRoomInfo = new ZaldeTorDefine.RoomInfo();
				currentRoomInfo.roomId   = cursor.getInt(cursor.getColumnIndex("id"));
				currentRoomInfo.roomType = cursor.getInt(cursor.getColumnIndex("roomType"));
				currentRoomInfo.roomName = cursor.getString(cursor.getColumnIndex("roomName"));
				roomList.add(currentRoomInfo);
				cursor.moveToNext();
			}
			
			cursor.close();
			db.close();
		}
		
		return roomList;
	}
	
	/**
	 * Counts rooms matching the given filters, where -1 in either argument means that column is
	 * not filtered; for example getRoomCount(-1, 2) counts every room of type 2, and
	 * getRoomCount(-1, -1) counts all rooms.
	 */
	public static int getRoomCount(int roomId, int roomType) {
		int cursorCount = 0;
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			db.execSQL("create table if not exists " + ROOM_TAB_NAME + "(id INTEGER PRIMARY KEY, roomType INTEGER, roomName" +
					" TEXT)");
			String filterStr = null;
			String[] filterContent = null;
			
			if (roomId != -1) {
				if (roomType != -1) {
					filterStr = "select * from " + ROOM_TAB_NAME + " where id=? and roomType=?";
					filterContent = new String[] {String.valueOf(roomId), String.valueOf(roomType)};
				} else { // roomType无效
					filterStr = "select * from " + ROOM_TAB_NAME + " where id=?";
					filterContent = new String[] {String.valueOf(roomId)};
				}
			} else { // roomId无效
				if (roomType != -1) {
					filterStr = "select * from " + ROOM_TAB_NAME + " where roomType=?";
					filterContent = new String[] {String.valueOf(roomType)};
				} else { // roomType无效
					// filterContent stays null here because this query has no placeholders.
					filterStr = "select * from " + ROOM_TAB_NAME;
				}
			}
			
			Cursor cursor = db.rawQuery(filterStr, filterContent);
			cursorCount = cursor.getCount();
			cursor.close();
			db.close();
		}
		
		return cursorCount;
	}
	
	/**
	 * Overwrites both roomType and roomName of the row with roomId. The result only tells whether
	 * the database opened, not whether such a row existed.
	 */
	public static boolean updateRoomInfo(int roomId, int roomType, String roomName) {
		boolean retVal = true;
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			db.execSQL("create table if not exists " + ROOM_TAB_NAME + "(id INTEGER PRIMARY KEY, roomType INTEGER, roomName TEXT)");
			ContentValues updateContent = new ContentValues();
			updateContent.put("roomType", roomType);
			updateContent.put("roomName", roomName);
			db.update(ROOM_TAB_NAME, updateContent, "id=?", new String[] {String.valueOf(roomId)});
			db.close();
		} else {
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Returns the room with that id, or null if none exists or the database could not be opened;
	 * id is the primary key, so at most one row can match.
	 */
	public static ZaldeTorDefine.RoomInfo getRoomInfo(int roomId) {
		ZaldeTorDefine.RoomInfo retRoomInfo = null;
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			db.execSQL("create table if not exists " + ROOM_TAB_NAME + "(id INTEGER PRIMARY KEY, roomType INTEGER, roomName TEXT)");
			Cursor cursor = db.rawQuery("select * from " + ROOM_TAB_NAME + " where id=?", new String[] {String.valueOf(roomId)});
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				retRoomInfo = new ZaldeTorDefine.RoomInfo();
				retRoomInfo.roomId   = cursor.getInt(cursor.getColumnIndex("id"));
				retRoomInfo.roomType = cursor.getInt(cursor.getColumnIndex("roomType"));
				retRoomInfo.roomName = cursor.getString(cursor.getColumnIndex("roomName"));
			}
			
			cursor.close();
			db.close();
		}
		
		return retRoomInfo;
	}
	
	/**
	 * macId must hold at least six bytes, since indexes 0 to 5 are read.
	 */
	public static boolean isLedInRoom(byte[] macId, byte subDeviceId) {
		int cursorCount = 0;
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			db.execSQL("create table if not exists " + LED_TAB_NAME + "(id INTEGER PRIMARY KEY, roomId INTEGER, macLow INTEGER," +
					" macHigh INTEGER, subDevId INTEGER)");
			// Each half packs three bytes little-endian into 24 bits, so it is never negative; MAC
			// 01 02 03 04 05 06 gives macLow 0x030201 = 197121 and macHigh 0x060504 = 394500.
			int macLowWord = (macId[0] & 0x000000ff) | ((macId[1] & 0x000000ff) << 8) | ((macId[2] & 0x000000ff) << 16);
			int macHighWord = (macId[3] & 0x000000ff) | ((macId[4] & 0x000000ff) << 8) | ((macId[5] & 0x000000ff) << 16);
			// String.valueOf on a byte gives its signed value, so sub-device 0xC8 is compared as
			// -56, the same value addLedToRoom stores.
			Cursor cursor = db.rawQuery("select * from " + LED_TAB_NAME + " where macLow=? and macHigh=? and subDevId=?", 
					new String[] {String.valueOf(macLowWord), String.valueOf(macHighWord), String.valueOf(subDeviceId)});
			cursorCount = cursor.getCount();
			cursor.close();
			db.close();
		}
		
		return (cursorCount > 0);
	}
	
	/**
	 * Looks the lamp up by MAC and sub-device rather than by its id, and returns the first
	 * matching row or null.
	 */
	public static ZaldeTorDefine.LedInfo getLedInfo(byte[] macId, byte subDeviceId) {
		ZaldeTorDefine.LedInfo retLedInfo = null;
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			db.execSQL("create table if not exists " + LED_TAB_NAME + "(id INTEGER PRIMARY KEY, roomId INTEGER, macLow INTEGER," +
					" macHigh INTEGER, subDevId INTEGER)");
			int macLowWord = (macId[0] & 0x000000ff) | ((macId[1] & 0x000000ff) << 8) | ((macId[2] & 0x000000ff) << 16);
			int macHighWord = (macId[3] & 0x000000ff) | ((macId[4] & 0x000000ff) << 8) | ((macId[5] & 0x000000ff) << 16);
			Cursor cursor = db.rawQuery("select * from " + LED_TAB_NAME + " where macLow=? and macHigh=? and subDevId=?", 
					new String[] {String.valueOf(macLowWord), String.valueOf(macHighWord), String.valueOf(subDeviceId)});
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				retLedInfo = new ZaldeTorDefine.LedInfo();
				retLedInfo.ledId = cursor.getLong(cursor.getColumnIndex("id"));
				retLedInfo.roomId = cursor.getInt(cursor.getColumnIndex("roomId"));
				macLowWord = cursor.getInt(cursor.getColumnIndex("macLow"));
				macHighWord = cursor.getInt(cursor.getColumnIndex("macHigh"));
				// Reverses the packing: macLow 197121 (0x030201) yields bytes 01, 02, 03 at
				// indexes 0 to 2, and macHigh fills indexes 3 to 5 the same way.
				retLedInfo.macId[0] = (byte)(macLowWord & 0x000000ff);
				retLedInfo.macId[1] = (byte)((macLowWord >> 8) & 0x000000ff);
				retLedInfo.macId[2] = (byte)((macLowWord >> 16) & 0x000000ff);
				retLedInfo.macId[3] = (byte)(macHighWord & 0x000000ff);
				retLedInfo.macId[4] = (byte)((macHighWord >> 8) & 0x000000ff);
				retLedInfo.macId[5] = (byte)((macHighWord >> 16) & 0x000000ff);
				retLedInfo.subDevId = cursor.getInt(cursor.getColumnIndex("subDevId"));
			}
			
			cursor.close();
			db.close();
		}
		
		return retLedInfo;
	}
	
	/**
	 * Puts the lamp into roomId and returns true whenever the database opened; the row's primary
	 * key comes from CommonApi.getLedUniqueCode instead of from SQLite.
	 */
	public static boolean addLedToRoom(int roomId, byte[] macId, byte subDeviceId) {
		boolean retVal = true;
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			db.execSQL("create table if not exists " + LED_TAB_NAME + "(id INTEGER PRIMARY KEY, roomId INTEGER, macLow INTEGER," +
					" macHigh INTEGER, subDevId INTEGER)");
			long ledUniqueCode = CommonApi.getLedUniqueCode(macId, subDeviceId);
			int macLowWord = (macId[0] & 0x000000ff) | ((macId[1] & 0x000000ff) << 8) | ((macId[2] & 0x000000ff) << 16);
			int macHighWord = (macId[3] & 0x000000ff) | ((macId[4] & 0x000000ff) << 8) | ((macId[5] & 0x000000ff) << 16);
			// 先删除该id已有的Led
			db.delete(LED_TAB_NAME, "id=?", new String[] {String.valueOf(ledUniqueCode)});
			// 插入数据
			ContentValues newRow = new ContentValues();
			newRow.put("id", ledUniqueCode);
			newRow.put("roomId", roomId);
			newRow.put("macLow", macLowWord);
			newRow.put("macHigh", macHighWord);
			// The byte is stored as its signed value, which matches the signed strings used by the
			// lookups.
			newRow.put("subDevId", subDeviceId);
			db.insert(LED_TAB_NAME, "id", newRow);
			db.close();
		} else {
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Matches on the MAC columns and sub-device, not on id, and reports true only if at least one
	 * row was removed.
	 */
	public static boolean deleteLedFromRoom(byte[] macId, byte subDeviceId) {
		int deletedCount = 0;
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			db.execSQL("create table if not exists " + LED_TAB_NAME + "(id INTEGER PRIMARY KEY, roomId INTEGER, macLow INTEGER," +
					" macHigh INTEGER, subDevId INTEGER)");
			int macLowWord = (macId[0] & 0x000000ff) | ((macId[1] & 0x000000ff) << 8) | ((macId[2] & 0x000000ff) << 16);
			int macHighWord = (macId[3] & 0x000000ff) | ((macId[4] & 0x000000ff) << 8) | ((macId[5] & 0x000000ff) << 16);
			deletedCount = db.delete(LED_TAB_NAME, "macLow=? and macHigh=? and subDevId=?", 
					new String[] {String.valueOf(macLowWord), String.valueOf(macHighWord), String.valueOf(subDeviceId)});
			db.close();
		}
		
		return (deletedCount > 0) ? true : false;
	}
	
	/**
	 * Each row's MAC is rebuilt from macLow and macHigh as in getLedInfo; the list is empty, never
	 * null, when nothing matches or the database could not be opened.
	 */
	public static List<ZaldeTorDefine.LedInfo> getLedList(int roomId) {
		List<ZaldeTorDefine.LedInfo> ledList = new ArrayList<ZaldeTorDefine.LedInfo>();
		SQLiteDatabase db = CommonApi.getDatabase();
		
		if (db != null) {
			db.execSQL("create table if not exists " + LED_TAB_NAME + "(id INTEGER PRIMARY KEY, roomId INTEGER, macLow INTEGER," +
					" macHigh INTEGER, subDevId INTEGER)");
			String querySql;
			String[] querySqlFilterStr = null;
			
			if (roomId != -1) {
				querySql = "select * from " + LED_TAB_NAME + " where roomId=?";
				querySqlFilterStr = new String[] {String.valueOf(roomId)};
			} else { // roomId为-1的时候查找所有的Led
				querySql = "select * from " + LED_TAB_NAME;
			}
			
			Cursor cursor = db.rawQuery(querySql, querySqlFilterStr);
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				ZaldeTorDefine.LedInfo currentLed = new ZaldeTorDefine.LedInfo();
				currentLed.ledId = cursor.getLong(cursor.getColumnIndex("id"));
				currentLed.roomId = cursor.getInt(cursor.getColumnIndex("roomId"));
				int macLowWord = cursor.getInt(cursor.getColumnIndex("macLow"));
				int macHighWord = cursor.getInt(cursor.getColumnIndex("macHigh"));
				currentLed.macId[0] = (byte)(macLowWord & 0x000000ff);
				currentLed.macId[1] = (byte)((macLowWord >> 8) & 0x000000ff);
				currentLed.macId[2] = (byte)((macLowWord >> 16) & 0x000000ff);
				currentLed.macId[3] = (byte)(macHighWord & 0x000000ff);
				currentLed.macId[4] = (byte)((macHighWord >> 8) & 0x000000ff);
				currentLed.macId[5] = (byte)((macHighWord >> 16) & 0x000000ff);
				currentLed.subDevId = cursor.getInt(cursor.getColumnIndex("subDevId"));
				ledList.add(currentLed);
				cursor.moveToNext();
			}
			
			cursor.close();
			db.close();
		}
		
		return ledList;
	}
}
