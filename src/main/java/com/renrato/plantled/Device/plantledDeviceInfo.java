/*
 * Holds the app-side state of one plant LED sub device: on/off, mode bytes, temperature, clock,
 * per-channel PWM schedules and brightness, cloudy and light settings, and fan and brightness
 * temperature thresholds. createPwms sizes every per-channel array from the channel count, and
 * until it runs those array getters return null. currentExtMode packs three feature switches as
 * bits that the is/set…ModeEnable methods test and flip without touching the other bits. The
 * static getPlantledInfo lookups fetch the owning DeviceInfo and return its sub device cast to
 * this type only for the two device-type combinations they accept.
 */
package com.renrato.plantled.Device;

import android.text.format.Time;

import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.LedApplication;

import java.util.ArrayList;
import java.util.List;

public class plantledDeviceInfo extends SubDeviceInfo {
	private byte currentMode = 0x00;
	private byte currentExtMode = 0x00;
	private float curTemp = 0.0f;
	private Time curTime = new Time();
	private byte curFanState = 0x00;
	private byte curBrightState = 0x00;
	private byte onoff = 0x00;
	private byte pwmChanel = 0;
	/**
	 * These per-channel arrays stay null until createPwms, which gives each one entry per PWM
	 * channel.
	 */
	private byte[] curPwmBright = null;
	private PwmInfo[] defaultModePwmInfo = null;
	private PwmInfo[] customModePwmInfo = null;
	private byte[] cloudyPwmBright = null;
	/**
	 * Each ModeTime is created once and changed in place by its two-byte setter, so a reference
	 * obtained from the getter sees later updates.
	 */
	private ModeTime cloudyStartTime = new ModeTime();
	private ModeTime cloudyEndTime = new ModeTime();
	private byte cloudyFreq = 0x00;
	private byte cloudyEnable = 0x00;
	private byte[] lightPwmBright = null;
	private ModeTime lightStartTime = new ModeTime();
	private ModeTime lightEndTime = new ModeTime();
	private byte lightFreq = 0x00;
	private byte lightEnable = 0x00;
	private byte fanTempOpen = 0x00;
	private byte fanTempClose = 0x00;
	private byte brightTempOpen = 0x00;
	private byte brightTempClose = 0x00;
	
	
	/**
	 * These flags start false and change only through their setters; nothing in this class sets
	 * them itself.
	 */
	private boolean bGetDefaultModePwmInfo = false;
	private boolean bGetCustomModePwmInfo = false;
	private boolean bGetCloudyData = false;
	private boolean bGetLightData = false;
	private boolean bGetAdjustData = false;
	
	/**
	 * timePointNum is kept apart from the list size; the custom-mode message loops timePointNum
	 * times and reads that many list entries.
	 */
	public static class PwmInfo{
		public byte timePointNum = 0x00;
		public List<TimePointInfo> timePointInfoList= new ArrayList<TimePointInfo>();
	}
	
	/**
	 * One schedule point of a channel, written by the custom-mode message as hour, minute and PWM
	 * value in that order.
	 */
	public static class TimePointInfo{
		public byte hour = 0x00;
		public byte minute = 0x00;
		public byte pwmValue = 0x00;
	}
	
	public static class ModeTime{
		public byte hour = 0x00;
		public byte minute = 0x00;
	}
	
	public byte getCurrentMode() {
		return currentMode;
	}
	public void setCurrentMode(byte currentMode) {
		this.currentMode = currentMode;
	}
	
	public byte getCurrentExtMode() {
		return currentExtMode;
	}
	public void setCurrentExtMode(byte currentExtMode) {
		this.currentExtMode = currentExtMode;
	}
	
	// currentExtMode bits: 0x01 custom, 0x02 light, 0x04 cloudy
	public boolean isCustomModeEnable(){
		return (currentExtMode & (byte)0x01) == 0x01;
	}
	
	public boolean isLightModeEnable(){
		return (currentExtMode & (byte)0x02) == 0x02;
	}
	
	public boolean isCloudyModeEnable(){
		return (currentExtMode & (byte)0x04) == 0x04;
	}
	
	/**
	 * Setting ORs the bit in; clearing ANDs with a mask that has only that bit off, e.g. 0x07 with
	 * light cleared via 0xFD becomes 0x05. The compound assignment narrows the int result back to
	 * byte.
	 */
	public void setCustomModeEnable(boolean enable){
		if(enable){
			currentExtMode |= 0x01;
		}
		else{
			currentExtMode &= 0xFE;
		}
	}
	
	public void setLightModeEnable(boolean enable){
		if(enable){
			currentExtMode |= 0x02;
		}
		else{
			currentExtMode &= 0xFD;
		}
	}
	
	public void setCloudyModeEnable(boolean enable){
		if(enable){
			currentExtMode |= 0x04;
		}
		else{
			currentExtMode &= 0xFB;
		}		
	}

	public float getCurTemp() {
		return curTemp;
	}

	public void setCurTemp(float curTemp) {
		this.curTemp = curTemp;
	}

	public byte getCurFanState() {
		return curFanState;
	}

	public void setCurFanState(byte curFanState) {
		this.curFanState = curFanState;
	}
	
	public Time getCurTime() {
		return curTime;
	}

	/**
	 * Stores the given reference, not a copy, so later changes to that Time object show through
	 * getCurTime.
	 */
	public void setCurTime(Time curTime) {
		this.curTime = curTime;
	}
	
	public byte getCurBrightState() {
		return curBrightState;
	}
	public void setCurBrightState(byte curBrightState) {
		this.curBrightState = curBrightState;
	}
	
	public byte getOnoff() {
		return onoff;
	}
	public void setOnoff(byte onoff) {
		this.onoff = onoff;
	}
	/**
	 * Reports the same byte as getOnoff, i.e. whatever setOnoff last stored.
	 */
	@Override
	public byte getOnOffStatus(){
		return this.onoff;
	}
	
	public byte getPwmChanel() {
		return pwmChanel;
	}
	public void setPwmChanel(byte pwmChanel) {
		this.pwmChanel = pwmChanel;
	}
	
	public byte[] getCurPwmBright() {
		return curPwmBright;
	}
	public void setCurPwmBright(byte[] curPwmBright) {
		this.curPwmBright = curPwmBright;
	}

	public PwmInfo[] getDefaultModePwmInfo() {
		return defaultModePwmInfo;
	}
	public void setDefaultModePwmInfo(PwmInfo[] defaultModePwmInfo) {
		this.defaultModePwmInfo = defaultModePwmInfo;
	}
	
	public PwmInfo[] getCustomModePwmInfo() {
		return customModePwmInfo;
	}
	public void setCustomModePwmInfo(PwmInfo[] customModePwmInfo) {
		this.customModePwmInfo = customModePwmInfo;
	}
	
	public byte[] getCloudyPwmBright() {
		return cloudyPwmBright;
	}

	public void setCloudyPwmBright(byte[] cloudyPwmBright) {
		this.cloudyPwmBright = cloudyPwmBright;
	}

	public ModeTime getCloudyStartTime() {
		return cloudyStartTime;
	}

	public void setCloudyStartTime(byte hour,byte minute) {
		cloudyStartTime.hour = hour;
		cloudyStartTime.minute = minute;
	}

	public ModeTime getCloudyEndTime() {
		return cloudyEndTime;
	}

	public void setCloudyEndTime(byte hour,byte minute) {
		cloudyEndTime.hour = hour;
		cloudyEndTime.minute = minute;
	}

	public byte getCloudyFreq() {
		return cloudyFreq;
	}

	public void setCloudyFreq(byte cloudyFreq) {
		this.cloudyFreq = cloudyFreq;
	}

	public byte getCloudyEnable() {
		return cloudyEnable;
	}

	public void setCloudyEnable(byte cloudyEnable) {
		this.cloudyEnable = cloudyEnable;
	}

	public byte[] getLightPwmBright() {
		return lightPwmBright;
	}

	public void setLightPwmBright(byte[] lightPwmBright) {
		this.lightPwmBright = lightPwmBright;
	}

	public ModeTime getLightStartTime() {
		return lightStartTime;
	}

	public void setLightStartTime(byte hour,byte minute) {
		lightStartTime.hour = hour;
		lightStartTime.minute = minute;
	}

	public ModeTime getLightEndTime() {
		return lightEndTime;
	}

	public void setLightEndTime(byte hour,byte minute) {
		lightEndTime.hour = hour;
		lightEndTime.minute = minute;
	}

	public byte getLightFreq() {
		return lightFreq;
	}

	public void setLightFreq(byte lightFreq) {
		this.lightFreq = lightFreq;
	}

	public byte getLightEnable() {
		return lightEnable;
	}

	public void setLightEnable(byte lightEnable) {
		this.lightEnable = lightEnable;
	}

	public byte getFanTempOpen() {
		return fanTempOpen;
	}

	public void setFanTempOpen(byte fanTempOpen) {
		this.fanTempOpen = fanTempOpen;
	}

	public byte getFanTempClose() {
		return fanTempClose;
	}

	public void setFanTempClose(byte fanTempClose) {
		this.fanTempClose = fanTempClose;
	}

	public byte getBrightTempOpen() {
		return brightTempOpen;
	}

	public void setBrightTempOpen(byte brightTempOpen) {
		this.brightTempOpen = brightTempOpen;
	}

	public byte getBrightTempClose() {
		return brightTempClose;
	}

	public void setBrightTempClose(byte brightTempClose) {
		this.brightTempClose = brightTempClose;
	}

	public boolean isbGetDefaultModePwmInfo() {
		return bGetDefaultModePwmInfo;
	}

	public void setbGetDefaultModePwmInfo(boolean bGetDefaultModePwmInfo) {
		this.bGetDefaultModePwmInfo = bGetDefaultModePwmInfo;
	}
	
	public boolean isbGetCustomModePwmInfo() {
		return bGetCustomModePwmInfo;
	}
	
	public void setbGetCustomModePwmInfo(boolean bGetCustomModePwmInfo) {
		this.bGetCustomModePwmInfo = bGetCustomModePwmInfo;
	}
	
	public boolean isbGetCloudyData() {
		return bGetCloudyData;
	}
	
	public void setbGetCloudyData(boolean bGetCloudyData) {
		this.bGetCloudyData = bGetCloudyData;
	}
	
	public boolean isbGetLightData() {
		return bGetLightData;
	}
	
	public void setbGetLightData(boolean bGetLightData) {
		this.bGetLightData = bGetLightData;
	}

	public boolean isbGetAdjustData() {
		return bGetAdjustData;
	}

	public void setbGetAdjustData(boolean bGetAdjustData) {
		this.bGetAdjustData = bGetAdjustData;
	}

	/**
	 * Replaces every per-channel array with a new one of length pwmChanel, so arrays handed out
	 * earlier are no longer the ones this object holds. A channel byte above 127 is negative in
	 * Java and the allocation throws NegativeArraySizeException. Each channel starts with an empty
	 * PwmInfo and zero brightness in all three brightness arrays.
	 */
	public void createPwms(byte pwmChanel){
		this.pwmChanel = pwmChanel;
		curPwmBright = new byte[pwmChanel];
		defaultModePwmInfo = new PwmInfo[pwmChanel];
		customModePwmInfo = new PwmInfo[pwmChanel];
		cloudyPwmBright = new byte[pwmChanel];
		lightPwmBright = new byte[pwmChanel];		
		for(int i=0;i<defaultModePwmInfo.length;++i){
			defaultModePwmInfo[i] = new PwmInfo();
			defaultModePwmInfo[i].timePointNum = 0;
			defaultModePwmInfo[i].timePointInfoList.clear();
		}	
		for(int i=0;i<customModePwmInfo.length;++i){
			customModePwmInfo[i] = new PwmInfo();
			customModePwmInfo[i].timePointNum = 0;
			customModePwmInfo[i].timePointInfoList.clear();
		}
		for(int i=0;i<pwmChanel;++i){
			curPwmBright[i] = 0;
			cloudyPwmBright[i] = 0;
			lightPwmBright[i] = 0;
		}
	}
	
	/**
	 * Resolves the DeviceInfo by MAC through LedApplication and defers to the overload below,
	 * which returns null if that lookup gave null.
	 */
	public static plantledDeviceInfo getPlantledInfo(byte[] macId,byte subDevId){
		return getPlantledInfo(LedApplication.getDeviceInfo(macId),subDevId);
	}
	
	/**
	 * Accepts device type 1 whatever its sub device type, or device type 0 only when the sub
	 * device type is 1; the casts rely on the stored sub device object being a plantledDeviceInfo.
	 */
	public static plantledDeviceInfo getPlantledInfo(DeviceInfo deviceInfo,byte subDevId){
		if(deviceInfo != null){
			SubDeviceInfo subDeviceInfo = deviceInfo.getSubDeviceInfo(subDevId);
			if(subDeviceInfo != null){
				// device type 1: plant LED device itself
				if(deviceInfo.deviceType == 1){
					return (plantledDeviceInfo)subDeviceInfo;
				}	
				// device type 0 holding a sub device of type 1
				else if((deviceInfo.deviceType == 0)&&
						(subDeviceInfo.subDeviceType == 1)){
					return (plantledDeviceInfo)subDeviceInfo;
				}
				else{
					return null;
				}
			}
		}
		// Reached when deviceInfo is null or holds no sub device for subDevId.
		return null;
	}
}
