/*
 * Persists each ceiling-light sub-device's timers in its own SQLite table, named
 * tabCeilingLedTimer plus the sub-device's mark code, and converts rows to and from
 * CeilingLedDeviceInfo.OrderTimeInfo. The timer's timeMillis is the row's primary key, so changing
 * a timer's time means deleting the old row and writing a new one, which insertTimerToDataBase
 * does through editId. Every method opens the database from CommonApi, makes sure the table exists
 * via initTimerListTable, does its work and closes the database. updateTheSameTimerInDataBase
 * replicates one sub-device's whole table onto other sub-devices so several lights share one timer
 * set.
 */
package com.renrato.CeilingLed.Device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.renrato.BaseActivity;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.util.CommonApi;

import java.util.ArrayList;
import java.util.List;

public class CeilingLedTimerListDatabase {

    /**
     * Values written to the createType column, recording whether a timer was produced
     * automatically or entered by hand.
     */
    public class ECreateType {
        public static final int CREATE_AUTO = 0;
        public static final int CREATE_HAND = 1;
        public static final int CREATE_AUTO_BUT_HAND = 1;//无采序数据、自动产生，但是已经被手动修改了
    }

    /**
     * Returns null rather than a name when database is null.
     */
    public static String initTimerListTable(SQLiteDatabase database, byte[] macId, byte subDevId) {
        String tabName = null;
        if (database != null) {
            long curMarkCode = SubDeviceInfo.getMarkCode(macId, subDevId);
            tabName = "tabCeilingLedTimer" + String.valueOf(curMarkCode);
            database.execSQL("create table if not exists " + tabName + "(id INTEGER PRIMARY KEY, " +
                    "onoff INTEGER, repeatType INTEGER, enable INTEGER, createType INTEGER)");
        }

        return tabName;
    }

    /**
     * Upserts one timer keyed by timeMillis; editId is the key the timer had before editing, or -1
     * for a new timer. Example: editing a timer stored under 1000 to the time 2000 deletes row
     * 1000, finds no row 2000 and inserts it.
     */
    public static boolean insertTimerToDataBase(byte[] macId, byte subDevId, long editId, long timeMillis, int onoff, int repeatType, int enable, int createType) {
        SQLiteDatabase database = CommonApi.getDatabase();
        if (database != null) {
            String tabName = initTimerListTable(database, macId, subDevId);
            long id = timeMillis;
            if(editId != -1 && editId != id) {
                database.delete(tabName, "id=?", new String[] { String.valueOf(editId)});
            }
            boolean bExist = false;
            // Scans for a row with the new key; the stored createType is read here so that an
            // automatic rewrite can keep the hand-edit mark.
            Cursor cursor = database.rawQuery("select * from " + tabName, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long rowId = cursor.getLong(cursor.getColumnIndex("id"));
                if (rowId == id) {
                    bExist = true;
                    // 已被手动修改过的定时，自动更新时保留手动标记
                    if(cursor.getInt(cursor.getColumnIndex("createType")) == ECreateType.CREATE_HAND && createType == ECreateType.CREATE_AUTO) {
                        createType = ECreateType.CREATE_AUTO_BUT_HAND;
                    }
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            ContentValues cv = new ContentValues();
            // An existing row keeps its id and only its other columns are rewritten.
            if (bExist) {
                cv.put("onoff", onoff);
                cv.put("repeatType", repeatType);
                cv.put("enable", enable);
                cv.put("createType", createType);
                database.update(tabName, cv, "id=?", new String[]{String.valueOf(id)});
            } else {
                cv.put("id", id);
                cv.put("onoff", onoff);
                cv.put("repeatType", repeatType);
                cv.put("enable", enable);
                cv.put("createType", createType);
                database.insert(tabName, "id", cv);
            }
            database.close();

            return true;
        }
        return false;
    }

    public static List<CeilingLedDeviceInfo.OrderTimeInfo> getOrderTimeListFromDatabase(byte[] macId, byte subDevId) {
        List<CeilingLedDeviceInfo.OrderTimeInfo> orderTimeListTmp = new ArrayList<CeilingLedDeviceInfo.OrderTimeInfo>();
        SQLiteDatabase database = CommonApi.getDatabase();
        if (database != null) {
            String tabName = initTimerListTable(database, macId, subDevId);

            Time curTime = new Time();
            curTime.setToNow();
            Cursor cursor = database.rawQuery("select * from " + tabName, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CeilingLedDeviceInfo.OrderTimeInfo orderTimeInfo = new CeilingLedDeviceInfo.OrderTimeInfo();
                // The row key is read back as the timer's time in milliseconds.
                orderTimeInfo.timeMillis = cursor.getLong(cursor.getColumnIndex("id"));
                orderTimeInfo.onoff = (byte) cursor.getInt(cursor.getColumnIndex("onoff"));
                orderTimeInfo.repeatType = (byte) cursor.getInt(cursor.getColumnIndex("repeatType"));
                // The enable column is not read back; every loaded entry starts with enable false.
                orderTimeInfo.enable = false;
                orderTimeInfo.createType = (byte) cursor.getInt(cursor.getColumnIndex("createType"));
                orderTimeListTmp.add(orderTimeInfo);

                cursor.moveToNext();
            }
            cursor.close();
            database.close();

        }
        return orderTimeListTmp;
    }

    /**
     * Deletes the first curSelectedCount ids; the slots after them are not filled by the caller.
     */
    public static boolean deleteOrderTime(byte[] macId, byte subDevId, long[] ids, int curSelectedCount) {
        // Rejects a null MAC, a null or empty id array, or a count outside 1..ids.length before
        // the database is opened.
        if (macId == null || ids == null || ids.length <= 0 || curSelectedCount <= 0 || curSelectedCount > ids.length) {
            return false;
        }

        SQLiteDatabase database = CommonApi.getDatabase();
        if (database != null) {
            String tabName = initTimerListTable(database, macId, subDevId);

            // An id with no matching row deletes nothing and is not reported; the method still
            // returns true.
            for (int i = 0; i < curSelectedCount; i++) {
                database.delete(tabName, "id=?", new String[]{String.valueOf(ids[i])});
            }

            database.close();

            return true;
        }

        return false;
    }

    /**
     * The same upsert as insertTimerToDataBase, but keyed only on the entry's own timeMillis with
     * no old key to delete, and the given createType is written as is, without the hand-edit
     * check. The MAC must be exactly 6 bytes.
     */
    public static boolean updateTimerInDataBase(byte[] macId, byte subDevId, CeilingLedDeviceInfo.OrderTimeInfo orderTimeInfo, int createType) {
        if (macId == null || macId.length != 6 || orderTimeInfo == null) {
            return false;
        }

        long timeMillis = orderTimeInfo.timeMillis;
        int onoff = orderTimeInfo.onoff;
        int repeatType = orderTimeInfo.repeatType;
        // The boolean is stored as 1 or 0 in the INTEGER column.
        int enable = orderTimeInfo.enable ? 1 : 0;

        SQLiteDatabase database = CommonApi.getDatabase();
        if(database != null) {
            String tabName = initTimerListTable(database, macId, subDevId);
            long id = timeMillis;
            boolean bExist = false;
            Cursor cursor = database.rawQuery("select * from " + tabName, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long rowId = cursor.getLong(cursor.getColumnIndex("id"));
                if (rowId == id) {
                    bExist = true;
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();

            ContentValues cv = new ContentValues();
            if (bExist) {
                cv.put("onoff", onoff);
                cv.put("repeatType", repeatType);
                cv.put("enable", enable);
                cv.put("createType", createType);
                database.update(tabName, cv, "id=?", new String[]{String.valueOf(id)});
            } else {
                cv.put("id", id);
                cv.put("onoff", onoff);
                cv.put("repeatType", repeatType);
                cv.put("enable", enable);
                cv.put("createType", createType);
                database.insert(tabName, "id", cv);
            }
            database.close();

            return true;
        }

        return false;
    }

    /**
     * The MAC must be exactly 6 bytes; the sub-device named by macId and subDevId is the source,
     * and each entry of mutiLedList is a target.
     */
    public static boolean updateTheSameTimerInDataBase(byte[] macId, byte subDevId, List<BaseActivity.LedMark> mutiLedList) {
        if (macId == null || macId.length != 6 || mutiLedList == null) {
            return false;
        }

        SQLiteDatabase database = CommonApi.getDatabase();
        if (database != null) {
            // Ensures the source table exists, so the copy below has a table to read even when it
            // has no rows.
            String tabNameFirst = initTimerListTable(database, macId, subDevId);
            if(mutiLedList != null) {
                for (BaseActivity.LedMark ledMark : mutiLedList) {
                    long curMarkCode = SubDeviceInfo.getMarkCode(ledMark.macId, ledMark.subDeviceId);
                    String tabName = "tabCeilingLedTimer" + String.valueOf(curMarkCode);
                    // Skips the source itself, so its table is never dropped before it is copied.
                    if(!tabName.contentEquals(tabNameFirst)) {
                        // IF EXISTS: a sub-device whose table was never created gets the copy too.
                        database.execSQL("DROP TABLE IF EXISTS " + tabName);
                        // CREATE TABLE AS SELECT copies every current row of the source into the
                        // new table, replacing whatever timers the target had.
                        database.execSQL("create table " + tabName + " as select * from " + tabNameFirst);
                    }
                }
            }
            database.close();

            return true;
        }

        return false;
    }


}
