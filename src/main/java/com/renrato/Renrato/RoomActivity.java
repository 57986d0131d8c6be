/*
 * Shows one room and its lamps. onCreate takes the room from the intent extras or, when no room id
 * is given, from the lamp that getMacId and getSubDeviceId identify in ZaldeTorRoomInfoDatabase.
 * It then loads that room's lamp list into ledList, which updateLedView, the click handlers and
 * the delete dialog all share. updateLedView shows one of four panels depending on Wi-Fi state and
 * lamp count, and fills in the single-lamp panel. updateOneLedView sets bGetData, which decides
 * whether a tap on that panel may open CeilingLedActivity. handleMessage re-runs updateLedView
 * when Wi-Fi or device events arrive, so the screen follows live lamp state.
 */
package com.renrato.Renrato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrato.BaseActivity;
import com.renrato.CeilingLed.CeilingLedActivity;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.DeviceInfo.DeviceTypeCollect;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.LedApplication;
import com.renrato.util.CommonApi;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.List;

public class RoomActivity extends BaseActivity {
	/**
	 * -1 means no room id was passed in the intent, and onCreate then looks the room up from the
	 * lamp instead.
	 */
	private int roomId = -1;
	private String roomName ="";
	private int roomType = ZaldeTorDefine.RoomType.MASTER_ROOM.ordinal();

	private List<ZaldeTorDefine.LedInfo> ledList = new ArrayList<ZaldeTorDefine.LedInfo>();
	private LinearLayout visible_layout = null;
	/**
	 * True only while the single lamp's live data was found on the last refresh; taps on the lamp
	 * panel are refused otherwise.
	 */
	private boolean bGetData = false;
	/** The layout's lamp picture, put back when the lamp is on again after the off picture. */
	private Drawable led_on_image = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room);

		Intent intent = getIntent();
		roomId = intent.getIntExtra("roomId", -1);
		roomName = intent.getStringExtra("roomName");
		roomType = intent.getIntExtra("roomType", ZaldeTorDefine.RoomType.MASTER_ROOM.ordinal());
		// Without a room id, the chain is lamp (mac plus sub-device id), then its roomId, then the
		// room record, which gives the name and type; if any step finds nothing,
		// backToPrevActivity is called.
		if(roomId == -1) {
			boolean bRoomExist = false;
			byte[] macId = getMacId();
			if (macId != null) {
				ZaldeTorDefine.LedInfo ledInfo = ZaldeTorRoomInfoDatabase.getLedInfo(macId, getSubDeviceId());
				if(ledInfo != null) {
					roomId = ledInfo.roomId;
					
					ZaldeTorDefine.RoomInfo roomInfo = ZaldeTorRoomInfoDatabase.getRoomInfo(roomId);
					if(roomInfo != null) {
						bRoomExist = true;
						roomName = roomInfo.roomName.toString();
						roomType = roomInfo.roomType;
					}
				} 
			}
			if (bRoomExist == false) {
				backToPrevActivity();
			}
		}
		
		final TextView room_name = (TextView)findViewById(R.id.room_name);
		room_name.setText(roomName);
		
		final ImageButton room_btn = (ImageButton) findViewById(R.id.room_btn);
		// Room type is stored as an enum ordinal; any value other than master, child or guest gets
		// the generic room icon.
		if(roomType == ZaldeTorDefine.RoomType.MASTER_ROOM.ordinal()) {
			room_btn.setImageResource(R.drawable.master_room_btn);
		} else if(roomType == ZaldeTorDefine.RoomType.CHILD_ROOM.ordinal()) {
			room_btn.setImageResource(R.drawable.child_room_btn);
		} else if(roomType == ZaldeTorDefine.RoomType.GUEST_ROOM.ordinal()) {
			room_btn.setImageResource(R.drawable.guest_room_btn);
		} else {
			room_btn.setImageResource(R.drawable.other_room_btn);
		}
		room_btn.setOnClickListener(onBtnClickListener);
		
		Button back_btn = (Button) findViewById(R.id.back_btn);
		ImageButton led_connect_btn = (ImageButton) findViewById(R.id.led_connect_btn);
		ImageButton add_led_btn = (ImageButton) findViewById(R.id.add_led_btn);
		back_btn.setOnClickListener(onBtnClickListener);
		led_connect_btn.setOnClickListener(onBtnClickListener);
		add_led_btn.setOnClickListener(onBtnClickListener);

		LinearLayout one_led_layout = (LinearLayout) findViewById(R.id.one_led_layout);
		ImageButton del_led_btn = (ImageButton) findViewById(R.id.del_led_btn);
		one_led_layout.setOnClickListener(onBtnClickListener);
		del_led_btn.setOnClickListener(onBtnClickListener);
		
		// The list must be loaded before updateLedView, which picks the panel by its size and
		// reads element 0 for a single lamp.
		ledList = ZaldeTorRoomInfoDatabase.getLedList(roomId);
		updateLedView();
	
	}

	/**
	 * One listener serves every button, dispatching on the clicked view's id.
	 */
	android.view.View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override	
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.back_btn:
				backToPrevActivity();
				break;
				
				
			// Passes the current room's id, type and name on to AddRoomActivity.
			case R.id.room_btn:
				{
					Intent intent = new Intent();
					intent.putExtra("roomId", roomId);
					intent.putExtra("roomType", roomType);
					intent.putExtra("roomName", roomName);
					ChangeActivity(AddRoomActivity.class, intent);
				}
				break;
				
			// Opens the system Wi-Fi settings so the phone can join the lamp's network.
			case R.id.led_connect_btn:
				{
					Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
				}
				break;
			case R.id.add_led_btn:
				{
					Intent intent = new Intent();
					intent.putExtra("roomId", roomId);
					// The lamp type is sent as a byte, so the constant is narrowed before it is
					// put in the extras.
					intent.putExtra("ledType", (byte) DeviceTypeCollect.DEVICE_TYPE_CEILING_2);
					ChangeActivity(AddLedActivity.class, intent);
				}
				break;

			case R.id.one_led_layout:
				// The toast asks the user to connect first; it appears when the last refresh found
				// no live data for this lamp.
				if(bGetData == false) {
					LedApplication.showToast(RoomActivity.this, "请连接后再重试!");
					break;
				}
				if(ledList != null) {
					ZaldeTorDefine.LedInfo ledInfo = ledList.get(0);
					if(ledInfo != null) {
						// The shared control list is emptied or created so that it names only this
						// one lamp before CeilingLedActivity opens.
						if(mutiLedControlList != null) {
							mutiLedControlList.clear();
						} else {
							mutiLedControlList = new ArrayList<RoomActivity.LedMark>();
						}
						mutiLedControlList.add(new LedMark(ledInfo.macId, (byte) ledInfo.subDevId));
						ChangeActivity(CeilingLedActivity.class);
					}
				}
				break;
			case R.id.del_led_btn:
				{
					// Only the single-lamp panel's lamp is removed, always element 0, and only
					// after the user confirms.
					ZaldeTorDefine.LedInfo ledInfo = ledList.get(0);
					if(ledInfo != null) {
						showRemoveLedFromRoomConformDialog(ledInfo.macId, ledInfo.subDevId);
					}
				}
				break;
			}
		}
	};

	public void updateOneLedView() {
		ImageView led_light = (ImageView) findViewById(R.id.led_light);
		TextView led_name = (TextView) findViewById(R.id.led_name);
		TextView led_status = (TextView) findViewById(R.id.led_status);
		TextView led_bright = (TextView) findViewById(R.id.led_bright);
		TextView led_chroma = (TextView) findViewById(R.id.led_chroma);
		TextView led_timer = (TextView) findViewById(R.id.led_timer);
		// Captured once, before any off picture is set, because after setImageResource the view
		// would return the off picture and the on picture would be lost.
		if(led_on_image == null) {
			led_on_image = led_light.getDrawable();
		}

		// Reset first, so any failed lookup below leads to the "unconnected" display and blocks
		// the panel tap.
		bGetData = false;
		ZaldeTorDefine.LedInfo ledInfo = ledList.get(0);
		if(ledInfo != null) {
			DeviceInfo deviceInfo = LedApplication.getDeviceInfo(ledInfo.macId);
			if(deviceInfo != null) {
				CeilingLedDeviceInfo ceilingLedInfo = CeilingLedDeviceInfo.getCeilingLedInfo(deviceInfo, (byte) ledInfo.subDevId);
				if(ceilingLedInfo != null) {
					bGetData = true;
					// Name priority: a remark name stored in the database, then the
					// device-reported name, then "Led" plus the sub-device id, for example "Led3".
					String temp_str = SubDeviceInfo.getRemarkNameFromDataBase(deviceInfo.macId, (byte)ledInfo.subDevId);
					if (temp_str != null && !temp_str.isEmpty()) {
						led_name.setText(temp_str);
					} else if(!ceilingLedInfo.subDeviceName.isEmpty()) {
						led_name.setText(ceilingLedInfo.subDeviceName);
					} else {

						led_name.setText("Led" + ceilingLedInfo.subDeviceId);
					}
					
					long dimm = ceilingLedInfo.getDimmerPercent();
					long color = ceilingLedInfo.getColorPercent();
					// Integer division drops the remainder; with a divisor of 100, a raw 4599
					// shows as 45%.
					long dimm_percent = dimm / (CeilingLedDeviceInfo.PERCENT_RATE * 100L); 
					long color_percent = color / (CeilingLedDeviceInfo.PERCENT_RATE * 100L); 
					temp_str =  getString(R.string.status);
					byte onoff = ceilingLedInfo.getOnoff();
					if(onoff != 0) {
						led_light.setImageDrawable(led_on_image);
						// The colour percentage becomes the drawable level, so a level-aware on
						// picture can change with colour.
						led_light.setImageLevel((int) color_percent);
						led_status.setText(temp_str + ":  " + getString(R.string.led_on));
						led_bright.setText(getString(R.string.led_bright) + ":  " + String.valueOf(dimm_percent) + "%");
						led_chroma.setText(getString(R.string.chroma) + ":  " + String.valueOf(color_percent) + "%");
					} else {
						led_light.setImageResource(R.drawable.big_ceilingled_off);
						led_status.setText(temp_str + ":  " + getString(R.string.led_off));
						led_bright.setText(getString(R.string.led_bright) + ":  - - -");
						led_chroma.setText(getString(R.string.chroma) + ":  - - -");
					}
				}
			}
		}
		// When no live data exists, a stored remark name is still shown if present; otherwise the
		// name text keeps whatever it held before.
		if(bGetData == false) {
			String temp_str = SubDeviceInfo.getRemarkNameFromDataBase(ledInfo.macId, (byte)ledInfo.subDevId);
			if (temp_str != null && !temp_str.isEmpty() ) {
				led_name.setText(temp_str);
			}
			led_status.setText(getString(R.string.status) + ": " + getString(R.string.unconect));
			led_bright.setText(getString(R.string.led_bright) + ": " + "- - -");
			led_chroma.setText(getString(R.string.chroma) + ": " + "- - -");
		}
	}

	public void updateLedView() {
		LinearLayout visible_layout_new = null;
		// Checks run in order: no Wi-Fi wins over any lamp count; then 0, exactly 1, or several
		// lamps; only the single-lamp case fills in details.
		if(CommonApi.isWiFiActive() == false) {
			visible_layout_new = (LinearLayout) findViewById(R.id.led_unconnect_layout);
		} else if(ledList.size() <= 0) {
			visible_layout_new = (LinearLayout) findViewById(R.id.no_led_layout);
		} else if(ledList.size() == 1) {
			visible_layout_new = (LinearLayout) findViewById(R.id.one_led_layout);
			updateOneLedView();
		} else {
			visible_layout_new = (LinearLayout) findViewById(R.id.multi_led_layout);
		}
		
		// Visibility changes only when the chosen panel differs; on the first call there is no
		// previous panel to hide.
		if(visible_layout_new != null && visible_layout_new != visible_layout) {
			if(visible_layout != null) {
				visible_layout.setVisibility(View.GONE);
			}
			visible_layout = visible_layout_new;
			visible_layout.setVisibility(View.VISIBLE);
		}
	
	}
	
	/**
	 * Not cancelable, so the user must pick a button; cancel does nothing, and OK removes the lamp
	 * from the room.
	 */
	public void showRemoveLedFromRoomConformDialog(final byte[] mac, final int subDevId) { 
		new AlertDialog.Builder(this)  
				.setIcon(R.drawable.ic_launcher)  
				.setTitle(R.string.warning)  
				.setMessage(R.string.led_remove_from_room)
				.setCancelable(false)
				.setNeutralButton(R.string.alert_dialog_cancel, null) 
				.setPositiveButton(R.string.alert_dialog_ok,  
						new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface arg0, int arg1) {

								ZaldeTorRoomInfoDatabase.deleteLedFromRoom(mac, (byte) subDevId);
								// The list is reloaded and the view refreshed, so removing the
								// last lamp switches to the no-lamp panel.
								ledList = ZaldeTorRoomInfoDatabase.getLedList(roomId);
								updateLedView();
							}  
						})  
				.show();
	}

	/**
	 * Every listed Wi-Fi or device event triggers a full refresh; all other messages go to the
	 * base activity.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case EventIdCollect.WIFI_CONNECT:
		case EventIdCollect.WIFI_DISCONNECT:
		case EventIdCollect.GET_NEW_DEVICE:
		case EventIdCollect.GET_DEVICE_NAME:
		case EventIdCollect.GET_SUB_DEVICE_INFO:
		case EventIdCollect.GET_SUB_DEVICE_NAME:
		case EventIdCollect.WIFI_RESTART_CONFORM:
		case EventIdCollect.WIFI_RESET_CONFORM:
		case EventIdCollect.DEVICE_OFF_LINE:
		case EventIdCollect.GET_CEILING2_INFO:
		case EventIdCollect.GET_CEILING2_ONOFF_STATUS:
			updateLedView();
			break;
			
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
