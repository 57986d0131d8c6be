/*
 * Settings screen for one or more ceiling lamps: it shows the lamp's name and a locally stored
 * remark name, lets either be edited in place, and turns taps on setting rows into signaling
 * messages queued for the current MAC or for every lamp in mutiLedControlList. Each name toggles
 * between a TextView and an EditText, and one shared OK label stays visible while either editor is
 * open and commits both on tap. Restart and factory reset wait for a confirm dialog. The power-up
 * row queues a 0x84 message per lamp, then opens a single-choice dialog whose ButtonOnClick
 * records the picked row and sends it on OK.
 */
package com.renrato.CeilingLed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrato.BaseActivity;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.CeilingLed.Signaling.Signaling_0x84_CeilingLedPwrupMode;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.Common.Signaling.Signaling_0x01_DeviceName;
import com.renrato.Common.Signaling.Signaling_0x02_SubDeviceName;
import com.renrato.Common.Signaling.Signaling_0x05_RestartWifi;
import com.renrato.Common.Signaling.Signaling_0x06_Reset;
import com.renrato.LedApplication;
import com.renrato.LedWifiApActivity;
import com.renrato.RouterListActivity;
import com.renrato.util.CeilintLedToolBar;
import com.zaldetor.R;

import java.util.Arrays;
import java.util.List;

public class SetupActivity extends BaseActivity {
	private String ledName = "";
	/**
	 * Chooses which name message the OK handler sends: sub-device name for a repeater's lamp,
	 * device name otherwise.
	 */
	private boolean bIsSubLedName = false;		//是子灯还是单灯	
	
	private boolean bEditLedName = false;	//是否编辑灯名
	private TextView led_name = null;		//名字	
	private EditText 	edit_led_name = null;	//编辑

	private boolean bEditTipName = false;		//是否编辑备注名
	private TextView tip_name = null;	//备注名	
	private EditText edit_tip_name = null;	//编辑
	
	private TextView text_ok = null;	//ok

	/**
	 * One listener instance serves every power-up dialog opened from this screen, so its picked
	 * index must be reset to -1 after each OK or cancel.
	 */
	private ButtonOnClick buttonOnClick = new ButtonOnClick(-1);
	private int index;
	/**
	 * Row positions are the mode values sent as a byte: 0 off at power-up, 1 on, 2 restore the
	 * last state.
	 */
	private String[] items = { "上电关灯", "上电开灯", "上电恢复上次状态"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ceiling_setup);

		//toolbar
		CeilintLedToolBar ceilintLedToolBar = (CeilintLedToolBar)findViewById(R.id.toolbar);
		// The toolbar's setup button gets focus and is disabled on this screen.
		Button btn_setup = ceilintLedToolBar.getBtn_setup();
		btn_setup.setFocusable(true);
		btn_setup.setFocusableInTouchMode(true);
		btn_setup.requestFocus();
		btn_setup.requestFocusFromTouch();
		btn_setup.setEnabled(false);

		led_name = (TextView)findViewById(R.id.led_name);
		edit_led_name = (EditText)findViewById(R.id.edit_led_name);

		tip_name = (TextView)findViewById(R.id.tip_name);
		edit_tip_name = (EditText)findViewById(R.id.edit_tip_name);

		text_ok = (TextView)findViewById(R.id.tip_name_ok);
		
		LinearLayout led_name_layout 	= (LinearLayout)findViewById(R.id.led_name_layout);
		LinearLayout tip_name_layout 	= (LinearLayout)findViewById(R.id.tip_name_layout);
		LinearLayout wifi_ap_layout 	= (LinearLayout)findViewById(R.id.wifi_ap_layout);
		LinearLayout router_layout 		= (LinearLayout)findViewById(R.id.router_layout);
		LinearLayout restart_layout 	= (LinearLayout)findViewById(R.id.restart_layout);
		LinearLayout reset_layout		= (LinearLayout)findViewById(R.id.reset_layout);
		LinearLayout upgrademcu_layout 	= (LinearLayout)findViewById(R.id.upgrademcu_layout);
		LinearLayout pwrupmode_layout   = (LinearLayout)findViewById(R.id.pwrupmode_layout);

		// If no DeviceInfo exists for the MAC, the label keeps its layout text; for a repeater
		// whose sub device is missing, ledName stays empty.
		DeviceInfo deviceInfo = LedApplication.getDeviceInfo(getMacId());
		if(deviceInfo != null) {
			if(deviceInfo.deviceType == DeviceInfo.DeviceTypeCollect.DEVICE_TYPE_REPEATER) {
				bIsSubLedName = true;
				SubDeviceInfo subDeviceInfo = deviceInfo.getSubDeviceInfo(getSubDeviceId());
				if(subDeviceInfo != null) {
					if(!subDeviceInfo.subDeviceName.isEmpty()) ledName = subDeviceInfo.subDeviceName.toString();
					else ledName = "Led"+(int)subDeviceInfo.subDeviceId;
				}				
			}
			else {
				if(!deviceInfo.deviceName.isEmpty()) ledName = deviceInfo.deviceName.toString();
				else ledName = Arrays.toString(getMacId()).toString();
			}
			led_name.setText(ledName);
		}

		/*tip name*/

		String tip_name_st = SubDeviceInfo.getRemarkNameFromDataBase(getMacId(), getSubDeviceId());
		// With no stored remark, the label becomes the no_name string plus the last two MAC bytes
		// in hex, e.g. 0x0A and 0xFF give "aff" with no zero padding.
		if(tip_name_st == null || tip_name_st.isEmpty()) {
			byte[] mac = getMacId();

			String no_name = new String();
			no_name = getResources().getString(R.string.no_name);
			// The 0xFF mask turns the signed byte into 0..255; without it a byte of -1 would print
			// as "ffffffff".
			no_name += Integer.toHexString(mac[4]&0x00FF);
			no_name += Integer.toHexString(mac[5]&0x00FF);
			tip_name_st = no_name;
		}
		tip_name.setText(tip_name_st);
		
		led_name_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A second tap closes the editor without saving; the OK label hides only if the
				// remark editor is closed too.
				if(bEditLedName){
					//bEditLedName已经打开，需要关闭	
					bEditLedName = false;
					led_name.setVisibility(View.VISIBLE);
					edit_led_name.setVisibility(View.GONE);
					if(!bEditTipName)
						text_ok.setVisibility(View.GONE);
				}
				else{
					//bEditLedName已经关闭，需要打开	
					bEditLedName = true;
					// The editor starts from ledName as computed in onCreate.
					edit_led_name.setText(ledName);
					led_name.setVisibility(View.GONE);
					edit_led_name.setVisibility(View.VISIBLE);
					text_ok.setVisibility(View.VISIBLE);

					showKeyboard(edit_led_name);
				}
			}
		});

		tip_name_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(bEditTipName) {
					bEditTipName = false;
					tip_name.setVisibility(View.VISIBLE);
					edit_tip_name.setVisibility(View.GONE);
					if(!bEditLedName)
						text_ok.setVisibility(View.GONE);
				}
				else
				{
					bEditTipName = true;
					// The editor is filled from the database, not from the fallback label, so it
					// shows the stored remark only.
					String tip_name_st = SubDeviceInfo.getRemarkNameFromDataBase(getMacId(), getSubDeviceId());
					edit_tip_name.setText(tip_name_st);
					tip_name.setVisibility(View.GONE);
					edit_tip_name.setVisibility(View.VISIBLE);
					text_ok.setVisibility(View.VISIBLE);

					showKeyboard(edit_tip_name);
				}
			}
		});

		//WifiAp
		wifi_ap_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChangeActivity(LedWifiApActivity.class);
			}
		});

                router_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChangeActivity(RouterListActivity.class);
			}
		});

		pwrupmode_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This 0x84 message is built without a mode argument, unlike the three-argument
				// form sent from ButtonOnClick.
				for (LedMark ledMark : mutiLedControlList) {
					new Signaling_0x84_CeilingLedPwrupMode(ledMark.macId, ledMark.subDeviceId).AddToSendingQueue();
				}

				showSingleChoiceDialog();
			}
		});

		//restart
		restart_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//restart
				showConformDialog(R.string.restart);
			}
		});

		//reset
		reset_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showConformDialog(R.string.reset_factory);
			}
		});

		upgrademcu_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Upgrade runs only when exactly one lamp is controlled; otherwise a toast is
				// shown.
				if(mutiLedControlList.size() == 1) {
					LedApplication.ManangeApkUpdate(SetupActivity.this, 2);
				}else {
					LedApplication.showToast(SetupActivity.this, "暂不适合多灯操作");
				}	
			}
		});
		
		text_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both editors may be open at once; each open one is committed in turn.
				if(bEditLedName){
					HideKeyboard(edit_led_name);

					String value = edit_led_name.getText().toString().trim();

					// Name changes go only to the current MAC, not to every lamp in
					// mutiLedControlList.
					if(bIsSubLedName) new Signaling_0x02_SubDeviceName(getMacId(), getSubDeviceId(), value).AddToSendingQueue();
					else new Signaling_0x01_DeviceName(getMacId(), value).AddToSendingQueue();
					
					// The label is updated right away, without waiting for any reply from the
					// lamp.
					led_name.setText(value);
	
					bEditLedName = false;
					led_name.setVisibility(View.VISIBLE);
					edit_led_name.setVisibility(View.GONE);
				}
				if(bEditTipName){
					HideKeyboard(edit_tip_name);

					String value = edit_tip_name.getText().toString().trim();

					// The remark is saved, then read back, so the label shows what the database
					// holds.
					SubDeviceInfo.saveRemarkNameToDataBase(getMacId(), getSubDeviceId(), value);

					String tip_st = SubDeviceInfo.getRemarkNameFromDataBase(getMacId(), getSubDeviceId());
					tip_name.setText(tip_st);

					bEditTipName = false;
					tip_name.setVisibility(View.VISIBLE);
					edit_tip_name.setVisibility(View.GONE);
				}

				text_ok.setVisibility(View.GONE);
			}
		});


		LedApplication.SetApkTaskFlg(true);
	}

	/**
	 * id selects both the dialog title and the action; any other id falls back to the warning
	 * title and its OK sends nothing.
	 */
	private void showConformDialog(int id){
		int title = R.string.warning;
		if(id == R.string.restart) title = R.string.restart_conform;
		else if(id == R.string.reset_factory) title = R.string.reset_conform;
		
        // Not cancelable, so only Cancel (null listener, just dismisses) or OK closes the dialog.
        new AlertDialog.Builder(this)  
        	.setIcon(R.drawable.ic_launcher)  
        	.setTitle(title)  
        	.setCancelable(false)
        	.setNeutralButton(R.string.alert_dialog_cancel, null)
        	.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {  
        		public void onClick(DialogInterface dialog, int whichButton) {  
					// Restart and reset are addressed by MAC only, so every sub device under that
					// MAC receives the same message.
					if(id == R.string.restart){
						for (LedMark ledMark : mutiLedControlList) {
							new Signaling_0x05_RestartWifi(ledMark.macId).AddToSendingQueue();
                        }
					}
					else if(id == R.string.reset_factory){
						for (LedMark ledMark : mutiLedControlList) {
							new Signaling_0x06_Reset(ledMark.macId).AddToSendingQueue();
                        }
					}
        		}
        		
        	})
        .show();	
	}

	private class ButtonOnClick implements DialogInterface.OnClickListener {
		private int index;

		public ButtonOnClick(int index) {
			this.index = index;
		}

		/**
		 * which >= 0 is a row tap; the button constants are negative, so OK and Cancel fall
		 * through to the later branches.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if(which >= 0) {
				index = which;
			}
			else if(which == DialogInterface.BUTTON_POSITIVE) {
				// Pressing OK without tapping a row sends nothing, because index is still -1 even
				// if the dialog preselected a row.
				if(index == 0 || index == 1 || index == 2) {
					for(LedMark ledMark : mutiLedControlList) {
						new Signaling_0x84_CeilingLedPwrupMode(ledMark.macId, ledMark.subDeviceId, (byte)index).AddToSendingQueue();
					}
				}

				index = -1;
			}
			else if(which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_NEUTRAL) {
				index = -1;
				dialog.dismiss();
			}
		}
	}

	private void showSingleChoiceDialog() {
		int selectedIndex = -1;
		// Preselection is read from the first controlled lamp only, even when several are
		// controlled.
		LedMark ledMark = mutiLedControlList.get(0);
		DeviceInfo deviceInfo = LedApplication.getDeviceInfo(ledMark.macId);
		List<SubDeviceInfo> subDeviceList = deviceInfo.getSubDeviceList();

		if(subDeviceList != null && subDeviceList.size() > 0) {
			// The preselected row comes from the first controlled lamp's own sub device (a
			// repeater's first sub device may be another lamp); values outside 0..2 show no selection.
			selectedIndex = ((CeilingLedDeviceInfo)deviceInfo.getSubDeviceInfo(ledMark.subDeviceId)).getPwrUpMode();
			if(selectedIndex < 0 || selectedIndex > 2) {
				selectedIndex = -1;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择上电模式");
		// The same shared listener handles row taps, OK and Cancel.
		builder.setSingleChoiceItems(items, selectedIndex, buttonOnClick);
		builder.setPositiveButton("确定", buttonOnClick);
		builder.setNeutralButton("取消", buttonOnClick);
		builder.show();
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Message 0xcc is swallowed here; every other message goes to BaseActivity.
		switch(msg.what){
		case 0xcc:
			break;
		default:
			super.handleMessage(msg);
		break;
		}
	}
}
