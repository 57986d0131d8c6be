/*
 * Listens for UDP datagrams from lighting devices, updates the shared device model in
 * LedApplication, and posts one Android Message per accepted packet to the main side through
 * CommonApi.SendMsgToMain. run binds port 7100, holds the Wi-Fi multicast lock around each receive
 * and handling, and loops while life is true. HandleMsg checks the frame length and finds the
 * device by the six bytes after the length byte. It then dispatches on the command byte at offset
 * 8: commands 0 to 7 are handled inline, -127..-113 go to HandleCeilingLedMsg and -111..-97 go to
 * HandlePlantLedMsg. Each handler fills the Message's what and arg2.
 */
package com.renrato.Common.Socket;

import android.net.wifi.WifiManager;
import android.os.Message;
import android.text.format.Time;

import com.renrato.BaseActivity.EventIdCollect;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.Common.Device.ApInfo;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.Common.Signaling.Signaling_0x04_WifiRouter.WifiModeCollect;
import com.renrato.LedApplication;
import com.renrato.plantled.Device.plantledDeviceInfo;
import com.renrato.util.CommonApi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.List;

public class UDPServer implements Runnable {

	/**
	 * One receive buffer reused for every packet; HandleMsg reads it in place, which works because
	 * the next receive only starts after HandleMsg returns on the same thread.
	 */
	private byte[] msg; // mesg received
	private DatagramPacket dPacket;
	/**
	 * Static, so closeSocket can reach the socket that the running server opened.
	 */
	private static DatagramSocket dSocket = null;// the server socket
	/**
	 * Checked only before each receive, so clearing it takes effect after the current receive
	 * returns.
	 */
	private boolean life = true;
	public boolean isLife() {
		return life;
	}

	public void setLife(boolean life) {
		this.life = life;
	}

	/**
	 * Packets shorter than 10 or longer than 255 bytes are dropped before any parsing.
	 */
	private static final int DATA_LENGHT_MIN = 10;
	private static final int DATA_LENGHT_MAX = 255;
	
	private static final int RECEIVE_PORT = 7100;
	/**
	 * Created in the constructor and held only across one receive and its handling.
	 */
	private WifiManager.MulticastLock lock = null;

	/**
	 * Does nothing when no socket is open; nulling the field makes a second call a no-op.
	 */
	public static void closeSocket(){
		if(null != dSocket)
		{
			dSocket.close();
			dSocket = null;
		}
	}
	
	/**
	 * The manager must be non-null, since the multicast lock is created from it here; the
	 * 1024-byte buffer is larger than any length HandleMsg accepts.
	 */
	public UDPServer(WifiManager manager){
		this.msg = new byte[1024];
		this.dPacket = null;
		lock=manager.createMulticastLock("UDPwifi");
	}
	@Override
	public void run() {
		try {
			dSocket = new DatagramSocket(RECEIVE_PORT); // create the socket and
			dSocket.setBroadcast(true);
													// assign the LISTENING port
			while(life) {
				try {
					// Released in the finally block, so every acquire is matched even when receive
					// throws.
					lock.acquire();
					// A new packet per iteration restores the full buffer length, which the
					// previous receive shrank to that packet's size.
					dPacket = new DatagramPacket(msg, msg.length); // create the mesg to
															// be received. You
															// need to specify
															// the max length
															// of what you could
															// receive
					dSocket.receive(dPacket);
					HandleMsg(dPacket);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					lock.release();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	public static String getIpFromAddress(String Address){
		return Address.substring(Address.indexOf('/') + 1, Address.length());
	}
	/**
	 * The sub device id is at byte 9 for -127 and at byte 10 for the other commands. An unknown
	 * command, or a sub device that is not found, leaves msgSend at EVENT_NONE.
	 */
	void HandleCeilingLedMsg(DeviceInfo devInfo,ByteBuffer bbTemp, Message msgSend){
		if(null == devInfo) return;
		switch(bbTemp.get(8)){
		// Full status reply: for a device of type 3, a missing sub device is created here and
		// named after its parent device.
		case -127:
			{
				byte subDeviceId = bbTemp.get(9);
				CeilingLedDeviceInfo subDevInfo = CeilingLedDeviceInfo.getCeilingLedInfo(devInfo,subDeviceId);
				if(null == subDevInfo && devInfo.deviceType == 3){
					subDevInfo = new CeilingLedDeviceInfo();
					subDevInfo.subDeviceId = subDeviceId;
					subDevInfo.subDeviceType = 3;
					subDevInfo.subDeviceName = new String(devInfo.deviceName);
					
					devInfo.getSubDeviceList().add(subDevInfo);
				}

				// Looks up again so that both the existing and the just-added case take one path;
				// if this still returns null, nothing is updated and no event is set.
				subDevInfo = CeilingLedDeviceInfo.getCeilingLedInfo(devInfo,subDeviceId);
				if(null != subDevInfo){
					subDevInfo.setPwrUpMode(bbTemp.get(10));
					subDevInfo.setOnoff(bbTemp.get(11));
					// Two bytes give whole and hundredth parts: bytes 45 and 30 give 45*100+30 =
					// 4530. Bytes above 127 are negative in Java, so their remainders are negative
					// too.
					long TmpPercent = bbTemp.get(12) % 101 * 100 + bbTemp.get(12 +1) % 100;
					long TmpColorPercent = bbTemp.get(12 + 2) % 101 * 100 + bbTemp.get(12 + 2 + 1) % 100;

					// Integer division drops the finer local part, so a stored value that differs
					// only below PERCENT_RATE counts as equal and is kept.
					long LocalPercent = subDevInfo.getDimmerPercent() / CeilingLedDeviceInfo.PERCENT_RATE;
					long LocalColorPercent = subDevInfo.getColorPercent() / CeilingLedDeviceInfo.PERCENT_RATE;
					if(TmpPercent != LocalPercent){
						subDevInfo.setDimmerPercent(CeilingLedDeviceInfo.PERCENT_RATE * TmpPercent);
					}
					if(TmpColorPercent != LocalColorPercent){
						subDevInfo.setColorPercent(CeilingLedDeviceInfo.PERCENT_RATE * TmpColorPercent);
					}
					msgSend.arg2 = subDeviceId;
					msgSend.what = EventIdCollect.GET_CEILING2_INFO;
				}
			}
			break;
		// On/off reply: the state byte is at offset 11.
		case -126:
			{
				byte subDeviceId = bbTemp.get(10);
				CeilingLedDeviceInfo subDevInfo = CeilingLedDeviceInfo.getCeilingLedInfo(devInfo,subDeviceId);
				if(null != subDevInfo){
					subDevInfo.setOnoff(bbTemp.get(11));
					msgSend.arg2 = subDeviceId;
					msgSend.what = EventIdCollect.GET_CEILING2_ONOFF_STATUS;
				}
			}
			break;
		// Dimmer reply, with the same two-byte percent encoding as -127 but starting at byte 11.
		case -125:
			{
				byte subDeviceId = bbTemp.get(10);
				CeilingLedDeviceInfo subDevInfo = CeilingLedDeviceInfo.getCeilingLedInfo(devInfo,subDeviceId);
				if(null != subDevInfo){
					long TmpPercent = bbTemp.get(11) % 101 * 100 + bbTemp.get(11 + 1) % 100;
					long TmpColorPercent = bbTemp.get(11 + 2) % 101 * 100 + bbTemp.get(11 + 2 + 1) % 100;
					long LocalPercent = subDevInfo.getDimmerPercent() / CeilingLedDeviceInfo.PERCENT_RATE;
					long LocalColorPercent = subDevInfo.getColorPercent() / CeilingLedDeviceInfo.PERCENT_RATE;
					if(TmpPercent != LocalPercent){
						subDevInfo.setDimmerPercent(CeilingLedDeviceInfo.PERCENT_RATE * TmpPercent);
					}
					if(TmpColorPercent != LocalColorPercent){
						subDevInfo.setColorPercent(CeilingLedDeviceInfo.PERCENT_RATE * TmpColorPercent);
					}
					msgSend.arg2 = subDeviceId;
					msgSend.what = EventIdCollect.GET_CEILING2_DIMMER_STATUS;
				}

			}
			break;
		// Power-up mode reply: the mode is at byte 11.
		case -124:
			{
				byte subDeviceId = bbTemp.get(10);
				CeilingLedDeviceInfo subDevInfo = CeilingLedDeviceInfo.getCeilingLedInfo(devInfo,subDeviceId);
				if(null != subDevInfo){
					subDevInfo.setPwrUpMode(bbTemp.get(11));
					msgSend.arg2 = subDeviceId;
					msgSend.what = EventIdCollect.GET_CEILING2_POWER_MODE_STATUS;
				}
			}
			break;
		// Timer list reply: the count is at byte 11, then 4 bytes per entry from byte 12 (hour,
		// minute, an unused second, a flag byte). 7:30 gives 7*3600+30*60 = 27000.
		case -122:
			{
				byte subDeviceId = bbTemp.get(10);
				CeilingLedDeviceInfo subDevInfo = CeilingLedDeviceInfo.getCeilingLedInfo(devInfo,subDeviceId);
				if(null != subDevInfo){
					byte cnt = bbTemp.get(11);
					int index = 12;
					CeilingLedDeviceInfo.OrderTimeInfo Ordertimeinfo;
					List<CeilingLedDeviceInfo.OrderTimeInfo> orderTimeList = subDevInfo.getOrderTimeList();
					// The list is replaced as a whole; if it is null, nothing is stored and the
					// loaded flag stays unset, but the event is still sent.
					if(null != orderTimeList){
						orderTimeList.clear();
						for(int i = 0;i < cnt; i++){
							Ordertimeinfo = new CeilingLedDeviceInfo.OrderTimeInfo();
							byte HOUR = bbTemp.get(index++);
							byte MIN = bbTemp.get(index++);
							bbTemp.get(index++);// second is unused
							Ordertimeinfo.timeMillis = HOUR * 60 * 60 + MIN * 60;
								int tempByte = bbTemp.get(index++);
								// Bit 7 of the flag byte is on/off and the low 7 bits are the
								// repeat type: 0x83 gives onoff 1 and repeat type 3.
								if ((tempByte & 0x80) != 0) {
									Ordertimeinfo.onoff = 1;
								}else {
									Ordertimeinfo.onoff = 0;
								}
							Ordertimeinfo.repeatType = (byte) (tempByte & 0x7f);
							Ordertimeinfo.enable = true;
							orderTimeList.add(Ordertimeinfo);
						}
						subDevInfo.setbGetOrderTimeList(true);
					}
					// arg2 here comes from byte 9, not from the sub device id read at byte 10.
					msgSend.arg2 = bbTemp.get(9);
					msgSend.what = EventIdCollect.GET_CEILING2_ORDER_TIME_LIST;
				}
			}
			break;
		// Time.set takes second, minute, hour, monthDay, month, year: seconds come from byte 18,
		// minutes from 17, hours from 16, the day from 14 and the month from 13. Byte 15 is
		// skipped and the year is kept.
		case -121:
			{
				byte subDeviceId = bbTemp.get(10);
				CeilingLedDeviceInfo subDevInfo = CeilingLedDeviceInfo.getCeilingLedInfo(devInfo,subDeviceId);
				if(null != subDevInfo){	
					Time TmpTime = subDevInfo.getCurTime();
					TmpTime.set(
							bbTemp.get(18),
							bbTemp.get(17),
							bbTemp.get(16),
							bbTemp.get(14),
							bbTemp.get(13),
							TmpTime.year);
					subDevInfo.setbAjustTime(true);
					msgSend.arg2 = subDeviceId;
					msgSend.what = EventIdCollect.GET_CEILING2_GET_LED_TIME;
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Every branch after -111 updates a sub device only when the device has type 1, or has type 0
	 * with a sub device of type 1.
	 */
	void HandlePlantLedMsg(DeviceInfo devInfo,ByteBuffer bbTemp, Message msgSend){
		if(null == devInfo) return;
		switch(bbTemp.get(8)){
		// Full status reply, with the sub device id at byte 9; a device of type 1 gets a missing
		// sub device created, with its PWM channels sized from byte 25 when that byte is positive.
		case -111:
			byte subDeviceId = bbTemp.get(9);
			plantledDeviceInfo subDevInfo = plantledDeviceInfo.getPlantledInfo(devInfo,subDeviceId);
			if(null == subDevInfo && devInfo.deviceType == 1){
				subDevInfo = new plantledDeviceInfo();
				subDevInfo.subDeviceId = subDeviceId;
				subDevInfo.subDeviceType = 1;
				subDevInfo.subDeviceName = new String(devInfo.deviceName);
				byte temp = bbTemp.get(25);
				if(temp > 0)
					subDevInfo.createPwms(temp);
				devInfo.getSubDeviceList().add(subDevInfo);
			}
			if(null != subDevInfo 
				&& (devInfo.deviceType == 1 
				|| (devInfo.deviceType == 0 && subDevInfo.subDeviceType == 1))){
				subDevInfo.setCurrentMode(bbTemp.get(10));
				subDevInfo.setCurrentExtMode(bbTemp.get(11));
				// bit 7 of byte 12 is the sign, byte 13 counts sixteenths of a degree
				float fTmp1 = bbTemp.get(12) & 0x7f;
				float fTmp2 = bbTemp.get(13);
				// Byte 12 = 0x85 and byte 13 = 8 give 5 + 8*0.0625 = 5.5, negated to -5.5.
				float fTmp3 = (float)(fTmp1 + fTmp2 * 0.0625);
				if((bbTemp.get(12) & 0x80) != 0)
					fTmp3 = -fTmp3;
				subDevInfo.setCurTemp(fTmp3);
				
				Time TmpTime = subDevInfo.getCurTime();
				// Hour, minute and second come from bytes 21, 20 and 19; the stored date is kept.
				TmpTime.set(
						bbTemp.get(21),
						bbTemp.get(20),
						bbTemp.get(19),
						TmpTime.monthDay,
						TmpTime.month,
						TmpTime.year);
				subDevInfo.setCurFanState(bbTemp.get(22));
				subDevInfo.setCurBrightState(bbTemp.get(23));
				subDevInfo.setOnoff(bbTemp.get(24));
				
				byte pwmChanel2 = bbTemp.get(25);
				// The PWM arrays are rebuilt when the reported channel count differs from the
				// stored one.
				if(pwmChanel2 != subDevInfo.getPwmChanel()){
					subDevInfo.createPwms(pwmChanel2);
				}
				byte[] curPwmBright = subDevInfo.getCurPwmBright();
				if(null != curPwmBright){
					// Copies no more bytes than the array holds; a negative count copies none.
					pwmChanel2 = (byte)Math.min(pwmChanel2, curPwmBright.length);
					for(int i = 0; i < pwmChanel2;i++)
						curPwmBright[i] = bbTemp.get(26 + i);
				}
				msgSend.arg2 = subDeviceId;
				msgSend.what = EventIdCollect.GET_PLANT_INFO;
			}
			break;
		// Default-mode schedule: the channel count is at byte 11, then per channel one count byte
		// and three bytes (hour, minute, PWM value) per time point.
		case -110:
			{
				byte subDeviceId1 = bbTemp.get(10);
				plantledDeviceInfo subDevInfo1 = plantledDeviceInfo.getPlantledInfo(devInfo,subDeviceId1);
				if(null != subDevInfo1 
					&& (devInfo.deviceType == 1 
					|| (devInfo.deviceType == 0 && subDevInfo1.subDeviceType == 1))){
					plantledDeviceInfo.PwmInfo[] pwmInfo= subDevInfo1.getDefaultModePwmInfo();
					if(null != pwmInfo){
						int index = 11;
						byte pwmChanel1 = bbTemp.get(index++);
						pwmChanel1 = (byte)Math.min(pwmChanel1, pwmInfo.length);
						for(byte i=0;i < pwmChanel1;i++){
							// Existing channel entries are reused with their points cleared, so
							// points from an older reply never pile up.
							if(null == pwmInfo[i]) 	pwmInfo[i] = new plantledDeviceInfo.PwmInfo();	
							else	pwmInfo[i].timePointInfoList.clear();
							pwmInfo[i].timePointNum = bbTemp.get(index++);
							// no more time points than the reply holds before its checksum byte
							pwmInfo[i].timePointNum = (byte)Math.max(0, Math.min(pwmInfo[i].timePointNum, ((bbTemp.get(0) & 0xff) - index) / 3));
							// With byte 0 = 40 and index 14 after the count byte, the cap is
							// (40-14)/3 = 8 points; a count of -3 becomes 0.
							for(int j=0; j<pwmInfo[i].timePointNum; j++){
								plantledDeviceInfo.TimePointInfo timePointInfo = new plantledDeviceInfo.TimePointInfo();
								timePointInfo.hour = bbTemp.get(index++);
								timePointInfo.minute = bbTemp.get(index++);					
								timePointInfo.pwmValue = bbTemp.get(index++);
								
								pwmInfo[i].timePointInfoList.add(timePointInfo);
							}	
						}
						
						subDevInfo1.setbGetDefaultModePwmInfo(true);
					}
					msgSend.arg2 = subDeviceId1;
					msgSend.what = EventIdCollect.GET_PLANT_DEFAULT_MODE_INFO;
				}
			}
			break;
		// Custom-mode schedule: the channel count is at byte 11 and the point data starts at byte
		// 13. Byte 12 set to 1 or 0 sets or clears bit 0 of the extended mode; any other value
		// leaves it.
		case -109:
			{
				byte subDeviceId1 = bbTemp.get(10);
				plantledDeviceInfo subDevInfo1 = plantledDeviceInfo.getPlantledInfo(devInfo,subDeviceId1);
				if(null != subDevInfo1 
					&& (devInfo.deviceType == 1 
					|| (devInfo.deviceType == 0 && subDevInfo1.subDeviceType == 1))){
					plantledDeviceInfo.PwmInfo[] pwmInfo= subDevInfo1.getCustomModePwmInfo();

					if(bbTemp.get(12) == 1){
						subDevInfo1.setCurrentExtMode((byte)(subDevInfo1.getCurrentExtMode() | 1));
					}
					else if(bbTemp.get(12) == 0){
						subDevInfo1.setCurrentExtMode((byte)(subDevInfo1.getCurrentExtMode() & 0xfe));
					}
					
					if(null != pwmInfo){
						int index = 13;
						byte pwmChanel1 = bbTemp.get(11);
						pwmChanel1 = (byte)Math.min(pwmChanel1, pwmInfo.length);
						for(byte i=0;i < pwmChanel1;i++){	
							if(null == pwmInfo[i]) pwmInfo[i] = new plantledDeviceInfo.PwmInfo();	
							else	pwmInfo[i].timePointInfoList.clear();
							pwmInfo[i].timePointNum = bbTemp.get(index++);
							// no more time points than the reply holds before its checksum byte
							pwmInfo[i].timePointNum = (byte)Math.max(0, Math.min(pwmInfo[i].timePointNum, ((bbTemp.get(0) & 0xff) - index) / 3));
							for(int j=0; j<pwmInfo[i].timePointNum; j++){	
								plantledDeviceInfo.TimePointInfo timePointInfo = new plantledDeviceInfo.TimePointInfo();
								timePointInfo.hour = bbTemp.get(index++);
								timePointInfo.minute = bbTemp.get(index++);			
								timePointInfo.pwmValue = bbTemp.get(index++);
								
								pwmInfo[i].timePointInfoList.add(timePointInfo);
							}	
						}

						subDevInfo1.setbGetCustomModePwmInfo(true);
					}
					msgSend.arg2 = subDeviceId1;
					msgSend.what = EventIdCollect.GET_PLANT_CUSTOM_MODE_INFO;
				}
			}
			break;
		// Light-mode reply: byte 11 drives bit 1 of the extended mode, followed by the frequency,
		// start and end times, a channel count at 17 and brightness bytes from 18.
		case -108:
			{
				byte subDeviceId1 = bbTemp.get(10);
				plantledDeviceInfo subDevInfo1 = plantledDeviceInfo.getPlantledInfo(devInfo,subDeviceId1);
				if(null != subDevInfo1 
					&& (devInfo.deviceType == 1 
					|| (devInfo.deviceType == 0 && subDevInfo1.subDeviceType == 1))){
					if(bbTemp.get(11) == 1){
						subDevInfo1.setCurrentExtMode((byte)(subDevInfo1.getCurrentExtMode() | 2));
					}
					else if(bbTemp.get(11) == 0){
						subDevInfo1.setCurrentExtMode((byte)(subDevInfo1.getCurrentExtMode() & 0xfd));
					}
					subDevInfo1.setLightFreq(bbTemp.get(12));
					subDevInfo1.setLightStartTime(bbTemp.get(13), bbTemp.get(14));
					subDevInfo1.setLightEndTime(bbTemp.get(15), bbTemp.get(16));
					
					byte pwmChanel0 = bbTemp.get(17);
					byte[] lightPwmBright = subDevInfo1.getLightPwmBright();
					if(null != lightPwmBright){
						pwmChanel0 = (byte)Math.min(pwmChanel0, lightPwmBright.length);
						for(int i = 0; i < pwmChanel0;i++)
							lightPwmBright[i] = bbTemp.get(18 + i);
					}
					
					subDevInfo1.setbGetLightData(true);
					msgSend.arg2 = subDeviceId1;
					msgSend.what = EventIdCollect.GET_PLANT_LIGHT_MODE_INFO;
				}											
			}
			break;
		// Cloudy-mode reply, with the same layout as -108 but driving bit 2 of the extended mode.
		case -107:
			{
				byte subDeviceId1 = bbTemp.get(10);
				plantledDeviceInfo subDevInfo1 = plantledDeviceInfo.getPlantledInfo(devInfo,subDeviceId1);
				if(null != subDevInfo1 
					&& (devInfo.deviceType == 1 
					|| (devInfo.deviceType == 0 && subDevInfo1.subDeviceType == 1))){
					if(bbTemp.get(11) == 1){
						subDevInfo1.setCurrentExtMode((byte)(subDevInfo1.getCurrentExtMode() | 4));
					}
					else if(bbTemp.get(11) == 0){
						subDevInfo1.setCurrentExtMode((byte)(subDevInfo1.getCurrentExtMode() & 0xfb));
					}
					subDevInfo1.setCloudyFreq(bbTemp.get(12));
					subDevInfo1.setCloudyStartTime(bbTemp.get(13), bbTemp.get(14));
					subDevInfo1.setCloudyEndTime(bbTemp.get(15), bbTemp.get(16));

					byte	pwmChanel0 = bbTemp.get(17);
					byte[] cloudyPwmBright = subDevInfo1.getCloudyPwmBright();
					if(null != cloudyPwmBright){
						pwmChanel0 = (byte)Math.min(pwmChanel0, cloudyPwmBright.length);
						for(int i = 0; i < pwmChanel0;i++)
							cloudyPwmBright[i] = bbTemp.get(18 + i);
					}
					subDevInfo1.setbGetCloudyData(true);

					msgSend.arg2 = subDeviceId1;
					msgSend.what = EventIdCollect.GET_PLANT_CLOUDY_MODE_INFO;
				}
			}
			break;
		// Replaces the whole extended mode with byte 12.
		case -106:
			{
				byte subDeviceId1 = bbTemp.get(10);
				plantledDeviceInfo subDevInfo1 = plantledDeviceInfo.getPlantledInfo(devInfo,subDeviceId1);
				if(null != subDevInfo1 
					&& (devInfo.deviceType == 1 
					|| (devInfo.deviceType == 0 && subDevInfo1.subDeviceType == 1))){
					subDevInfo1.setCurrentExtMode(bbTemp.get(12));
					msgSend.arg2 = subDeviceId1;
					msgSend.what = EventIdCollect.GET_PLANT_MODE_STATUS;
				}
			}
			break;
		// On/off reply: the state byte is at offset 11.
		case -105:
			{
				byte subDeviceId1 = bbTemp.get(10);
				plantledDeviceInfo subDevInfo1 = plantledDeviceInfo.getPlantledInfo(devInfo,subDeviceId1);
				if(null != subDevInfo1 
					&& (devInfo.deviceType == 1 
					|| (devInfo.deviceType == 0 && subDevInfo1.subDeviceType == 1))){
					subDevInfo1.setOnoff(bbTemp.get(11));
					msgSend.arg2 = subDeviceId1;
					msgSend.what = EventIdCollect.GET_PLANT_ONOFF_STATUS;
				}
			}
			break;
		// Time reply: hour, minute and second come from bytes 18, 17 and 16; the date part is
		// kept.
		case -104:
			{
				byte subDeviceId1 = bbTemp.get(10);
				plantledDeviceInfo subDevInfo1 = plantledDeviceInfo.getPlantledInfo(devInfo,subDeviceId1);
				if(null != subDevInfo1 
					&& (devInfo.deviceType == 1 
					|| (devInfo.deviceType == 0 && subDevInfo1.subDeviceType == 1))){
					Time TmpTime = subDevInfo1.getCurTime();
					
					TmpTime.set(
							bbTemp.get(18),
							bbTemp.get(17),
							bbTemp.get(16),
							TmpTime.monthDay,
							TmpTime.month,
							TmpTime.year);
					msgSend.arg2 = subDeviceId1;
					msgSend.what = EventIdCollect.GET_PLANT_TIME;
				}												
			}
			break;
		// Four temperature thresholds from bytes 11 to 14, for the fan on/off and brightness
		// on/off.
		case -103:
			{
				byte subDeviceId1 = bbTemp.get(10);
				plantledDeviceInfo subDevInfo1 = plantledDeviceInfo.getPlantledInfo(devInfo,subDeviceId1);
				if(null != subDevInfo1 
					&& (devInfo.deviceType == 1 
					|| (devInfo.deviceType == 0 && subDevInfo1.subDeviceType == 1))){
					subDevInfo1.setFanTempOpen(bbTemp.get(11));
					subDevInfo1.setFanTempClose(bbTemp.get(12));
					subDevInfo1.setBrightTempOpen(bbTemp.get(13));
					subDevInfo1.setBrightTempClose(bbTemp.get(14));
					subDevInfo1.setbGetAdjustData(true);
					msgSend.arg2 = subDeviceId1;
					msgSend.what = EventIdCollect.GET_PLANT_TEMP_AJUST;
				}	
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Frame layout: byte 0 is the length, bytes 1–6 the device id, byte 7 pid, byte 8 the command,
	 * and the payload starts at byte 9.
	 */
	void HandleMsg(DatagramPacket dPacket){
		byte[] msg = dPacket.getData();
		String UDPServerIp = getIpFromAddress(dPacket.getAddress().toString());
		int dataLength = dPacket.getLength();
		if(dataLength < DATA_LENGHT_MIN || dataLength > DATA_LENGHT_MAX)return;
		ByteBuffer bbTemp = ByteBuffer.wrap(msg);
		
		// first byte holds the length of the rest of the packet
		if(dataLength != (bbTemp.get(0) & 0xff) + 1)
			return;
		
		// Both bytes are signed, which is why the LED command ranges below are negative.
		byte pid = bbTemp.get(7);
		byte cmdId = bbTemp.get(8);
		byte [] tmpChars = new byte[6];
		for(int i = 0;i < 6; i++){
			tmpChars[i] = bbTemp.get(i + 1);
		}
		
		// Any valid frame from a known device resets its no-response counter.
		DeviceInfo devInfo = LedApplication.getDeviceInfo(tmpChars);
		if(null != devInfo){
			devInfo.nBroadcastNoRespondCount = 0;
		}
		
		int i;
		Message msgSend = Message.obtain();
		msgSend.obj = devInfo;
		// Packs the command and pid as unsigned bytes: command 0x81 with pid 0x05 gives 0x8105.
		msgSend.arg1 = (cmdId &0xff) << 8 | (pid &0xff);
		msgSend.arg2 = 0;
		msgSend.what = EventIdCollect.EVENT_NONE;
		if(cmdId >= 0)
		switch(cmdId){
			case 0: // discovery reply
				{
				// Only echo flag 2 is handled. A known device gets its address, type and sub
				// device count refreshed; an unknown one is created and added to the shared device
				// list.
				byte echoFlag = bbTemp.get(9);
				if(echoFlag == 2){
					if(null != devInfo)
					{
						devInfo.ip	= UDPServerIp;
						devInfo.deviceType = bbTemp.get(11);
						devInfo.subDeviceNum = bbTemp.get(10);
						msgSend.what = EventIdCollect.GET_OLD_DEVICE;
					}
					else{
						devInfo = new DeviceInfo();
						devInfo.macId = tmpChars;
						devInfo.ip = UDPServerIp;
						devInfo.deviceType = bbTemp.get(11);
						devInfo.subDeviceNum = bbTemp.get(10);
						devInfo.deviceNameStatus = 0;
						devInfo.subDeviceStatus = 0;
						LedApplication.getDeviceList().add(devInfo);
						msgSend.what = EventIdCollect.GET_NEW_DEVICE;
						msgSend.obj = devInfo;
					}			
				}
			}
			break;
			case 1: // device name
				{
				// The name length is the signed byte at offset 10 and the name starts at byte 11,
				// decoded with the platform default charset; a length of zero or less gives "".
				if(null != devInfo)
				{
					i = bbTemp.get(10);
					if(i > 0){
						tmpChars = new byte[i];
						for(i=0; i<tmpChars.length; i++)
							tmpChars[i] = bbTemp.get(i + 11);
						devInfo.deviceName = new String(tmpChars);
					}
					else{
						devInfo.deviceName = "";
					}
					devInfo.deviceNameStatus = 2;
					msgSend.what= EventIdCollect.GET_DEVICE_NAME;
				}	
			}
			break;
			case 2: // sub device name
				{
				// Only a device of type 0 is handled: the name length at byte 11 is clamped to at
				// least 0, the name starts at 12, and an unknown sub device id adds a new plain
				// entry.
				if(null != devInfo && devInfo.deviceType == 0){
					byte subDeviceId = bbTemp.get(10);
					i = bbTemp.get(11);
					tmpChars = new byte[Math.max(i, 0)];
					for(i=0; i<tmpChars.length; i++)
						tmpChars[i] = bbTemp.get(i + 12);
					String subDeviceName = new String(tmpChars);
					
					SubDeviceInfo SubDevInfo = devInfo.getSubDeviceInfo(subDeviceId);
					if(null != SubDevInfo){
						SubDevInfo.subDeviceName = subDeviceName;
						SubDevInfo.subDeviceNameStatus = 2;
					}
					else{
						SubDevInfo = new SubDeviceInfo();
						SubDevInfo.subDeviceId = subDeviceId;
						SubDevInfo.subDeviceType = 0;
						SubDevInfo.subDeviceName = subDeviceName;
						SubDevInfo.subDeviceNameStatus = 2;
						SubDevInfo.subDeviceInfoStatus = 0;
						devInfo.getSubDeviceList().add(SubDevInfo);
					}
					msgSend.arg2 = subDeviceId;
					msgSend.what = EventIdCollect.GET_SUB_DEVICE_NAME;
				}
			}
			break;
			case 3: // sub device list, 19 bytes per entry
				{
				if(null != devInfo && devInfo.deviceType == 0){
					// The count is at byte 9 and entry i starts at 10 + 19*i with id, type and
					// name length, then the name. Entry 2 starts at byte 48 and its name at byte
					// 51.
					byte subDeviceNum = bbTemp.get(9);
					for(i=0; i<subDeviceNum; i++){
						byte subDeviceId = bbTemp.get(10 + i * 19);
						byte subDeviceType = bbTemp.get(10 + i * 19 + 1);
						byte subDeviceNameLen = bbTemp.get(10 + i * 19 + 2);
						
						tmpChars = new byte[Math.max(subDeviceNameLen, 0)];
						for(int j=0; j<tmpChars.length; j++)
							tmpChars[j] = bbTemp.get(j + 10 + 3 + i * 19);
						String subDeviceName = new String(tmpChars);
							
						SubDeviceInfo subDevInfo = devInfo.getSubDeviceInfo(subDeviceId);
						if(null != subDevInfo && subDevInfo.subDeviceType == subDeviceType){
							subDevInfo.subDeviceType = subDeviceType;
							subDevInfo.subDeviceName = subDeviceName;
						}
						else{
							// A sub device whose type changed is made again as the class of its new type.
							devInfo.getSubDeviceList().remove(subDevInfo);
							// The ceiling and plant code casts a sub device of its type to its own class.
							SubDeviceInfo SubDevInfo = (subDeviceType == 3) ? new CeilingLedDeviceInfo()
									: (subDeviceType == 1) ? new plantledDeviceInfo() : new SubDeviceInfo();
							SubDevInfo.subDeviceId = subDeviceId;
							SubDevInfo.subDeviceType = subDeviceType;
							SubDevInfo.subDeviceName = subDeviceName;
							devInfo.getSubDeviceList().add(SubDevInfo);
						}
					}
					// After the loop i equals the count, so a count of zero or less sets no status
					// and no event.
					if(i > 0){
						devInfo.subDeviceStatus = 2;
						msgSend.what = EventIdCollect.GET_SUB_DEVICE_INFO;
					}
				}
			}
			break;
			case 4: // wifi settings of the device
				{
				if(null != devInfo){
					// The mode byte selects apInfo or routeInfo. Both use one layout: flag 11,
					// SSID length 12 with the SSID from 13, key length 46 with the key from 47,
					// then auth 64, crypt 65 and channel 66.
					switch(bbTemp.get(10)){
						case WifiModeCollect.WIFI_MODE_AP:
							{
							devInfo.apInfoStatus = 2;
							if(null == devInfo.apInfo){
								devInfo.apInfo = new ApInfo();
							}
							
							devInfo.apInfo.setWifi_mode(bbTemp.get(10));
							devInfo.apInfo.setParaEn(bbTemp.get(11));
							
							byte temp = bbTemp.get(12);
							if(temp > 0){
								byte[] tempByte = new byte[temp];
								for(i=0; i<tempByte.length; i++)
									tempByte[i] = bbTemp.get(i + 13);

								devInfo.apInfo.setSsid(new String(tempByte));
							}
							else{
								devInfo.apInfo.setSsid("");
							}
							
							temp = bbTemp.get(46);
							if(temp > 0){

								byte[] tempByte = new byte[temp];
								for(i=0; i<tempByte.length; i++)
									tempByte[i] = bbTemp.get(i + 47);

								devInfo.apInfo.setApKey(new String(tempByte));
							}
							else{
								devInfo.apInfo.setApKey("");
							}
							
							devInfo.apInfo.setAuthType(bbTemp.get(64));
							devInfo.apInfo.setCryptType(bbTemp.get(65));
							devInfo.apInfo.setCh(bbTemp.get(66));
							
							msgSend.what = EventIdCollect.GET_AP_INFO;
							msgSend.arg2 = bbTemp.get(9);
						}
						break;
						case WifiModeCollect.WIFI_MODE_STA:
						{
							devInfo.routeInfoStatus = 2;
							if(null == devInfo.routeInfo){
								devInfo.routeInfo = new ApInfo();
							}
							
							devInfo.routeInfo.setWifi_mode(bbTemp.get(10));
							devInfo.routeInfo.setParaEn(bbTemp.get(11));
							
							byte temp = bbTemp.get(12);
							if(temp > 0){
								byte[] tempByte = new byte[temp];
								for(i=0; i<tempByte.length; i++)
									tempByte[i] = bbTemp.get(i + 13);

								devInfo.routeInfo.setSsid(new String(tempByte));
							}
							else{
								devInfo.routeInfo.setSsid("");
							}

							temp = bbTemp.get(46);
							if(temp > 0){

								byte[] tempByte = new byte[temp];
								for(i=0; i<tempByte.length; i++)
									tempByte[i] = bbTemp.get(i + 47);

								devInfo.routeInfo.setApKey(new String(tempByte));
							}
							else{
								devInfo.routeInfo.setApKey("");
							}
							
							devInfo.routeInfo.setAuthType(bbTemp.get(64));
							devInfo.routeInfo.setCryptType(bbTemp.get(65));
							devInfo.routeInfo.setCh(bbTemp.get(66));
							
							msgSend.what = EventIdCollect.GET_LOUTER_INFO;
							msgSend.arg2 = bbTemp.get(9);
						}
						break;
						default:
							break;
						}
					}
			}
			break;
			case 5: // device leaves the list
				if(null != devInfo){
					LedApplication.getDeviceList().remove(devInfo);
					msgSend.what = EventIdCollect.WIFI_RESTART_CONFORM;
				}
			break;
			case 6: // device leaves the list
				if(null != devInfo){
					LedApplication.getDeviceList().remove(devInfo);
					msgSend.what = EventIdCollect.WIFI_RESET_CONFORM;
				}
			break;
			case 7: // device leaves the list
				if(null != devInfo){
					LedApplication.getDeviceList().remove(devInfo);
				}
				// Unlike commands 5 and 6, this event is set even when the device is unknown.
				msgSend.arg2 = bbTemp.get(10);
				msgSend.what = EventIdCollect.WIFI_UPGRADE_CONFORM;
			break;
			default:
			break;
			}
		else if(cmdId > -128 && cmdId < -112){
			HandleCeilingLedMsg(devInfo,bbTemp,msgSend);
		}
		else if(cmdId > -112 && cmdId < -96){
			HandlePlantLedMsg(devInfo,bbTemp,msgSend);
		}
		// Sent for every frame that passed the length checks, with what left at EVENT_NONE when
		// nothing matched.
		CommonApi.SendMsgToMain(msgSend);
	}

}
