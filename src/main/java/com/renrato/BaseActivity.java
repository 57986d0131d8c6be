/*
 * Base activity that registers itself with the application object as the current screen and
 * forwards navigation, exit and scan requests to that object. It tracks whether it is in the
 * foreground across pause, resume and destroy, and that flag gates the periodic scan in
 * checkTimerTask. A waiting dialog tells a programmatic close apart from a user cancel, and a
 * cancel navigates back. handleMessage reacts to shared device and UI events, using the static
 * mutiLedControlList to decide whether the affected device is one being controlled.
 */
package com.renrato;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.util.CommonApi;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {

	/**
	 * Ids used as Message.what values, grouped by range: 0 to 20 for network and device events,
	 * 101 to 103 for UI, 201 to 206 for ceiling lights and 251 to 259 for plant lights.
	 * handleMessage here reacts to six of them, and the rest reach its default branch.
	 */
	public class EventIdCollect {
		public static final int EVENT_NONE = 0;
		public static final int WIFI_CONNECT = 1;
		public static final int WIFI_DISCONNECT = 2;

		public static final int GET_NEW_DEVICE = 3;
		public static final int GET_OLD_DEVICE = 4;
		public static final int GET_DEVICE_NAME = 5;
		public static final int GET_SUB_DEVICE_INFO = 6;
		public static final int GET_SUB_DEVICE_NAME = 7;
		public static final int GET_LOUTER_INFO = 8;

		public static final int GET_AP_INFO = 9;
		public static final int WIFI_RESTART_CONFORM = 10;
		public static final int WIFI_RESET_CONFORM = 11;
		public static final int RESPOND_TIME_OUT = 12;
		public static final int DEVICE_OFF_LINE = 13;
		public static final int GET_SIGNALING_FROM_SENDINGQUEUE = 14;
		public static final int ADD_SIGNALING_TO_SENDINGQUEUE = 15;

		public static final int UI_UPDATE_ACTIVITY = 101;
		public static final int UI_CLICK_PAGE_HEADER_LEFT_BTN = 102;
		public static final int UI_CLICK_PAGE_HEADER_RIGHT_BTN = 103;

		public static final int WIFI_UPGRADE_CONFORM = 20;

		public static final int GET_CEILING2_INFO = 201;
		public static final int GET_CEILING2_ONOFF_STATUS = 202;
		public static final int GET_CEILING2_DIMMER_STATUS = 203;
		public static final int GET_CEILING2_POWER_MODE_STATUS = 204;
		public static final int GET_CEILING2_ORDER_TIME_LIST = 205;
		public static final int GET_CEILING2_GET_LED_TIME = 206;

		public static final int GET_PLANT_INFO = 251;
		public static final int GET_PLANT_ONOFF_STATUS = 252;
		public static final int GET_PLANT_DEFAULT_MODE_INFO = 253;
		public static final int GET_PLANT_CUSTOM_MODE_INFO = 254;
		public static final int GET_PLANT_LIGHT_MODE_INFO = 255;
		public static final int GET_PLANT_CLOUDY_MODE_INFO = 256;
		public static final int GET_PLANT_MODE_STATUS = 257;
		public static final int GET_PLANT_TIME = 258;
		public static final int GET_PLANT_TEMP_AJUST = 259;
	}

	/**
	 * Identifies one controlled light by device mac plus sub device id, keeping the passed array
	 * reference.
	 */
	public static class LedMark {
		public byte[] macId = null;
		public byte subDeviceId = 0;

		public LedMark(byte[] macId, byte subDeviceId) {
			this.macId = macId;
			this.subDeviceId = subDeviceId;
		}
	}

	/**
	 * Static, so every activity sees the same targets; the first entry is the primary one read by
	 * getMacId and getSubDeviceId.
	 */
	public static List<LedMark> mutiLedControlList = new ArrayList<LedMark>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Prefers the application from CommonApi and falls back to this activity's own application
		// object, so registration still happens when the helper returns null.
		LedApplication appInst = CommonApi.getApplication();
		if (appInst != null) {
			appInst.SetCurrActivity(this);
		}else{
			appInst = (LedApplication) this.getApplication();
			if(appInst != null){
				appInst.SetCurrActivity(this);
			}
		}
	}

	/**
	 * Static so callers need no instance; does nothing when no application object is available.
	 */
	public static void ChangeActivity(Class<?> cls) {
		LedApplication appInst = CommonApi.getApplication();
		if (appInst != null) {
			appInst.ChangeActivity(cls);
		}
	}

	public static void ChangeActivity(Class<?> cls, Intent intent) {
		LedApplication appInst = CommonApi.getApplication();
		if (appInst != null) {
			appInst.ChangeActivity(cls, intent);
		}
	}

	/**
	 * Returns false when there is no application object, so onKeyDown and the dismiss handler
	 * simply do nothing then.
	 */
	public boolean backToPrevActivity(){
		LedApplication appInst = CommonApi.getApplication();
		if (appInst != null) {
			return appInst.backToPrevActivity();
		}
		return false;
	}
	
	public void setActivityNoMemory(BaseActivity activity){
		LedApplication appInst = CommonApi.getApplication();
		if (appInst != null) {
			appInst.setActivityNoMemory(activity);
		}
	}
	
	public static void ExitApplication() {
		LedApplication appInst = CommonApi.getApplication();
		if (appInst != null) {
			appInst.exit();
		}
	}

	public void setForceScanDevice(boolean bForce) {
		LedApplication appInst = CommonApi.getApplication();
		if (appInst != null) {
			appInst.setForceScanDevice(bForce);
		}
	}

	/**
	 * Null or empty list gives null; for a list [(mac1, 2), (mac2, 0)] this returns mac1.
	 */
	public byte[] getMacId() {
		return ((mutiLedControlList != null) && (mutiLedControlList.size() > 0)) ? mutiLedControlList
				.get(0).macId : null;
	}

	/**
	 * Null or empty list gives 0, otherwise the first entry's id.
	 */
	public byte getSubDeviceId() {
		return ((mutiLedControlList != null) && (mutiLedControlList.size() > 0)) ? mutiLedControlList
				.get(0).subDeviceId : 0;
	}

	/**
	 * Starts true, is set true in onResume and false in onPause and onDestroy.
	 */
	protected boolean bActivityIsActive = true;

	public boolean isEnableTimerTask() {
		return bActivityIsActive && SignalingBase.isSendStatusIdle();
	}

	/**
	 * Forces a device scan on ticks 0, 100, 200 and so on, but only while active and the signaling
	 * send status is idle; the return value is always null.
	 */
	public SignalingBase checkTimerTask(int scanTheadTick) {
		if ((scanTheadTick % 100 == 0) && isEnableTimerTask()) {
			setForceScanDevice(true);
		}
		return null;
	}

	private ProgressDialog progressDialog = null;

	/**
	 * Does nothing if a dialog is already showing. Clearing the flag first means any dismiss not
	 * made by closeWaitingDialog counts as a user cancel.
	 */
	public void showWaitingDialog(int titile, int message) {
		if ((progressDialog == null) || (!progressDialog.isShowing())) {
			isActiveCloseProgressDialog = false;
			progressDialog = ProgressDialog.show(this, this.getResources()
					.getString(titile), this.getResources()
					.getString(message), true, true);
			// The dialog is cancelable, but touching outside it does not cancel it.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface arg0) {
							onWaitingDialogDismiss(arg0);
						}
					});
		}
	}

	public boolean isWaitingDialogShowing() {
		return (progressDialog != null) && (progressDialog.isShowing());
	}

	/**
	 * The flag is set before dismiss because dismiss fires the listener, which reads it.
	 */
	public void closeWaitingDialog() {
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			isActiveCloseProgressDialog = true;
			progressDialog.dismiss();
		}
	}

	private boolean isActiveCloseProgressDialog = false;

	/**
	 * A user cancel of the waiting dialog navigates back, while a programmatic close does not.
	 */
	public void onWaitingDialogDismiss(DialogInterface arg0) {
		if (!isActiveCloseProgressDialog) {
			backToPrevActivity();
		}
	}

	protected void onPause() {
		bActivityIsActive = false;
		super.onPause();
	}

	protected void onResume() {
		bActivityIsActive = true;
		super.onResume();
	}

	/**
	 * Goes through closeWaitingDialog, so the flag is set and dismissing here triggers no back
	 * navigation.
	 */
	protected void onDestroy() {
		bActivityIsActive = false;
		closeWaitingDialog();
		super.onDestroy();
	}

	/**
	 * The back key is consumed and routed through the application's navigation instead of the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			backToPrevActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * For restart and reset, if the device's mac matches any entry in mutiLedControlList, the
	 * screen switches to LedListActivity, then a toast shows the device's name plus a status
	 * string.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case EventIdCollect.WIFI_RESTART_CONFORM: {
			DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
			if (deviceInfo != null) {
				boolean bReturnToList = false;
				for (LedMark mark : mutiLedControlList) {
					if (CommonApi.isMacEquals(deviceInfo.macId, mark.macId)) {
						bReturnToList = true;
						break;
					}
				}
				if (bReturnToList) {
					ChangeActivity(LedListActivity.class);
				}
				// Uses the stored remark name for sub device 0 and falls back to deviceName when
				// it is empty.
				String msgInfo = SubDeviceInfo.getRemarkNameFromDataBase(
						deviceInfo.macId, (byte) 0);
				if (msgInfo.isEmpty()) {
					msgInfo = deviceInfo.deviceName;
				}
				msgInfo += this.getString(R.string.restarting);
				LedApplication.showToast(CommonApi.getApplication(), msgInfo);
			}
		}
			break;
		case EventIdCollect.WIFI_RESET_CONFORM: {
			DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
			if (deviceInfo != null) {
				boolean bReturnToList = false;
				for (LedMark mark : mutiLedControlList) {
					if (CommonApi.isMacEquals(deviceInfo.macId, mark.macId)) {
						bReturnToList = true;
						break;
					}
				}
				if (bReturnToList) {
					ChangeActivity(LedListActivity.class);
				}
				String msgInfo = SubDeviceInfo.getRemarkNameFromDataBase(
						deviceInfo.macId, (byte) 0);
				if (msgInfo.isEmpty()) {
					msgInfo = deviceInfo.deviceName;
				}
				msgInfo += this.getString(R.string.reset_success);
				LedApplication.showToast(CommonApi.getApplication(), msgInfo);
			}
		}
			break;
		// Only asks the application whether the splash screen is current.
		case EventIdCollect.WIFI_DISCONNECT: {
			IsSplashActivity();
		}
			break;
		case EventIdCollect.GET_LOUTER_INFO: {
			// Shows the router toast only when arg2 is 1 and the device carries route info.
			if (msg.arg2 == 1) {
				DeviceInfo deviceInfo = (DeviceInfo) msg.obj;

				if ((deviceInfo != null) && (deviceInfo.routeInfo != null)) {
					String msgInfo = SubDeviceInfo.getRemarkNameFromDataBase(
							deviceInfo.macId, (byte) 0);
					if (msgInfo.isEmpty()) {
						msgInfo = deviceInfo.deviceName;
					}
					msgInfo += this.getString(R.string.router_setup_success);

					LedApplication
							.showToast(CommonApi.getApplication(), msgInfo);
				}
			}
		}
			break;
		// A matching offline device sends the user back to the list, with no toast.
		case EventIdCollect.DEVICE_OFF_LINE: {
			DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
			if (deviceInfo != null) {
				boolean bReturnToList = false;
				for (LedMark mark : mutiLedControlList) {
					if (CommonApi.isMacEquals(deviceInfo.macId, mark.macId)) {
						bReturnToList = true;
						break;
					}
				}
				if (bReturnToList) {
					ChangeActivity(LedListActivity.class);
				}
			}
		}
			break;
		case EventIdCollect.UI_CLICK_PAGE_HEADER_LEFT_BTN: {
			backToPrevActivity();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Reports true when there is no application object.
	 */
	private boolean IsSplashActivity() {
		boolean bIsSplashActivity = true;
		LedApplication appInst = CommonApi.getApplication();
		if (appInst != null) {
			bIsSplashActivity = appInst.IsSplashActivity();
		}
		return bIsSplashActivity;
	}

	/**
	 * Makes the field focusable in touch mode before requesting focus, so the soft keyboard can
	 * attach to it; a null field does nothing.
	 */
	public void showKeyboard(EditText targetEditText) {
		if (targetEditText != null) {
			targetEditText.setFocusable(true);
			targetEditText.setFocusableInTouchMode(true);
			targetEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) targetEditText
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(targetEditText, 0);
		}
	}

	/**
	 * Hides the keyboard only when the input method manager reports it active, using the field's
	 * application window token.
	 */
	public void HideKeyboard(EditText v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
	}

	protected void onDestory() {
		super.onDestroy();
	}
}
