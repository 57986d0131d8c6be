/*
 * Static helpers that share one LedApplication set through setApplication; until it is set, most
 * methods return false, null, -1 or do nothing. A saved Wi-Fi router list lives in table tabRouter
 * of ledData.db. Each router method creates the table if it is missing, then opens and closes its
 * own database handle. Other groups cover Wi-Fi state, a 6-byte MAC and a 56-bit device code built
 * from it, a cached status bar height, app package and version info, version numbers in the
 * "localInfo" preferences, and message posting through a lazily built MainHandler that routes back
 * to app.handleMessage.
 */
package com.renrato.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renrato.BaseActivity;
import com.renrato.LedApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class CommonApi {
	
	/**
	 * Set by setApplication. It gates every database, Wi-Fi, preference and message call in this
	 * class.
	 */
	private static LedApplication app=null;
	/**
	 * Created on the first SendMsgToMain call and reused afterwards.
	 */
	private static MainHandler mHandler=null;
	
	public static LedApplication getApplication(){
		return app;
	}
	public static void setApplication(LedApplication curApp){
		app=curApp;
	}
	public static BaseActivity getCurrActivity(){
		return app!=null?app.getCurrActivity():null;
	}
	
	/**
	 * Upsert keyed on ssid: an existing row gets its other columns replaced, otherwise a new row
	 * is added. ssid must not be null; an empty ssid or an unset app returns false. Byte arguments
	 * are sign-extended when stored, so byte 0xff is saved as -1.
	 */
	public static boolean insertRouterToList(String ssid, String apKey, byte authType, byte cryptType, byte ch){
		boolean ret=false;
		
		if(ssid.length()>0 && app!=null){
			SQLiteDatabase db=getDatabase();
			if(db!=null){
				db.execSQL("create table if not exists tabRouter(ssid TEXT PRIMARY KEY, pwd TEXT, auth_type INTEGER, crypt_type INTEGER, ch INTEGER)");
				
				String dbSsid;
				boolean bExist=false;
				int index;
				// Finds the existing row by a linear scan of every row rather than a WHERE query.
				Cursor c = db.rawQuery("select * from tabRouter", null);   
				 
			    c.moveToFirst();   
			    while (!c.isAfterLast()) {
			    	index = c.getColumnIndex("ssid");
			    	dbSsid = c.getString(index);
		    		if(dbSsid.contentEquals(ssid)){
		    			bExist=true;
		    			break;
		    		}
		    		c.moveToNext();
			    }
			    c.close(); 
			    
			    ContentValues values=new ContentValues();
			    if(bExist){
			    	values.put("pwd", apKey);
			    	values.put("auth_type", (int) authType);
			    	values.put("crypt_type", (int) cryptType);
			    	values.put("ch", (int) ch);
			    	db.update("tabRouter", values, "ssid=?", new String[]{ssid});
			    }else{
			    	values.put("ssid", ssid);
			    	values.put("pwd", apKey);
				    values.put("auth_type", (int) authType);
				    values.put("crypt_type", (int) cryptType);
				    values.put("ch", (int) ch);
				    // "ssid" is the null-column hack, so the insert still has a named column even
				    // if values were empty.
				    db.insert("tabRouter","ssid", values);
			    }
			    // The handle is closed after each call; the next call reopens it through
			    // getDatabase.
			    db.close();
			    ret=true;
			}
		}
		return ret;
	}
	
	/**
	 * Returns one map per row with keys ssid, pwd, authType, cryptType and ch, the last three as
	 * Byte. The result is an empty list for an empty table and null if the app is unset or the
	 * database cannot be opened. Rows with an empty ssid are skipped.
	 */
	public static ArrayList<HashMap<String, Object>> getRoutersFromList(){
		if(app!=null){
			SQLiteDatabase db=getDatabase();
			if(db!=null){
				db.execSQL("create table if not exists tabRouter(ssid TEXT PRIMARY KEY, pwd TEXT, auth_type INTEGER, crypt_type INTEGER, ch INTEGER)");
				ArrayList<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
				
				String ssid, apKey;
				byte authType, cryptType, ch;
				int index;
				Cursor c = db.rawQuery("select * from tabRouter", null);   
				 
			    c.moveToFirst();   
			    while (!c.isAfterLast()) {
			    	index = c.getColumnIndex("ssid");
			    	ssid = c.getString(index);
			    	if(ssid.length()>0){
			    		apKey=c.getString(c.getColumnIndex("pwd"));
			    		// Casting back to byte undoes the sign extension from insert, so a stored
			    		// -1 comes back as 0xff.
			    		authType=(byte) c.getInt(c.getColumnIndex("auth_type"));
			    		cryptType=(byte) c.getInt(c.getColumnIndex("crypt_type"));
			    		ch=(byte) c.getInt(c.getColumnIndex("ch"));
				    	 
			    		HashMap<String, Object> map = new HashMap<String, Object>();
			    		map.put("ssid", ssid);
			    		map.put("pwd", apKey);
			    		map.put("authType", authType);
			    		map.put("cryptType", cryptType);
			    		map.put("ch", ch);
			    		list.add(map);
			    	}
			    	c.moveToNext();
			    }
			    c.close();
			    db.close();
			    return list;
			}
		}
		return null;  
	}
	
	/**
	 * The create step comes first so DROP TABLE never fails on a missing table. Any later router
	 * call recreates the table empty.
	 */
	public static void clearRoutersList(){
		if(app!=null){
			SQLiteDatabase db=getDatabase();
			if(db!=null){
				db.execSQL("create table if not exists tabRouter(ssid TEXT PRIMARY KEY, pwd TEXT, auth_type INTEGER, crypt_type INTEGER, ch INTEGER)");
				db.execSQL("DROP TABLE tabRouter");
				db.close();
			}
		}
	}
	
	public static void deleteFromRoutersList(String ssid){
		if(app!=null){
			SQLiteDatabase db=getDatabase();
			if(db!=null){
				db.execSQL("create table if not exists tabRouter(ssid TEXT PRIMARY KEY, pwd TEXT, auth_type INTEGER, crypt_type INTEGER, ch INTEGER)");
				// Deleting an ssid that is not stored changes nothing.
				db.delete("tabRouter", "ssid=?", new String[]{ssid});
				db.close();
			}
		}
	}
	
	/**
	 * Each call opens a new handle, and the caller must close it.
	 */
	public static SQLiteDatabase getDatabase(){
		if(app!=null){
			return app.openOrCreateDatabase("ledData.db",Context.MODE_PRIVATE, null);
		}
		return null;
	}
	
	public static void handleMessage(Message msg){
		if(app!=null){
			app.handleMessage(msg);
		}
	}
	
	public static boolean isWiFiEnabled(){
		boolean ret=false;
		if(app!=null){
			WifiManager mWifiManager=(WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			if(mWifiManager!=null){
				ret=mWifiManager.isWifiEnabled();
			}
		}
		return ret;
	} 
	
	public static boolean isWiFiActive(){
		boolean ret=false;
		if(app!=null){
			WifiManager mWifiManager=(WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();   
			// getIpAddress is 0 when there is no connection, so "active" means Wi-Fi is enabled
			// and has an address.
			int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
	         
			ret=(mWifiManager.isWifiEnabled() && ipAddress != 0); 
		}
		return ret;
	}
	
	private static byte[] macAddress=null;
	public static byte[] getLocalMacAddress(){
		// The result is cached once it is non-null. If the address is unavailable, it stays null
		// and the lookup is retried on the next call.
		if(macAddress==null && app!=null){
			WifiManager wifimanage=(WifiManager)app.getSystemService(Context.WIFI_SERVICE);//获取WifiManager  
			WifiInfo wifiinfo= wifimanage.getConnectionInfo(); 
			String macAddressStr=null;
			if(wifiinfo!=null)
				macAddressStr=wifiinfo.getMacAddress();
			if(macAddressStr!=null){
				// 取MAC字符串的前6个字节，不足部分填0xff
				byte[] macAddressTmp=macAddressStr.getBytes();
				if(macAddressTmp!=null){
					macAddress=new byte[6];
					int i=0;
					for(;i<6;i++){
						if(i<macAddressTmp.length)
							macAddress[i]=macAddressTmp[i];
						else
							macAddress[i]=(byte) 0xff;
					}
				}
			}
		}
		return macAddress;
	}
	
	/**
	 * Returns true only when both arrays are non-null, have length 6 and match byte for byte. The
	 * same array passed twice short-circuits to true.
	 */
	public static boolean isMacEquals(byte[] mac1, byte[] mac2){
		boolean ret=false;
		if(mac1!=null && mac2!=null && mac1.length==6 && mac2.length==6){
			ret=true;
			if(mac1!=mac2){
				if(mac1[0]!=mac2[0]
					||mac1[1]!=mac2[1]
					||mac1[2]!=mac2[2]
					||mac1[3]!=mac2[3]
					||mac1[4]!=mac2[4]
					||mac1[5]!=mac2[5]){
					ret=false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * mac[0] fills bits 0-7, each next byte goes 8 bits higher through mac[5] at bits 40-47, and
	 * subDevId sits at bits 48-55. For example, MAC 01 02 03 04 05 06 with sub id 7 gives
	 * 0x07060504030201. The &0xff stops negative bytes from sign-extending into higher bits. An
	 * invalid MAC returns the 56-bit all-ones value.
	 */
	public static long getLedUniqueCode(byte[] mac, byte subDevId){
		long code=0xffffffffffffffL;
		if(mac!=null && mac.length==6){
			code= ((long)(mac[0]&0xff)) | ((long)(mac[1]&0xff))<<8 |((long)(mac[2]&0xff))<<16 | ((long)(mac[3]&0xff))<<24 | ((long)(mac[4]&0xff))<<32 | ((long)(mac[5]&0xff))<<40 | ((long)(subDevId&0xff))<<48;
		}
		return code;
	}
	
	/**
	 * A value of 0 means "not yet found", so a failed lookup is retried on each call.
	 */
	static int statusBarHeight=0;
	public static int getStatusBarHeight(Context context) {   
		 if (statusBarHeight > 0){
	            return statusBarHeight;
	     } 
		 try {   
			 // Reflection reads the resource id from the platform's internal dimen class. Any
			 // failure is printed and leaves the height at 0.
			 Class<?> c = Class.forName("com.android.internal.R$dimen");   
			 Object obj = c.newInstance();   
			 Field field = c.getField("status_bar_height");   
			 int x = Integer.parseInt(field.get(obj).toString());   
			 statusBarHeight = context.getResources().getDimensionPixelSize(x);   
		 } catch (Exception e) {   
		     e.printStackTrace();   
		 }   
		 return statusBarHeight;
	}
	
	
	//get app info. iGetIdx: 0 package name; 1 version_name; 2 version_code
    public static String getAppInfo(int iGetIdx){
		// Returns null when the app is unset, for an index other than 0, 1 or 2, or when the
		// package lookup throws, because the exception is swallowed.
		String strRet=null;
    	if(app==null)
    		return strRet;
		try { 
			strRet = app.getPackageName();
			if(iGetIdx==0){
				return strRet;
			}
			
			if(iGetIdx==1){//version_name
				strRet = app.getPackageManager().getPackageInfo(strRet, 0).versionName;  
				return strRet;
			}else if(iGetIdx==2){//version_code
				int version_code = app.getPackageManager()
					    .getPackageInfo(strRet, 0).versionCode;
				strRet = String.valueOf(version_code);
				return strRet;
			}
		} catch (Exception e) {  
		} 
		return null; 
	}
    
    public final static String MCU_VER="mcu_ver";
    public final static String WIFI_VER="wifi_ver";
	public final static String MCU_VER_CACHE="mcu_ver_cache";
	public final static String WIFI_VER_CACHE="wifi_ver_cache";
 
	/**
	 * Returns -1 when the app is unset and 0 for a key that was never written.
	 */
	public static int ReadLocalVer(String key){
		if(app==null){
			return -1;
		}
		
		SharedPreferences mySharedPreferences= app.getSharedPreferences("localInfo",Context.MODE_PRIVATE);
		return mySharedPreferences.getInt(key, 0);
	}
	
	public static void WriteLocalVer(String key, int value){
		if(app==null){
			return;
		}
		SharedPreferences mySharedPreferences= app.getSharedPreferences("localInfo",Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously. Its boolean result is ignored here.
		editor.commit();
	}
	
	/**
	 * The handler is bound to the main looper, falling back to the calling thread's looper only if
	 * there is no main looper. If neither exists, the message is dropped.
	 */
	public static void SendMsgToMain(final Message msg){
		if(mHandler==null){
			Looper looper=Looper.getMainLooper();
			if(looper!=null){
				mHandler= new MainHandler(looper);
			}else{
				looper=Looper.myLooper();
				if(looper!=null){
					mHandler= new MainHandler(looper);
				}else{
					return;
				}
			}
		}
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Delivers messages on its looper's thread to CommonApi.handleMessage, which drops them while
	 * the app is unset.
	 */
	public static class MainHandler extends Handler{
		public  MainHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg){
			CommonApi.handleMessage(msg);
		}
	}

}
