/*
 * Holds the in-memory state of one ceiling-light sub-device: its power-up mode, on/off byte,
 * dimming and colour values, the device clock, two flags telling whether the clock was set and the
 * timer list was fetched, and the list of scheduled on/off timers. Each timer is an OrderTimeInfo.
 * The static getCeilingLedInfo lookups find the SubDeviceInfo registered under a MAC id and
 * sub-device id, and return it only when the device types mark it as a ceiling light.
 */
package com.renrato.CeilingLed.Device;

import android.text.format.Time;

import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.LedApplication;

import java.util.ArrayList;
import java.util.List;

public class CeilingLedDeviceInfo extends SubDeviceInfo {

    public static long  PERCENT_RATE = 10000;

    public static int ORDER_TIME_MAX_COUNT = 5;
    /**
     * Static, so one switch is shared by every instance rather than kept per device.
     */
    public static boolean bEnableTimerMutiLedControl = false;
    /*
	 * 上电模式
	 */
    private byte pwrUpMode = 0x00;
    public byte getPwrUpMode() {
        return pwrUpMode;
    }
    public void setPwrUpMode(byte pwrUpMode) {
        this.pwrUpMode = pwrUpMode;
    }

    /*
	 * 开关状态
	 */
    private byte onoff = 0;
    public byte getOnoff() {
        return onoff;
    }
    public void setOnoff(byte onoff) {
        this.onoff = onoff;
    }

    /**
     * Reports the same byte as getOnoff, so the generic on/off query of SubDeviceInfo sees what
     * setOnoff stored.
     */
    @Override
    public byte getOnOffStatus(){
        return this.onoff;
    }
    /*
     * 调光相关参数
     */
    private long dimmerPercent = 0; //调光百分比
    public long getDimmerPercent() {
        return dimmerPercent;
    }
    public void setDimmerPercent(long dimmerPercent) {
        this.dimmerPercent = dimmerPercent;
    }

    /*
     * 换色相关参数
     */
    private long colorPercent = 0;  //换色百分比
    public long getColorPercent() {
        return colorPercent;
    }
    public void setColorPercent(long colorPercent) {
        this.colorPercent = colorPercent;
    }



    /*
     * 时间相关参数
     */
    private Time curTime = new Time(); //当前时间
    public Time getCurTime() {
        return curTime;
    }
    public void setCurTime(Time curTime) {
        this.curTime = curTime;
    }

    private boolean bAjustTime = false; //是否已经校时
    public boolean isbAjustTime() {
        return bAjustTime;
    }
    public void setbAjustTime(boolean bAjustTime) {
        this.bAjustTime = bAjustTime;
    }

    private boolean bGetOrderTimeList = false; //是否已经获取定时时间列表
    public boolean isbGetOrderTimeList() {
        return bGetOrderTimeList;
    }
    public void setbGetOrderTimeList(boolean bGetOrderTimeList) {
        this.bGetOrderTimeList = bGetOrderTimeList;
    }


    /**
     * One scheduled timer entry; the timer database uses timeMillis as the row key, so two entries
     * with the same time map to one row.
     */
    public static class OrderTimeInfo {
        /*
         * 定时时间相关参数
         */
        public long timeMillis = 0;   //定时时间
        /*
         * onoff定时开关标志
         */
        public byte onoff = 0;
        /*
         * repeatType重复方式
         */
        public byte repeatType = 0;
        public boolean enable = false;//true attention to the timer

        public byte createType = 0;

        /**
         * Overwrites all five fields of this entry with those of src; src must not be null.
         */
        public void getData(OrderTimeInfo src) {
            timeMillis = src.timeMillis;
            onoff = src.onoff;
            repeatType = src.repeatType;
            enable = src.enable;
            createType = src.createType;
        }
    }

    private List<OrderTimeInfo> orderTimeList = new ArrayList<OrderTimeInfo>(); //定时时间列表
    /**
     * Returns the live list, so callers that add or remove entries change this device's state
     * directly.
     */
    public List<OrderTimeInfo> getOrderTimeList() {
        return orderTimeList;
    }
    public void  setOrderTimeList(List<OrderTimeInfo> orderTimeList){
        this.orderTimeList = orderTimeList;
    }

    /**
     * Resolves the parent device through LedApplication and then applies the type check below; an
     * unregistered MAC gives a null DeviceInfo and so a null result.
     */
    public static CeilingLedDeviceInfo getCeilingLedInfo(byte[] macId, byte subDevId) {
        DeviceInfo deviceInfo = LedApplication.getDeviceInfo(macId);
        return getCeilingLedInfo(deviceInfo, subDevId);
    }

    public static CeilingLedDeviceInfo getCeilingLedInfo(DeviceInfo deviceInfo, byte subDevId) {
        if (deviceInfo != null) {
            SubDeviceInfo subDeviceInfo = deviceInfo.getSubDeviceInfo(subDevId);
            if (subDeviceInfo != null) {
                // Accepts two cases: the parent is itself a CEILING_2 device, or the parent is a
                // repeater whose sub-device is CEILING_2; anything else falls through to null. The
                // cast throws ClassCastException if a matching sub-device is not a
                // CeilingLedDeviceInfo.
                if ((deviceInfo.deviceType == DeviceInfo.DeviceTypeCollect.DEVICE_TYPE_CEILING_2)
                        || (deviceInfo.deviceType == DeviceInfo.DeviceTypeCollect.DEVICE_TYPE_REPEATER
                        && subDeviceInfo.subDeviceType == DeviceInfo.DeviceTypeCollect.DEVICE_TYPE_CEILING_2)) {
                    return (CeilingLedDeviceInfo) subDeviceInfo;
                }
            }
        }
        return null;
    }


}
