/*
 * Sends UDP datagrams to LED devices on port 7200 and runs one background loop that feeds them. A
 * scheduled task fires every 100 ms and sends at most one datagram per tick, trying in priority
 * order: the next queued signaling, then a resend of an unanswered signaling (only every third
 * tick), then, after more than a second with no send, a timer-task signaling from the current
 * activity, and finally a device-search broadcast when a scan was requested. Active must run
 * first, because it resolves the broadcast address that scans need. Events reach the UI as
 * messages posted to the main thread. The tick counter, last send time, executor and flags are
 * static, so every instance shares them.
 */
package com.renrato.Common.Socket;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.renrato.BaseActivity;
import com.renrato.BaseActivity.EventIdCollect;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.Common.Signaling.Signaling_0x00_SearchDevice;
import com.renrato.Common.Signaling.WaitingInfo;
import com.renrato.LedApplication;
import com.renrato.util.CommonApi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UDPClient  {
	private static final int SEND_PORT = 7200;
	/**
	 * Idle time in milliseconds after which the current activity is asked for a timer task.
	 */
	private static final int CHECK_ACTIVITY_TASK_SPACE = 1000;
	/**
	 * The resend check runs only on ticks that are multiples of this value: 0, 3, 6 and so on.
	 */
	private static final int RESEND_SIGNALING_TICK = 3;
	private static int sendTheadTick = 0;
	/**
	 * Set just before each send attempt, even one that then fails, so the idle check measures time
	 * since the last attempt.
	 */
	private static long lastSendTime = 0;
	private static boolean bSendingTheadExist = false;
	private static boolean bForceScanDevice = false;
    Context fatherContext = null;
	/**
	 * A single thread, so runs of the loop body never overlap.
	 */
	private static ScheduledExecutorService sendingQueueExecutor = Executors.newSingleThreadScheduledExecutor();
	public UDPClient(Context context){
    	fatherContext = context;
    }
	private String broadcastIp = null;
	public String getBroadcastIp(){
		WifiManager wifimanage=(WifiManager)fatherContext.getSystemService(Context.WIFI_SERVICE);//获取wifi服务
			DhcpInfo di = wifimanage.getDhcpInfo();
			int ipAddres = di.ipAddress;
			int mask = di.netmask;
			int broadcast = (ipAddres & mask) | ~mask ;
			String benc ="";
			// Returns null when Wi-Fi is off or has no address, and scanLanDevice then does
			// nothing.
			if(wifimanage.isWifiEnabled() && ipAddres!=0)
			{
				benc = intToIp(broadcast);
				return benc;
			}
		return null;
	}
	
	/**
	 * The scan flag set here is consumed by the first tick that reaches the end of the loop body.
	 */
	public void Active(){
		broadcastIp = getBroadcastIp();
		
		this.startSendingThead();
		setForceScanDevice(true);
	}
	
	/**
	 * Only disables broadcast scans; the sending loop keeps running.
	 */
	public void UnActive(){
		broadcastIp = null;
	}
	
	/**
	 * Prints the lowest byte first, matching the byte order of Android's Wi-Fi address integers.
	 */
	private static String intToIp(int i) {       
	       return (i & 0xFF)+ "." +       //字串联接
	       ((i >> 8) & 0xFF) + "." +
	       ((i >> 16) & 0xFF) + "." +
	       (i >> 24 & 0xFF) ;
	}
	
	public static String getLocalWifiIpAddress(Context context) {
		WifiManager wifimanage=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);//获取wifi服务
		WifiInfo wi = wifimanage.getConnectionInfo();
		int ipAddres = 0;
		if(wi!=null){
			ipAddres=wi.getIpAddress();	
		}
		String benc =null;
		if(wifimanage.isWifiEnabled() && ipAddres!=0)
		{
			benc = intToIp(wi.getIpAddress());
			return benc;
		}
		return benc;
	}
	
	/**
	 * Opens a fresh socket for each call and closes it afterwards. Returns true only when the
	 * datagram was handed to the socket. A failed host lookup is only printed.
	 */
	public static boolean send(String ip,ByteBuffer buffer)
    {
		boolean bSucess = false;
        /** 创建 DatagramSocket 对象，DatagramPacket对象 */
        DatagramSocket dSocket = null;
		try {
			dSocket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
			return bSucess;
		}
        DatagramPacket sendPacket = null;
        InetAddress address = null;
        try {
			address = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        // Sends everything from index 0 up to the buffer's limit, whatever its current position,
        // and leaves the position at the limit.
        buffer.position(0);
        int length = buffer.remaining();
        byte[] sendBuffer = new byte[length];
        buffer.get(sendBuffer);
        sendPacket = new DatagramPacket(sendBuffer, length, address, SEND_PORT);
        try {
        	lastSendTime = System.currentTimeMillis();
        	
            dSocket.send(sendPacket);
            dSocket.close();
            bSucess = true;
        } catch (IOException e) {
            e.printStackTrace();
            dSocket.close();
        }
        
        return bSucess;
    }

	public void stopSendingThead(){
		if(bSendingTheadExist)
		{
			// After shutdownNow an executor takes no new tasks, so a later startSendingThead
			// schedules on a fresh one.
			sendingQueueExecutor.shutdownNow();
			sendingQueueExecutor = Executors.newSingleThreadScheduledExecutor();
		}
		// Clearing the flag lets startSendingThead schedule the loop again.
		bSendingTheadExist = false;
	}
	
	public void startSendingThead(){
		// The flag stops a second call from scheduling a duplicate loop on the same executor.
		if(!bSendingTheadExist) {
			bSendingTheadExist = true;
			sendingQueueExecutor.scheduleAtFixedRate(new Runnable() {
					@Override
		            public void run() {
						SignalingBase signaling = SignalingBase.CheckSendingQueue();
						if (signaling != null) {
							byte[] mac = signaling.getMac();
							ByteBuffer buffer = signaling.getByteBuffer();
							
							// notify the main thread that a signaling is being sent
							Message msgSend = Message.obtain();
							msgSend.obj = signaling;
							msgSend.what = EventIdCollect.GET_SIGNALING_FROM_SENDINGQUEUE;
							CommonApi.SendMsgToMain(msgSend);
							
							DeviceInfo deviceInfo = LedApplication.getDeviceInfo(mac);
							// When the device is unknown, nothing is sent, and the tick falls
							// through to the resend check.
							if (deviceInfo != null) {
								send(deviceInfo.ip, buffer);
								return;
							}
						}
						// The counter advances only on ticks that get past this block, so ticks
						// that send a queued signaling or a resend do not count.
						if (sendTheadTick%RESEND_SIGNALING_TICK == 0) {
				        	WaitingInfo waitingInfo = SignalingBase.CheckSendedList();
				        	if (waitingInfo != null) {
				        		if (waitingInfo.signaling != null) {
			        				// A timed-out signaling is reported with its mac, id and pid
			        				// and is not resent.
			        				if (waitingInfo.bTimeOut) {
			        					// notify the main thread that the signaling timed out
			        					Message msgSend = Message.obtain();
			        					msgSend.obj = waitingInfo.signaling.getMac();
			        					msgSend.arg1 = waitingInfo.signaling.getId();
			        					msgSend.arg2 = waitingInfo.signaling.getPid();
			        					msgSend.what = EventIdCollect.RESPOND_TIME_OUT;
			        					CommonApi.SendMsgToMain(msgSend);
			        				} else {
										DeviceInfo deviceInfo = LedApplication.getDeviceInfo(waitingInfo.signaling.getMac());
										if (deviceInfo != null) {
											send(deviceInfo.ip, waitingInfo.signaling.getByteBuffer());
											return;
										}
									}
				        		}
				        	}
						}
						sendTheadTick++;
						long timeInterval = System.currentTimeMillis() - lastSendTime;
						// Math.abs also catches a wall clock that moved backwards.
						if (Math.abs(timeInterval) > CHECK_ACTIVITY_TASK_SPACE) {
							BaseActivity CurrActivity = CommonApi.getCurrActivity();
				            if (CurrActivity != null) {
				            	SignalingBase timerTaskSignaling = CurrActivity.checkTimerTask(sendTheadTick);
				            	if (timerTaskSignaling != null) {
				            		// hand the activity's timer task signaling to the main thread
				            		Message msgSend = Message.obtain();
				    				msgSend.obj = timerTaskSignaling;
				    				msgSend.what = EventIdCollect.ADD_SIGNALING_TO_SENDINGQUEUE;
				    				CommonApi.SendMsgToMain(msgSend);
				    				// Advances the counter a second time on this tick before
				    				// returning.
				    				sendTheadTick++;
				    				return;
				            	}
				            }
						}
						if (bForceScanDevice) {
							// The flag is cleared before scanning, so each request produces one
							// scan.
							bForceScanDevice = false;
							scanLanDevice();
						}
					}
					
				}, 0,
				100, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Each scan adds one to every known device's miss count. A device at 3 goes to 4 and is
	 * dropped, after a DEVICE_OFF_LINE message. Removal waits until after the loop so the list is
	 * not changed while it is being iterated.
	 */
	public void scanLanDevice(){
		if(broadcastIp!=null){
	    	List<DeviceInfo> offLineDeviceList = null;
	    	List<DeviceInfo> deviceList = LedApplication.getDeviceList();
	    	for (DeviceInfo deviceInfo : deviceList) {
	    		deviceInfo.nBroadcastNoRespondCount++;
	    		if (deviceInfo.nBroadcastNoRespondCount > 3) {
	    	    	if(offLineDeviceList == null)
	    			{
	    	    		offLineDeviceList = new ArrayList<DeviceInfo>();
	    			}
	    	    	offLineDeviceList.add(deviceInfo);
	    		}
			}
	    	if (offLineDeviceList != null) {
	    		for (DeviceInfo offLineDevice : offLineDeviceList) {
	    			// notify the main thread that the device went offline
	    			Message msgSend = Message.obtain();
	    			msgSend.obj = offLineDevice;
	    			msgSend.what = EventIdCollect.DEVICE_OFF_LINE;
	    			CommonApi.SendMsgToMain(msgSend);
	    			deviceList.remove(offLineDevice);
	    		}
	    		offLineDeviceList.clear();
	    	}
			send(broadcastIp, new Signaling_0x00_SearchDevice().getByteBuffer());
		}
			
    }

	public void setForceScanDevice(boolean bForce) {
		// The flag is static, so it affects every instance's loop.
		UDPClient.bForceScanDevice = bForce;
	}
}
