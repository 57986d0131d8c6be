/*
 * Checks a server XML manifest for a newer APK, Wi‑Fi module firmware or MCU firmware, then offers
 * the update, downloads it and hands it on. checkApkUpdate runs isUpdate on a new thread. isUpdate
 * reads the local versions, loads the manifest through getUpDateInfo and returns a result code,
 * which postHanlderMsg delivers to mUpdateHandler. The handler shows a version dialog, a notice
 * dialog or a toast. From the notice dialog, a ProgressAsyncTask saves the file under external
 * storage, then either starts the installer or opens UpgradeMcuActivity. The shared fields
 * updateInfo, upgradeMsg, mSavePath and mSaveFileName are set by earlier steps and read by later
 * ones, so the check must finish before the dialogs and download use them.
 */
package com.renrato.apk.update;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renrato.BaseActivity;
import com.renrato.LedApplication;
import com.renrato.mcu.update.UpgradeMcuActivity;
import com.renrato.util.CommonApi;
import com.zaldetor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateManager  {

	private Context mContext;
	private String mSaveFileName ;
	private String mSavePath ;

	/**
	 * isUpdate appends the app label and version name to this prefix. The NO_NEW_VERSION branch
	 * then appends an up-to-date line before it is displayed.
	 */
	private String localAppVer = "当前版本：";
	private InputStream inStream;	 
	//外部接口
	public final static int CHK_TYPE_AUTOAPK = 0;	
	public final static int CHK_TYPE_HANDAPK = 1;
	public final static int CHK_TYPE_FIRMWARE = 2;	
	public final static int CHK_TYPE_HANDWIFI = 3;
	public final static int CHK_TYPE_HANDMCU = 4;
	private int upgradeType;
	/**
	 * The handler copies the result code here. showNoticeDialog and onPostExecute read it to
	 * choose the title, URL, file name and follow-up action.
	 */
	private int upgradeMsg;//待更新文件类型
	private int localVerCode;
	private int localWifiVer;
	private int localMcuVer;
	private String localWifiUrl;
	private String localMcuUrl;

	//消息返回值
	private static final int NO_NEW_VERSION = 0, NEW_APK_VERSION = 1,NEW_WIFI_VERSION =2,NEW_MCU_VERSION =3,DOWN_ERRO = 5,NO_NEW_FIRMWARE=4;

	private ProgressDialog proDialog;
	private ProgressAsyncTask mProgressAsyncTask;
	private UpdateInfo updateInfo;
	 /**
	  * The system property update.versionUrl, when set, replaces the default manifest address.
	  */
	 private static final String versionUrl = System.getProperty("update.versionUrl", "http://203.0.113.10:9527/lampupdate/SttLed_version.xml");

	public UpdateManager(Context context,int upgradeType) {
		mContext = context;
		this.upgradeType = upgradeType;	
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread that builds this object. The dialogs
	 * and toasts shown here therefore need UpdateManager to be constructed on the UI thread.
	 */
	private Handler mUpdateHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case NO_NEW_VERSION:							
				LedApplication.cancelToast();		
				localAppVer += "\n已经是最新版本!";	
				if(upgradeType!=CHK_TYPE_AUTOAPK)
					showAppVerson();  //非自动检测才显示
				break;
			
			case NEW_MCU_VERSION:
			case NEW_WIFI_VERSION:			
			case NEW_APK_VERSION:					
				LedApplication.cancelToast();
				upgradeMsg = msg.what;
				showNoticeDialog();					
				break;
				
			case NO_NEW_FIRMWARE:
				LedApplication.showToast(mContext,"服务器上无最新固件文件! 选择本地升级！");
				BaseActivity.ChangeActivity(UpgradeMcuActivity.class);
				break;
				
			case DOWN_ERRO:
				LedApplication.showToast(mContext, "下载文件失败！");
				break;
			}
			
			// This runs after every message, including DOWN_ERRO sent during a download, so the
			// task flag is set again each time.
			LedApplication.SetApkTaskFlg(true);		
			
		}
	};

	
	/**
	 * Both the checker thread and doInBackground call this to reach the UI thread.
	 */
	void postHanlderMsg(int info) {
		Message msg = new Message();	
		msg.what  = info;
		mUpdateHandler.sendMessage(msg);
	}
	
	// 获取当前客户端版本信息  
	public static int getVerCode(Context context) {  
		// If the package lookup fails, -1 is returned, so any server version code of 0 or more
		// counts as newer.
		int verCode = -1;  
		try {  
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;  

		} catch (NameNotFoundException e) {  
			Log.e("ver_msg", e.getMessage());  
		}  
		return verCode;  
	}  

	public static String getVerName(Context context) {
		String verName = "";
		try {  
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;  

		} catch (NameNotFoundException e) {  
			Log.e("ver_msg", e.getMessage());  
		}  
		return verName;
	}
	
	public String getApplicationName(Context context) {
		String apiname = "";
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0);
			apiname = (String) context.getPackageManager().getApplicationLabel(info);
		} catch (NameNotFoundException e) {
			Log.e("ver_msg", e.getMessage());
		}
		return apiname;
	}

	//获取网络升级包版本信息
	public void getUpDateInfo() throws Exception {	 
		HttpURLConnection conn = null;
		try {
			URL url = new URL(versionUrl);
			conn = (HttpURLConnection) url.openConnection();
			// Connect and read each time out after 3 seconds. Every exception is caught below, so
			// a failed fetch leaves updateInfo as it was, which is null on the first check.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setRequestMethod("GET");
			inStream = conn.getInputStream();

			ParseXmlService service = new ParseXmlService();
			// The whole manifest is parsed before the finally block disconnects, while the stream
			// is still open.
			updateInfo = service.parseXml(inStream);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}

	}
	//弹出自动检测结果
	public void showAppVerson() {
		// The dialog appears only if this context is still the current activity, so a result that
		// arrives after the user leaves the screen shows nothing.
		if (CommonApi.getCurrActivity()==mContext){
			new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.verson)
			.setMessage(localAppVer)
			.setCancelable(false)
			.setPositiveButton(R.string.alert_dialog_ok, null).show();
		}
	}
	
 
	private  int isUpdate()
	{
		int ret = NO_NEW_VERSION;
		// 获取当前软件版本  
		localVerCode = getVerCode(mContext); 
		//版本名称
		localAppVer += getApplicationName(mContext) + " Ver" +getVerName(mContext);
		//固件版本
		localMcuVer  = CommonApi.ReadLocalVer("mcu_ver");
		localWifiVer = CommonApi.ReadLocalVer("wifi_ver");
		
		//获取最新服务器版本信息
		try {
			getUpDateInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}  
		
		//检查网络端版本		
		switch (upgradeType) {
		case CHK_TYPE_AUTOAPK:
		case CHK_TYPE_HANDAPK:
			if (null != updateInfo) {		
				if (updateInfo.getVersionCode() > localVerCode)
					ret=NEW_APK_VERSION; //服务器端版本高	
			}
			else if (upgradeType == CHK_TYPE_HANDAPK)
				ret = DOWN_ERRO; //手动检测时服务器无应答
			break;
		case CHK_TYPE_FIRMWARE:
			if (null != updateInfo) {			
				if (updateInfo.GetWifiVer() > localWifiVer){
					ret =NEW_WIFI_VERSION; //服务器端版本高	
				}
				else if (updateInfo.GetMcuVer() > localMcuVer){
					ret =NEW_MCU_VERSION; //服务器端版本高	
				}			
				else {
					ret=NO_NEW_FIRMWARE;					
				}
			}
			else
				ret=NO_NEW_FIRMWARE;
			break;
		}
		
		return ret;
	}

	// 检查软件更新  
	public void checkApkUpdate() {
        // The network check runs off the main thread, and the result reaches the UI only through
        // the handler.
        new Thread(){    
            public void run() {     
            	int info=isUpdate();
            	postHanlderMsg(info);
            }
        }.start();
	}

	//安装apk文件
	void installApk() {
		File apkfile = new File(mSavePath, mSaveFileName);
		if (apkfile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The APK MIME type on a file URI routes the intent to the package installer.
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);    
		}
	}

	// 显示下载对话框
	private void showDownloadDialog() {
		// 构造软件下载对话框
		proDialog = new ProgressDialog(mContext);
		proDialog.setIcon(R.drawable.ic_launcher);
		proDialog.setTitle("文件下载");
		proDialog.setMessage("请稍后...");
		proDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// Cancelling only flags the task; doInBackground sees it through isCancelled between 1 KB
		// chunks.
		proDialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mProgressAsyncTask.cancel(true);
			}
		});

		// Back presses and outside touches are blocked, so only the cancel button or the end of
		// the task closes the dialog.
		proDialog.setCanceledOnTouchOutside(false);
		proDialog.setCancelable(false);
		// 显示对话框  
		proDialog.show();
	}

	// 显示软件更新对话框
	private void showNoticeDialog() {

		String title = new String();
		String msg = new String();
		AlertDialog.Builder builer = new Builder(mContext);
		builer.setIcon(R.drawable.ic_launcher);

		switch (upgradeMsg) {
		case NEW_APK_VERSION:
			title = "APK版本升级";
			// updateInfo is non-null here, because isUpdate returns a new-version code only after
			// checking it.
			msg = localAppVer + "\n\n" + updateInfo.getDescription();
			break;
		case NEW_WIFI_VERSION:
			title = "WIFI模块固件升级";
			msg = updateInfo.getDescription();
			// The server version is cached as soon as the notice appears, before the user confirms
			// or any download starts.
			CommonApi.WriteLocalVer("wifi_ver_cache", updateInfo.GetWifiVer());
			break;
		case NEW_MCU_VERSION:
			title = "MCU模块固件升级";
			msg = updateInfo.getDescription();
			CommonApi.WriteLocalVer("mcu_ver_cache", updateInfo.GetMcuVer());
			break;
		default:
			break;
		}
		
		builer.setTitle(title);
		builer.setMessage(msg);

		// 更新  
		builer.setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//判断是否挂载了SD卡  
				String storageState = Environment.getExternalStorageState();
				// Without mounted external storage no task is started; only a toast appears.
				if (storageState.equals(Environment.MEDIA_MOUNTED)) {
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					// installApk and onPostExecute rebuild the file location from this directory
					// and mSaveFileName.
					mSavePath = sdpath + "download";					
					String url = new String();
					
					switch (upgradeMsg) {
					case NEW_APK_VERSION:
						url = updateInfo.getApkUrl();
						mSaveFileName = updateInfo.getVersionName() + ".apk";
						break;
					case NEW_WIFI_VERSION:
						url = updateInfo.GetWifiUrl();
						mSaveFileName = "WifiFirmware.bin";	
						break;
					case NEW_MCU_VERSION:
						url = updateInfo.GetMcuUrl();
						mSaveFileName = "McuFirmware.bin";						
						break;
					default :
						break;
					}					
					// An AsyncTask instance can execute only once, so every confirmation creates a
					// new task.
					mProgressAsyncTask = new ProgressAsyncTask();
					mProgressAsyncTask.execute(url);
				} else {
					LedApplication.showToast(mContext, "SD卡不可用,请插入SD卡");
				}

				dialog.dismiss();
			}
		});

		// 稍后更新  
		builer.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		//提供本地升级
		if ((upgradeMsg ==NEW_WIFI_VERSION) || (upgradeMsg ==NEW_MCU_VERSION)){
			builer.setNeutralButton("本地升级",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							BaseActivity.ChangeActivity(UpgradeMcuActivity.class);
						}
					});
		}

		Dialog noticeDialog = builer.create();
		noticeDialog.setCanceledOnTouchOutside(false);
		noticeDialog.show();
	}

	//异步下载文件 	
	private class ProgressAsyncTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread before doInBackground, so proDialog already
			// exists when the background code sets its maximum.
			showDownloadDialog();
		}

		@Override
		protected Integer doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();  
			HttpGet post = new HttpGet(params[0]);
			FileOutputStream fileOutputStream = null;
			try {  
				HttpResponse response = client.execute(post);  
				if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
					postHanlderMsg(DOWN_ERRO); //服务器返回错误，不保存文件
					return null;
				}
				HttpEntity entity = response.getEntity();  
				// getContentLength returns -1 when the server sends no length, and that value
				// becomes the progress maximum.
				int max = (int) entity.getContentLength();  
				proDialog.setMax(max);  
				  
				InputStream is = entity.getContent();  
				if (null != is) {  
					// 创建要写入的文件  
					File file = new File(mSavePath, mSaveFileName);  
					fileOutputStream = new FileOutputStream(file);  
					byte buf[] = new byte[1024];  
					int ch = -1;  
					int process = 0;  
					// Bytes are read in 1 KB chunks and the running total is published. A
					// 2500-byte file reports 1024, 2048 and then 2500.
					while ((ch = is.read(buf)) != -1) {  
						// After cancel(true), AsyncTask calls onCancelled instead of
						// onPostExecute, so the value returned afterwards does not trigger
						// installation.
						if (isCancelled()) {
							postHanlderMsg(DOWN_ERRO);
							break; 
						}						
						fileOutputStream.write(buf, 0, ch);  
						process += ch;  
						publishProgress(process);  
					}  
					fileOutputStream.flush();  
					if (null != fileOutputStream) {  
						fileOutputStream.close();  
					}  
					is.close();  
					// 1 marks success. Every failure path returns null, which onPostExecute treats
					// as a failed download.
					return 1;  
					}  
				} catch (IOException e) {  
					e.printStackTrace();  
					postHanlderMsg(DOWN_ERRO);  
				} finally {
					// On every exit the connection manager is shut down and the output stream
					// closed, covering the paths that return early or throw.
					client.getConnectionManager().shutdown();
					try {
						if (null != fileOutputStream) fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			return null;  
		}


		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			proDialog.setProgress(values[0]);// 设置进度条的主进度，更新过程         
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			proDialog.dismiss();
			// A null result comes from a non-200 status, an empty body or an IO error. DOWN_ERRO
			// has already been posted for the first and last, so only the dialog is closed here.
			if (null == result) return; //下载失败
			switch (upgradeMsg) {
			case NEW_APK_VERSION:
				installApk();	
				break;
			case NEW_WIFI_VERSION:
			case NEW_MCU_VERSION:
				// UpgradeMcuActivity receives the download directory and the full firmware file
				// path as extras.
				Intent intent = new Intent();
				intent.putExtra("curPath", mSavePath);
				intent.putExtra("curFile",mSavePath +"/"+ mSaveFileName);
				BaseActivity.ChangeActivity(UpgradeMcuActivity.class,intent);				
				break;
			default:
				break;
			}			
		}
	}

}
