/*
 * Serves as the process-wide hub for an app that controls LED devices over WiFi UDP. It keeps a
 * static list of discovered devices and a history of activity classes used for back navigation.
 * Once init has run, it starts a UDP server and a UDP client and follows WiFi connect and
 * disconnect broadcasts. Events reaching handleMessage move signalings between the sending queue
 * and the sent list. On device events it clears the matching response, queues follow-up queries
 * for data not yet fetched, and passes the message on to the tracked activity.
 */
package com.renrato;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.widget.Toast;

import com.renrato.BaseActivity.EventIdCollect;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.CeilingLed.Signaling.Signaling_0x81_GetCeilingLedInfo;
import com.renrato.CeilingLed.Signaling.Signaling_0x86_CeilingLedTimer;
import com.renrato.CeilingLed.Signaling.Signaling_0x87_CeilingLedAjustTime;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.Common.Signaling.Signaling_0x01_DeviceName;
import com.renrato.Common.Signaling.Signaling_0x02_SubDeviceName;
import com.renrato.Common.Signaling.Signaling_0x03_SubDeviceInfo;
import com.renrato.Common.Signaling.Signaling_0x04_WifiRouter;
import com.renrato.Common.Signaling.Signaling_0x04_WifiRouter.WifiModeCollect;
import com.renrato.Common.Socket.UDPClient;
import com.renrato.Common.Socket.UDPServer;
import com.renrato.apk.update.UpdateManager;
import com.renrato.plantled.Device.plantledDeviceInfo;
import com.renrato.plantled.Signaling.Signaling_0x91_GetPlantLedInfo;
import com.renrato.plantled.Signaling.Signaling_0x92_PlantLedDefaultMode;
import com.renrato.plantled.Signaling.Signaling_0x93_PlantLedCustomMode;
import com.renrato.plantled.Signaling.Signaling_0x94_PlantLedLightMode;
import com.renrato.plantled.Signaling.Signaling_0x95_PlantLedCloudyMode;
import com.renrato.util.CommonApi;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LedApplication extends Application {
//=====================================================================================
	public static List<Class<?>> activityList = new ArrayList<Class<?>>();
	/**
	 * Shared by every caller through the static getters; it is cleared on WiFi disconnect, so
	 * devices must be rediscovered afterwards.
	 */
	public static List<DeviceInfo> DeviceInfoList = new ArrayList<DeviceInfo>();
//======================================================================================
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Registers this instance with CommonApi, which the WiFi check and SendMsgToMain calls
		// below go through.
		CommonApi.setApplication(this);	
	}
	
	/**
	 * Is an inner class so it can reach the application's tracked activity, client and
	 * socket-opening methods.
	 */
	public class WifiBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);			
				if (ni != null) {
					if(ni.getState() == NetworkInfo.State.CONNECTED && ni.getType() == ConnectivityManager.TYPE_WIFI){
						// Skips the connect toast while no activity is tracked or while the splash
						// screen is current.
						if(currActivityString!=null && currActivity!=null && !currActivityString.contentEquals(SplashActivity.class.getName())){
						showToast(context,getString(R.string.wifi_connect));	
						}
						// Both open methods check whether their socket object already exists, so
						// repeated connect broadcasts reuse the existing server and client.
						if(CommonApi.isWiFiActive()){
							OpendServer();
							OpendClient();	
						}
						Message msg =  Message.obtain(); 
						msg.what = EventIdCollect.WIFI_CONNECT;
						CommonApi.SendMsgToMain(msg); 
						
					}else if(ni.getState() == NetworkInfo.State.DISCONNECTED && ni.getType() == ConnectivityManager.TYPE_WIFI){
						showToast(context,getString(R.string.wifi_disconnect));
						// The client is only deactivated, not discarded, so a later OpendClient
						// call reactivates the same instance.
						if(client != null){client.UnActive();}
						// Without this, getDeviceInfo would still match devices from the network
						// that was left.
						DeviceInfoList.clear();
						Message msg =  Message.obtain(); 
    					msg.what = EventIdCollect.WIFI_DISCONNECT;
    					CommonApi.SendMsgToMain(msg); 
					}
					
				}
			}
		}
	};
	
	WifiBroadcastReceiver wifiBroadcastReceiver = null;
	/**
	 * onCreate does not call this, so sockets and the WiFi receiver start only when a caller
	 * invokes init.
	 */
	public void init(){  
          //初始化服务器并且打开线程。监听发送消息等
			OpendServer();
			//初始化客户端并且打开线程。搜索led设备
			OpendClient();		
		
    		wifiBroadcastReceiver = new WifiBroadcastReceiver();  
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);  
            this.registerReceiver(wifiBroadcastReceiver, filter);   		   		
	}
	
	@Override
	public void onTerminate() {	
		UDPServer.closeSocket();	//关闭UDP连接并且关闭UDPserver线程
		super.onTerminate();
		if(wifiBroadcastReceiver != null){
			this.unregisterReceiver(wifiBroadcastReceiver);
		}	
	}

	/**
	 * Depends on SetCurrActivity having stored a class name first.
	 */
	public Boolean IsSplashActivity(){	
		return (currActivityString.contentEquals("com.renrato.SplashActivity"))?true:false;	
	}
//******************************************************************************************************
	BaseActivity currActivity = null;
	
	String currActivityString = null;
	String oldActivityString = null;
	
	/**
	 * Reflects only transitions made through the single-argument ChangeActivity, the only place
	 * oldActivityString is set.
	 */
	public Boolean IsOldSplashActivity(){	
		return (oldActivityString.contentEquals("com.renrato.SplashActivity"))?true:false;	
	}
	
	
	public void setForceScanDevice(boolean bForce){
		if(client != null){
			client.setForceScanDevice(bForce);
		}
	}	
	
	/**
	 * Example with history [A, B, C]: passing a B activity finds B, removes C through the iterator
	 * (plain list removal would fail during iteration) and leaves [A, B]. Passing a D activity
	 * appends it to give [A, B, C, D].
	 */
	public void SetCurrActivity(BaseActivity activity){//初始化当前界面
		if (activity != null){
			Class<?> currActivityClass = activity.getClass();
			currActivity = activity;
			currActivityString = currActivityClass.getName().toString();
			boolean bExist = false;
			for(Iterator<Class<?>> activityClassIterator = activityList.iterator(); activityClassIterator.hasNext();){
				Class<?> activityClass = activityClassIterator.next();
				if(bExist == false){
					if(activityClass == currActivityClass){
						bExist = true;
					}
				}else{
					activityClassIterator.remove();					
				}
			}
			
			if(bExist == false){
				activityList.add(currActivityClass);	
			}
		}
	}

	public BaseActivity getCurrActivity(){
		return currActivity;
	}
	
	/**
	 * Removes the class so backToPrevActivity will not return to it.
	 */
	public void setActivityNoMemory(BaseActivity activity){//从界面记录中移除该界面
		Class<?> currActivityClass = activity.getClass();
		activityList.remove(currActivityClass);
	}	
	
	/**
	 * Finishes only the tracked activity before System.exit ends the whole process.
	 */
	public void exit(){
		if (currActivity != null){
			currActivity.finish();
			currActivity = null;				
		}
		System.exit(0);
	}
	
	/**
	 * Does nothing when no activity is tracked or the target is already current. The flag plus
	 * overridePendingTransition(0, 0) after finish suppresses both the open and the close
	 * animation.
	 */
	public void ChangeActivity(Class<?> activityClass){
		if(currActivityString!=null && currActivity!=null){
			if(!(currActivityString.contentEquals(activityClass.getName()))){
				BaseActivity oldActivity = currActivity;					
				oldActivityString = oldActivity.getClass().getName().toString();	
				Intent intent = new Intent(oldActivity, activityClass);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
				oldActivity.startActivity(intent);				
				oldActivity.finish();
				oldActivity.overridePendingTransition(0, 0);	
			}
		}
	}
	
	/**
	 * Unlike the overload above, this one switches even to the current class, leaves
	 * oldActivityString unchanged and carries over the caller's intent extras.
	 */
	public void ChangeActivity(Class<?> activityClass, Intent intent){
		if(currActivityString!=null && currActivity!=null && intent!=null){
			BaseActivity oldActivity = currActivity;	
			intent.setClass(oldActivity, activityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
			oldActivity.startActivity(intent);				
			oldActivity.finish();
			oldActivity.overridePendingTransition(0, 0);	
		}
	}
	
	/**
	 * The previous screen is the second-to-last entry: with [A, B, C] it switches to B and returns
	 * true. If the B activity then passes itself to SetCurrActivity, C is dropped. With one entry
	 * or none it returns false.
	 */
	public boolean backToPrevActivity(){//返回到上一个界面
		boolean bRet = false;
		if(activityList != null && activityList.size() >1){
			Class<?> prevActivityClass =  activityList.get(activityList.size()-2);
			ChangeActivity(prevActivityClass);
			bRet = true;
		}
		return bRet;
	}
	
//************************************************************************************************
	UDPServer server = null;
	UDPClient client = null;
	
	/**
	 * Creates the server at most once and runs it on a new cached thread pool; the executor is not
	 * kept after this.
	 */
	void OpendServer(){//从设备接收的socket
		if(server == null && CommonApi.isWiFiActive()){
			ExecutorService exec = Executors.newCachedThreadPool();
			WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			server = new UDPServer(mWifiManager);
	        exec.execute(server);
		}	
	}
	
	/**
	 * Reuses an existing client instead of creating a new one.
	 */
	void OpendClient(){//搜索设备线程
		if(CommonApi.isWiFiActive()){
			if (client == null) {
				client = new UDPClient(this);
			}
			client.Active();
		}
	}
	
//***************************************************************************************************
	public static DeviceInfo getDeviceInfo(byte[]macId){//从macid中找到设备

		// Accepts only 6-byte MACs, compares them byte by byte against each listed device and
		// returns the first match.
		if(macId == null || macId.length!=6){
			return null;
		}
		for(Iterator<DeviceInfo> devListIterator = DeviceInfoList.iterator(); devListIterator.hasNext();){	
			DeviceInfo deviceInfo =  devListIterator.next();
			if(deviceInfo.macId[0] == macId[0] && deviceInfo.macId[1] == macId[1] && deviceInfo.macId[2] == macId[2] &&
			   deviceInfo.macId[3] == macId[3] && deviceInfo.macId[4] == macId[4] && deviceInfo.macId[5] == macId[5]	)	  {
				return deviceInfo;
			}
		}
		return null;
	}
	
	public static List<DeviceInfo> getDeviceList(){
		// Returns the live shared list, so changes made by callers affect every other user.
		return DeviceInfoList;
	}

	/**
	 * Handles the three queue-management events here and does not forward them. For every other
	 * event obj is treated as a DeviceInfo and the message reaches the tracked activity unless
	 * clearing its response fails.
	 */
	public void handleMessage(Message msg) {
		boolean bEffect = true;
		if(msg.what == EventIdCollect.GET_SIGNALING_FROM_SENDINGQUEUE){
			SignalingBase  signaling = (SignalingBase)msg.obj;
			if(signaling != null){
				signaling.AddToSendedList();//超时后把信令从发送队列移到已发送列表			
				SignalingBase.GetSendingQueue().remove(signaling);		
			}		
		}else if(msg.what == EventIdCollect.RESPOND_TIME_OUT){
			byte[] mac = (byte[])msg.obj;
			if(mac != null ){
				// arg1 carries the id and arg2 the pid, which are passed to RemoveFromSendedList
				// in the order mac, pid, id.
				byte id = (byte)msg.arg1;
				byte pid = (byte)msg.arg2;
				SignalingBase.RemoveFromSendedList(mac, pid, id);
			}
		}else if(msg.what == EventIdCollect.ADD_SIGNALING_TO_SENDINGQUEUE){
			SignalingBase  newSignaling = (SignalingBase)msg.obj;
			if(newSignaling != null){
				newSignaling.AddToSendingQueue();
			}
		}else{
			DeviceInfo deviceInfo = (DeviceInfo)msg.obj;
			// arg1 packs pid in the low byte and id in the next byte: 0x0381 gives pid (byte)0x81
			// and id 0x03. An arg1 of 0 means there is no response to clear, and bEffect stays
			// true.
			if(deviceInfo != null && msg.arg1 != 0){
				byte pid = (byte)msg.arg1;
				byte id = (byte) (msg.arg1 >>>8);
				bEffect = SignalingBase.RemoveFromSendedList(deviceInfo.macId, pid, id);//删除过来的response信令
			}
			
			switch(msg.what){
			case EventIdCollect.GET_NEW_DEVICE:
			case EventIdCollect.GET_OLD_DEVICE:{
				if(deviceInfo != null){//主设备
					// In these status fields 2 means the data arrived and 1 means it was
					// requested. Any value other than 2 is asked for again, so every discovery
					// event requeues unfinished queries.
					if(deviceInfo.deviceNameStatus != 2){
						deviceInfo.deviceNameStatus = 1;
						new Signaling_0x01_DeviceName(deviceInfo.macId).AddToSendingQueue();
					}
					if(deviceInfo.routeInfoStatus != 2){
						deviceInfo.routeInfoStatus = 1;
						new Signaling_0x04_WifiRouter(deviceInfo.macId,(byte)WifiModeCollect.WIFI_MODE_STA).AddToSendingQueue();
					}
					if(deviceInfo.apInfoStatus != 2){
						deviceInfo.apInfoStatus = 1;
						new Signaling_0x04_WifiRouter(deviceInfo.macId,(byte)WifiModeCollect.WIFI_MODE_AP).AddToSendingQueue();
					}
					if(deviceInfo.subDeviceNum <= 0){	
					}else if(deviceInfo.subDeviceStatus != 2){
						deviceInfo.subDeviceStatus = 1;
						// Type 0 asks for its sub-device list, while types 1 and 3 are queried
						// with sub-device id 0. Any other type gets no query here.
						switch(deviceInfo.deviceType){
						case 0:{
							new Signaling_0x03_SubDeviceInfo(deviceInfo.macId).AddToSendingQueue();
							break;
						}
						case 1:{
							new Signaling_0x91_GetPlantLedInfo(deviceInfo.macId,(byte)0).AddToSendingQueue();		
							break;
						}
						case 3://加载获取吸顶灯的信息
							
							new Signaling_0x81_GetCeilingLedInfo(deviceInfo.macId, (byte)0).AddToSendingQueue();
							break;
						}
						
					}
				}
				break;
			}
			case EventIdCollect.GET_SUB_DEVICE_INFO:	{
				if(deviceInfo != null){
					switch (deviceInfo.deviceType){
					case 0:
					{
						List<SubDeviceInfo> subDeviceList = deviceInfo.getSubDeviceList();
						for(SubDeviceInfo subDeviceInfo : subDeviceList){	
							// Only status 0 triggers the requests, so a repeated sub-device event
							// does not queue them twice.
							if(subDeviceInfo.subDeviceNameStatus == 0){					
								subDeviceInfo.subDeviceNameStatus = 1;					
								new Signaling_0x02_SubDeviceName(deviceInfo.macId,subDeviceInfo.subDeviceId).AddToSendingQueue();
								// Ask each sub-lamp's state too, as the new-device case does for a lamp of its own type.
								if(subDeviceInfo.subDeviceType == 1){
									new Signaling_0x91_GetPlantLedInfo(deviceInfo.macId,subDeviceInfo.subDeviceId).AddToSendingQueue();
								}else if(subDeviceInfo.subDeviceType == 3){
									new Signaling_0x81_GetCeilingLedInfo(deviceInfo.macId,subDeviceInfo.subDeviceId).AddToSendingQueue();
								}
							}
						}
						break;
					}
					default:										
						break;			
					}
				}
				break;
			}

			case EventIdCollect.WIFI_UPGRADE_CONFORM:{
				// Forces forwarding even if no matching response was found above.
				bEffect = true;
				break;
			}
			
			case EventIdCollect.GET_CEILING2_INFO:{
				if(deviceInfo != null ){
					// arg2 carries the sub-device id. The type check comes before the cast, so an
					// entry of another type is skipped.
					byte deviceId = (byte)msg.arg2;
					SubDeviceInfo subDeviceInfo = deviceInfo.getSubDeviceInfo(deviceId);
					if(subDeviceInfo != null && subDeviceInfo.getSubDeviceType()==3){
						CeilingLedDeviceInfo ceilingLedInfo = (CeilingLedDeviceInfo)subDeviceInfo;
						// Queues each ceiling-lamp query whose data flag is still false.
						if(ceilingLedInfo.isbAjustTime() == false){
							(new Signaling_0x87_CeilingLedAjustTime(deviceInfo.macId, deviceId, true)).AddToSendingQueue();
						}
						if(ceilingLedInfo.isbGetOrderTimeList() == false){
							(new Signaling_0x86_CeilingLedTimer(deviceInfo.macId, deviceId)).AddToSendingQueue();
						}
					}							
				}		
				break;
			}
			
			case EventIdCollect.GET_PLANT_INFO:{
				
				if(deviceInfo != null ){
					byte deviceId = (byte)msg.arg2;
					SubDeviceInfo subDeviceInfo = deviceInfo.getSubDeviceInfo(deviceId);
					if(subDeviceInfo != null && subDeviceInfo.getSubDeviceType()==1){
						plantledDeviceInfo plantledInfo = (plantledDeviceInfo)subDeviceInfo;
						// Queues each plant-lamp query whose data flag is still false.
						if(plantledInfo.isbGetDefaultModePwmInfo() == false){
							(new Signaling_0x92_PlantLedDefaultMode(deviceInfo.macId,deviceId)).AddToSendingQueue();
						}
						if(plantledInfo.isbGetCustomModePwmInfo() == false){
							(new Signaling_0x93_PlantLedCustomMode(deviceInfo.macId,deviceId)).AddToSendingQueue();
						}
						if(plantledInfo.isbGetCloudyData() == false){
							(new Signaling_0x95_PlantLedCloudyMode(deviceInfo.macId,deviceId)).AddToSendingQueue();
						}
						if(plantledInfo.isbGetLightData() == false){
							(new Signaling_0x94_PlantLedLightMode(deviceInfo.macId,deviceId)).AddToSendingQueue();
						}
					}		
				}				
				break;
			}
			default:
				break;
			}

			// Forwarding happens after the follow-up queries are queued, so the activity sees the
			// message once those requests are pending.
			if(bEffect == true && currActivity != null){	
				currActivity.handleMessage(msg);
			}
		}
		
	}
//===============================================================================================================
	public static void showToast(Context context, String text)
	{
	    // A single Toast is reused, so new text replaces the message on screen instead of queuing
	    // behind it. The context from the first call is kept.
	    if (mToast == null)
	    {
	        mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
	    }
	    else
	    {
	        mToast.setText(text);
	        mToast.setDuration(Toast.LENGTH_LONG);
	    }
	    mToast.show();
	}
	/**
	 * cancelToast:(取消Toast显示 ). 
	 */
	public static void cancelToast()
	{
	    if (mToast != null)
	    {
	        mToast.cancel();
	    }
	}
	private static Toast mToast;
	
//================================================================================================================
	private static boolean ApkUpgradeTaskIdle = true;
	/**
	 * ApkUpgradeTaskIdle is true while no update check runs; ManangeApkUpdate clears it, and
	 * setting it back to true is left to callers of this method.
	 */
	public static void SetApkTaskFlg(boolean b){
		ApkUpgradeTaskIdle = b;
	}
	
	public static boolean ChkApkTaskFlg(){
		return ApkUpgradeTaskIdle;
	}
	
	
	
	/**
	 * The toast is shown on every call, but a new UpdateManager check starts only when the idle
	 * flag is set, and the flag is cleared before starting.
	 */
	public static void ManangeApkUpdate(Context context, int type ) {
		showToast(context,"正在查询服务器，请稍后...");
		if(LedApplication.ChkApkTaskFlg()){
			LedApplication.SetApkTaskFlg(false);
			UpdateManager manager = new UpdateManager(context,type); // update manager
			manager.checkApkUpdate(); // check applications on server
		}
	}


}
