/*
 * Stores lighting modes for one sub-device in SQLite, with one table per sub-device named
 * tabCeilingLedMode plus the decimal mark code built from its MAC id and sub-device id. Each
 * public operation opens the database through CommonApi.getDatabase, creates the table if needed
 * via initCeilingLedModeListTable, scans the rows with a cursor and closes the database before
 * returning, so callers need no setup order. Rows map one-to-one onto ModeInfo. Start and end
 * times are kept as seconds since midnight, each paired with two PWM values.
 */
package com.renrato.CeilingLed.Device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.util.CommonApi;

import java.util.ArrayList;
import java.util.List;

public class CeilingLedModeListDatabase {

    /**
     * Plain row holder; id stays -1 when nothing was read into it, and startTime and endTime are
     * seconds since midnight as written by insertModeToDataBase.
     */
    public static class ModeInfo {
        public int id = -1;
        public int type = 0;
        public int startTime = 0;
        public int startPwmOne = 0;
        public int startPwmTwo = 0;
        public int endTime = 0;
        public int endPwmOne = 0;
        public int endPwmTwo = 0;
        public String name = "";
    }


    /**
     * Returns the table name, or an empty string when database is null; because of create table if
     * not exists, repeated calls do no harm, which is why every reader and writer calls it first.
     */
    public static String initCeilingLedModeListTable(SQLiteDatabase database, byte[] macId, byte subDevId) {
        String tabName = "";
        if (database != null) {
            long curMarkCode = SubDeviceInfo.getMarkCode(macId, subDevId);
            tabName = "tabCeilingLedMode" + String.valueOf(curMarkCode);
            database.execSQL("create table if not exists " + tabName + "(id INTEGER PRIMARY KEY, type INTEGER, " +
                    "startTime INTEGER, startPwmOne INTEGER, startPwmTwo INTEGER, " +
                    "endTime INTEGER, endPwmOne INTEGER, endPwmTwo INTEGER, " +
                    "name TEXT)");
        }

        return tabName;
    }

    /**
     * editIndex is both the lookup key and the stored primary key: a row with that id is updated,
     * otherwise a new row is inserted under it. Returns false only when no database is available.
     */
    public static boolean insertModeToDataBase(byte[] macId, byte subDevId, long editIndex, int type, Time startTime, int startPwmOne, int startPwmTwo,
                                               Time endTime, int endPwmOne, int endPwmTwo, String name) {
        SQLiteDatabase database = CommonApi.getDatabase();
        if (database != null) {
            String tabName = initCeilingLedModeListTable(database, macId, subDevId);
            long id = editIndex;
            boolean bExist = false;
            // A full scan rather than a where clause; the loop stops at the first row whose id
            // equals editIndex, and bExist decides update versus insert.
            Cursor cursor = database.rawQuery("select * from " + tabName, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                id = cursor.getLong(cursor.getColumnIndex("id"));
                if (id == editIndex) {
                    bExist = true;
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            ContentValues cv = new ContentValues();
            if (bExist) {
                cv.put("type", type);
                // Only hour and minute are kept and seconds are dropped; for example 07:30 gives
                // 7*3600 + 30*60 = 27000.
                cv.put("startTime", startTime.hour * 3600 + startTime.minute * 60);
                cv.put("startPwmOne", startPwmOne);
                cv.put("startPwmTwo", startPwmTwo);
                cv.put("endTime", endTime.hour * 3600 + endTime.minute * 60);
                cv.put("endPwmOne", endPwmOne);
                cv.put("endPwmTwo", endPwmTwo);
                cv.put("name", name);
                // The id column is left out of the update values because the row is matched on it.
                database.update(tabName, cv, "id=?", new String[]{String.valueOf(editIndex)});
            } else {
                // A new row takes the caller's editIndex as its id instead of an SQLite-assigned
                // one.
                cv.put("id", editIndex);
                cv.put("type", type);
                cv.put("startTime", startTime.hour * 3600 + startTime.minute * 60);
                cv.put("startPwmOne", startPwmOne);
                cv.put("startPwmTwo", startPwmTwo);
                cv.put("endTime", endTime.hour * 3600 + endTime.minute * 60);
                cv.put("endPwmOne", endPwmOne);
                cv.put("endPwmTwo", endPwmTwo);
                cv.put("name", name);
                database.insert(tabName, "id", cv);
            }

            database.close();
            return true;
        }

        return false;
    }

    /**
     * Returns null when no row has the given id or no database is available; the int index is
     * compared against the stored long id.
     */
    public static ModeInfo getModeInfoByIndex(byte[] macId, byte subDevId, int index) {
        ModeInfo modeInfo = null;
        SQLiteDatabase database = CommonApi.getDatabase();
        if (database != null) {
            String tabName = initCeilingLedModeListTable(database, macId, subDevId);
            Cursor cursor = database.rawQuery("select * from " + tabName, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                if (id == index) {
                    modeInfo = new ModeInfo();
                    // The stored long id is narrowed to int to fit ModeInfo.
                    modeInfo.id = (int) id;
                    modeInfo.type = cursor.getInt(cursor.getColumnIndex("type"));
                    modeInfo.startTime = cursor.getInt(cursor.getColumnIndex("startTime"));
                    modeInfo.startPwmOne = cursor.getInt(cursor.getColumnIndex("startPwmOne"));
                    modeInfo.startPwmTwo = cursor.getInt(cursor.getColumnIndex("startPwmTwo"));
                    modeInfo.endTime = cursor.getInt(cursor.getColumnIndex("endTime"));
                    modeInfo.endPwmOne = cursor.getInt(cursor.getColumnIndex("endPwmOne"));
                    modeInfo.endPwmTwo = cursor.getInt(cursor.getColumnIndex("endPwmTwo"));
                    modeInfo.name = cursor.getString(cursor.getColumnIndex("name")).toString();

                    break;
                }

                cursor.moveToNext();
            }
            cursor.close();

            database.close();
        }
        return modeInfo;
    }

    /**
     * Reads every row in cursor order into a new list; an empty table or a missing database gives
     * an empty list, never null.
     */
    public static List<ModeInfo> getModeInfoList(byte[] macId, byte subDevId) {
        List<ModeInfo> modeInfoList = new ArrayList<ModeInfo>();
        SQLiteDatabase database = CommonApi.getDatabase();
        if (database != null) {
            String tabName = initCeilingLedModeListTable(database, macId, subDevId);
            Cursor cursor = database.rawQuery("select * from " + tabName, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ModeInfo modeInfo = new ModeInfo();
                modeInfo.id = cursor.getInt(cursor.getColumnIndex("id"));
                modeInfo.type = cursor.getInt(cursor.getColumnIndex("type"));
                modeInfo.startTime = cursor.getInt(cursor.getColumnIndex("startTime"));
                modeInfo.startPwmOne = cursor.getInt(cursor.getColumnIndex("startPwmOne"));
                modeInfo.startPwmTwo = cursor.getInt(cursor.getColumnIndex("startPwmTwo"));
                modeInfo.endTime = cursor.getInt(cursor.getColumnIndex("endTime"));
                modeInfo.endPwmOne = cursor.getInt(cursor.getColumnIndex("endPwmOne"));
                modeInfo.endPwmTwo = cursor.getInt(cursor.getColumnIndex("endPwmTwo"));
                modeInfo.name = cursor.getString(cursor.getColumnIndex("name")).toString();
                modeInfoList.add(modeInfo);

                cursor.moveToNext();
            }
            cursor.close();

            database.close();
        }
        return modeInfoList;
    }

}
