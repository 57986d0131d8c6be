/*
 * Holds a sub-device's id, name, type and status bytes, and stores user-given remark names for
 * sub-devices in the app's SQLite database. getMarkCode packs a MAC and sub-device id into one
 * long that serves as the row key. saveRemarkNameToDataBase inserts or updates the row for that
 * key, and getRemarkNameFromDataBase reads it back. Each call opens and closes ledData.db and
 * creates tabLedRemarkName if it is absent.
 */
package com.renrato.Common.Device;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrato.LedApplication;
import com.renrato.util.CommonApi;

public class SubDeviceInfo
{
	public byte subDeviceId = 0;
	
	// 子设备名字
	public String subDeviceName = "";
    public byte subDeviceNameStatus = 0;

    public byte subDeviceInfoStatus = 0;

    public boolean isSubDeviceInfoExist()
    {
        // Only status 2 counts as present; other values, such as the default 0, do not.
        return subDeviceInfoStatus == 2;
    }

    public byte subDeviceType; // 子设备支持的属性类型
	
	// 具体子设备只需要实现 getOnOffStatus函数
	public byte getOnOffStatus()
	{
		return -1;
	}

    public byte getSubDeviceType()
    {
        return subDeviceType;
    }

    public void setSubDeviceType(byte subDeviceType)
    {
        this.subDeviceType = subDeviceType;
    }

	public static long getMarkCode(byte[] mac, byte subDeviceId)
	{
		// Returned unchanged when mac is null or not six bytes long.
		long ret = 0xffffffffffffffL;

        if(mac == null || mac.length != 6)
            return ret;

		// Each byte is masked with 0xffL so a negative byte does not sign-extend over the higher
		// bits. mac[0] lands in bits 0-7, up to mac[5] in bits 40-47, and the id in bits 48-55. So
		// mac 01 02 03 04 05 06 with id 07 gives 0x07060504030201.
		ret = 	(mac[0]&0xffL) 		   | 
				(mac[1]&0xffL) << 8    |
				(mac[2]&0xffL) << 16   |
				(mac[3]&0xffL) << 24   | 
				(mac[4]&0xffL) << 32   | 
				(mac[5]&0xffL) << 40   |
                (subDeviceId&0xffL) << 48;
       
        return ret;
	}
	
	public static boolean saveRemarkNameToDataBase(byte[] mac, byte subDeviceId, String remark)
	{
		boolean ret = false;
        SQLiteDatabase database = null;

		if(mac == null || mac.length != 6)
            return ret;

        // remark must be non-null; an empty remark returns false without touching the database.
        if(remark.isEmpty())
            return ret;
        
        long curMarkCode = getMarkCode(mac, subDeviceId);

        LedApplication application = CommonApi.getApplication();  //获取Application的引用
        if(application == null)
            return ret;

        database = application.openOrCreateDatabase("ledData.db", Activity.MODE_PRIVATE, null); //创建数据库
        if(database == null)
            return ret;

        // Creating the table first lets the select below run on a fresh database.
        database.execSQL("create table if not exists " + "tabLedRemarkName" + "(markCode INTEGER PRIMARY KEY, remarkName TEXT)"); //创建表

        boolean bExist = false;
        Cursor cursor = database.rawQuery("select * from tabLedRemarkName", null); //Cursor对象用来返回一个游标
        cursor.moveToFirst(); //移动到首位
        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and bExist stays false.
        while (!cursor.isAfterLast())
        {
            long markCode = cursor.getLong(cursor.getColumnIndex("markCode")); //markCode

            if(markCode == curMarkCode)
            {
                bExist = true;
                break;
            }

            cursor.moveToNext(); //移动到下一位
        }

        cursor.close();

        ContentValues values = new ContentValues();
        // An existing key is updated in place because markCode is the primary key, and inserting
        // it a second time would fail.
        if(bExist)
        {
            values.put("remarkName", remark);
            database.update("tabLedRemarkName", values, "markCode=?", new String[]{String.valueOf(curMarkCode)});
        }
        else
        {
            values.put("markCode", curMarkCode);
            values.put("remarkName", remark);
            database.insert("tabLedRemarkName", "markCode", values);
        }

        database.close(); //关闭数据库

		return true;
	}
	
	public static String getRemarkNameFromDataBase(byte[] mac, byte subDeviceId)
	{
		String ret = "";
        SQLiteDatabase database = null;

        if(mac == null || mac.length != 6)
            return ret;
        
        long curMarkCode = getMarkCode(mac, subDeviceId);

        LedApplication application = CommonApi.getApplication();  //获取Application的引用
        if(application == null)
            return ret;

        database = application.openOrCreateDatabase("ledData.db", Activity.MODE_PRIVATE, null); //创建数据库
        if(database == null)
            return ret;

        // The table is created here too, so a lookup before any save returns an empty string
        // instead of failing on a missing table.
        database.execSQL("create table if not exists " + "tabLedRemarkName" + "(markCode INTEGER PRIMARY KEY, remarkName TEXT)"); //创建表

        Cursor cursor = database.rawQuery("select * from tabLedRemarkName", null); //Cursor对象用来返回一个游标
        cursor.moveToFirst(); //移动到首位
        while (!cursor.isAfterLast())
        {
            long markCode = cursor.getLong(cursor.getColumnIndex("markCode")); //markCode

            if(markCode == curMarkCode)
            {
                // The first matching row wins; with no match or any early exit, the result stays
                // an empty string.
                ret = cursor.getString(cursor.getColumnIndex("remarkName")).toString();
                break;
            }

            cursor.moveToNext(); //移动到下一位
        }

        cursor.close();
        database.close(); //关闭数据库
        
        return ret;
	}
	
}
