/*
 * Shows the saved rooms as a grid of tiles, each marked by whether any connected lamp in it is on,
 * with an add tile at the end. A three-state mode (idle, action, delete) picks which bottom bar is
 * visible, the grid's layout weight and whether tiles show checkboxes, and the back key steps
 * delete to action to idle, then offers to exit. updateList rebuilds the shared listInfo from the
 * room database and the live device list, and device events in handleMessage trigger the same
 * rebuild. In delete mode, taps and the select-all box set check flags in listInfo, and the delete
 * button removes the checked rooms and returns to idle.
 */
package com.renrato;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.DeviceInfo.DeviceTypeCollect;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.Renrato.AddRoomActivity;
import com.renrato.Renrato.ZaldeTorDefine.LedConnectStatus;
import com.renrato.Renrato.ZaldeTorDefine.LedInfo;
import com.renrato.Renrato.ZaldeTorDefine.LedOnOffStatus;
import com.renrato.Renrato.ZaldeTorDefine.RoomInfo;
import com.renrato.Renrato.ZaldeTorDefine.RoomType;
import com.renrato.Renrato.ZaldeTorRoomInfoDatabase;
import com.renrato.Renrato.RoomActivity;
import com.renrato.apk.update.UpdateManager;
import com.renrato.util.CommonApi;
import com.renrato.util.GridViewForRoomAdapter;
import com.renrato.util.GridViewForRoomAdapter.ItemInfo;
import com.renrato.util.GridViewForRoomAdapter.OnAddBtnClickListener;
import com.renrato.util.GridViewForRoomAdapter.OnCheckChangedListener;
import com.renrato.util.GridViewForRoomAdapter.RoomStatus;
import com.renrato.util.IconTextItem;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.List;

public class LedMainActivity extends BaseActivity {

	/**
	 * Screen modes; mRoomHandleStatus is reassigned only inside updateRoomHandleStatus, and
	 * onKeyDown and the tile click handler branch on it.
	 */
	public static enum RoomHandleStatus {
		ROOM_STATUS_IDLE, ROOM_STATUS_ACTION, ROOM_STATUS_DELETE
	}

	private GridView room_list = null;
	private GridViewForRoomAdapter mAdapter = null;
	/**
	 * The adapter is built on this same list object, and updateList clears and refills it in
	 * place, so the adapter and this activity always see the same items, with the add tile last.
	 */
	private List<ItemInfo> listInfo = new ArrayList<ItemInfo>();
	private FrameLayout gridview_parent_view = null;

	private RoomHandleStatus mRoomHandleStatus = RoomHandleStatus.ROOM_STATUS_IDLE;
	private LinearLayout layout_idle = null;
	private LinearLayout layout_control = null;
	private LinearLayout layout_delete = null;
	private CheckBox all_select = null;
	private ImageButton delete_btn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_led_main);

		// Each creation starts with an empty mutiLedControlList, reusing the list object if one
		// already exists.
		if (null != mutiLedControlList) {
			mutiLedControlList.clear();
		} else {
			mutiLedControlList = new ArrayList<>();
		}

		gridview_parent_view = (FrameLayout) findViewById(R.id.gridview_parent_view);
		LinearLayout gridview_pre_view = (LinearLayout) findViewById(R.id.gridview_pre_view);

		room_list = (GridView) findViewById(R.id.room_list);
		ImageButton info_btn = (ImageButton) findViewById(R.id.info_btn);
		ImageButton more_btn = (ImageButton) findViewById(R.id.more_btn);
		IconTextItem delete_room_btn = (IconTextItem) findViewById(R.id.delete_room_btn);
		IconTextItem all_led_btn = (IconTextItem) findViewById(R.id.all_led_btn);
		all_select = (CheckBox) findViewById(R.id.all_select);
		delete_btn = (ImageButton) findViewById(R.id.delete_btn);

		info_btn.setOnClickListener(onBtnClickListener);
		more_btn.setOnClickListener(onBtnClickListener);
		delete_room_btn.setOnClickListener(onBtnClickListener);
		all_led_btn.setOnClickListener(onBtnClickListener);
		delete_btn.setOnClickListener(onBtnClickListener);

		layout_idle = (LinearLayout) findViewById(R.id.layout_idle);
		layout_control = (LinearLayout) findViewById(R.id.layout_control);
		layout_delete = (LinearLayout) findViewById(R.id.layout_delete);

		// Checkboxes start hidden; the idle mode entered at the end of onCreate keeps them hidden
		// and fills the grid.
		mAdapter = new GridViewForRoomAdapter(this, gridview_pre_view, listInfo);
		mAdapter.setShowCheckBox(false);
		mAdapter.setOnCheckChangedListener(new OnCheckChangedListener() {
			@Override
			public void OnCheckChanged(CompoundButton arg0, int position,
					boolean isCheck) {
				// The position is checked against listInfo before use; a valid item refreshes both
				// the delete button and the select-all box.
				if ((null != listInfo) && (listInfo.size() > position)) {
					ItemInfo roomInfo = listInfo.get(position);
					if (null != roomInfo) {
						LedMainActivity.this.updateDeleteBtn();
						LedMainActivity.this.updateAllSelectCheckBox();
					}
				}
			}
		});
		mAdapter.setOnAddBtnClickListener(new OnAddBtnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChangeActivity(AddRoomActivity.class);
			}
		});
		room_list.setAdapter(mAdapter);

		room_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// In delete mode a tap flips the tile's check flag instead of opening the room; in
				// the other modes it opens RoomActivity with the room's id, type and name as
				// extras.
				if ((null != listInfo) && (listInfo.size() > arg2)) {
					ItemInfo roomInfo = listInfo.get(arg2);
					if (null != roomInfo) {
						if (mRoomHandleStatus == RoomHandleStatus.ROOM_STATUS_DELETE) {
							roomInfo.checkStatus = !roomInfo.checkStatus;
							mAdapter.notifyDataSetChanged();
							LedMainActivity.this.updateDeleteBtn();
							LedMainActivity.this.updateAllSelectCheckBox();
						} else {
							Intent intent = new Intent();
							intent.putExtra("roomId", roomInfo.roomId);
							intent.putExtra("roomType", roomInfo.roomType);
							intent.putExtra("roomName", roomInfo.roomName);
							ChangeActivity(RoomActivity.class, intent);
						}
					}
				}
			}
		});

		all_select.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CheckBox checkBox = (CheckBox) arg0;		
				boolean bCheck = checkBox.isChecked();
				
				// The box's new state is copied to every entry in listInfo, the add tile included,
				// then the grid is redrawn.
				if (null != listInfo) {
					for (ItemInfo info : listInfo) {
						info.checkStatus = bCheck;
					}
				}
				
				checkBox.setChecked(bCheck);
				mAdapter.notifyDataSetChanged();
				
				updateDeleteBtn();
			}
		});

		// Entering idle calls updateList, so this fills the grid; updateDeleteBtn then enables
		// delete only if some new item is already checked.
		updateRoomHandleStatus(RoomHandleStatus.ROOM_STATUS_IDLE);
		updateDeleteBtn();
		
		ChkApkUpdate(UpdateManager.CHK_TYPE_AUTOAPK);
	}

	/**
	 * The manual type from the info button always checks; the automatic type returns early when
	 * the application is null or did not start from the old splash screen.
	 */
	private void ChkApkUpdate(int type)
	{
    	if (UpdateManager.CHK_TYPE_AUTOAPK == type)
    	{
    		LedApplication application = CommonApi.getApplication();
    		if (null == application || !application.IsOldSplashActivity())//判断是否是从老的闪屏进入的。
    		{
    			return;
    		}
    	}
    	
		UpdateManager manager = new UpdateManager(LedMainActivity.this, type);
		manager.checkApkUpdate();//检查升级
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;

		// The back key is always consumed (returns true), either stepping back one mode or, from
		// idle, asking whether to exit; other keys go to the base class.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			switch (mRoomHandleStatus) {
			case ROOM_STATUS_IDLE:
				showExitDialog();
				break;
			case ROOM_STATUS_ACTION:
				updateRoomHandleStatus(RoomHandleStatus.ROOM_STATUS_IDLE);
				break;
			case ROOM_STATUS_DELETE:
				updateRoomHandleStatus(RoomHandleStatus.ROOM_STATUS_ACTION);
				break;
			default:
				break;
			}

			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}

		return retValue;
	}

	/**
	 * The message is alert_dialog_text formatted with the app name; OK calls ExitApplication, and
	 * cancel just closes the dialog.
	 */
	public void showExitDialog() {
		AlertDialog.Builder dialog = new Builder(LedMainActivity.this);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(String.format(getResources().getString(
				R.string.alert_dialog_text), getResources().getString(
				R.string.app_name)));
		dialog.setCancelable(true);
		dialog.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ExitApplication();
					}
				});
		dialog.setNegativeButton(R.string.alert_dialog_cancel, null);
		dialog.create();
		dialog.show();
	}

	/**
	 * One listener for five buttons, dispatched on the clicked view's id.
	 */
	View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.info_btn:
				ChkApkUpdate(UpdateManager.CHK_TYPE_HANDAPK);
				break;
			case R.id.more_btn:
				updateRoomHandleStatus(RoomHandleStatus.ROOM_STATUS_ACTION);
				break;
			case R.id.delete_room_btn:
				updateRoomHandleStatus(RoomHandleStatus.ROOM_STATUS_DELETE);
				break;
			case R.id.all_led_btn:
				Intent intent = new Intent();
				// -1 asks LedListActivity for every lamp type.
				intent.putExtra("ledType", (byte) -1);
				ChangeActivity(LedListActivity.class, intent);
				break;
			case R.id.delete_btn:
				// The id array is sized to the whole list but only its first deleteCount slots are
				// filled, and the count is passed along; for four items with the second and third
				// checked, the array is id2, id3, 0, 0 with count 2.
				if (null != listInfo) {
					int deleteCount = 0;
					int[] roomIdArray = new int[listInfo.size()];
					
					for (ItemInfo info : listInfo) {
						if (info.checkStatus) {
							roomIdArray[deleteCount] = info.roomId;
							deleteCount++;
						}
					}
					
					if (deleteCount > 0) {
						ZaldeTorRoomInfoDatabase.deleteRoom(roomIdArray,
								deleteCount);
					}
				}

				// Returning to idle runs updateList, so the deleted rooms drop out of the grid and
				// new items replace the checked ones.
				updateRoomHandleStatus(RoomHandleStatus.ROOM_STATUS_IDLE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * If the grid parent has no layout params, nothing changes, not even the mode; the weight is
	 * 468 in idle and delete and 440 in action, and only idle reloads the list.
	 */
	public void updateRoomHandleStatus(
			RoomHandleStatus roomHandleStatus) {
		LayoutParams lp = (LayoutParams) gridview_parent_view
				.getLayoutParams();
		if (null != lp) {
			mRoomHandleStatus = roomHandleStatus;

			switch (mRoomHandleStatus) {
			case ROOM_STATUS_IDLE:
				lp.weight = 468.0f;
				layout_idle.setVisibility(View.VISIBLE);
				layout_control.setVisibility(View.GONE);
				layout_delete.setVisibility(View.GONE);

				mAdapter.setShowCheckBox(false);
				updateList();
				break;
			case ROOM_STATUS_ACTION:
				lp.weight = 440.0f;
				layout_idle.setVisibility(View.GONE);
				layout_control.setVisibility(View.VISIBLE);
				layout_delete.setVisibility(View.GONE);

				// Coming back from delete hides the checkboxes and redraws; otherwise the grid is
				// left alone.
				if (mAdapter.isShowCheckBox()) {
					mAdapter.setShowCheckBox(false);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case ROOM_STATUS_DELETE:
				lp.weight = 468.0f;
				layout_idle.setVisibility(View.GONE);
				layout_control.setVisibility(View.GONE);
				layout_delete.setVisibility(View.VISIBLE);

				mAdapter.setShowCheckBox(true);
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The delete button is enabled exactly when at least one item is checked; the scan stops at
	 * the first checked item.
	 */
	public void updateDeleteBtn() {
		boolean bHaveChecked = false;

		if (null != listInfo) {
			for (ItemInfo info : listInfo) {
				if (info.checkStatus) {
					bHaveChecked = true;
					break;
				}
			}
		}

		if (bHaveChecked) {
			delete_btn.setEnabled(true);
		} else {
			delete_btn.setEnabled(false);
		}
	}

	public void updateAllSelectCheckBox() {
		boolean bHaveChecked = false;
		boolean bAllChecked = true;

		if (null != listInfo) {
			// A checked item sets bHaveChecked whatever its type, but an unchecked one clears
			// bAllChecked only if it is not the add tile.
			for (ItemInfo info : listInfo) {
				if (info.checkStatus) {
					bHaveChecked = true;
				} else if (info.roomType != RoomType.ADD_ROOM.ordinal()) {
					bAllChecked = false;
				}
			}
		}

		// The box is only ticked when at least one item is checked and no room is unchecked (the
		// add tile does not count), so an empty list leaves it clear.
		if (bHaveChecked && bAllChecked) {
			all_select.setChecked(true);
		} else {
			all_select.setChecked(false);
		}
	}

	public void updateList() {
		listInfo.clear();

		List<RoomInfo> roomList = ZaldeTorRoomInfoDatabase.getRoomList();
		// An empty database gets three default rooms, then the list is read again so the rooms
		// carry their stored ids.
		if (roomList.size() == 0) {
			ZaldeTorRoomInfoDatabase.insertRoomToDataBase(
					RoomType.CHILD_ROOM.ordinal(), getString(R.string.child_room));
			ZaldeTorRoomInfoDatabase.insertRoomToDataBase(
							RoomType.MASTER_ROOM.ordinal(),	getString(R.string.master_room));
			ZaldeTorRoomInfoDatabase.insertRoomToDataBase(
					RoomType.GUEST_ROOM.ordinal(), getString(R.string.guest_room));
			
			roomList = ZaldeTorRoomInfoDatabase.getRoomList();
		} 
		
	
		// Stored LEDs are fetched with argument -1; the loop below sets status fields on these
		// same objects before they are attached to rooms.
		List<LedInfo> ledList = ZaldeTorRoomInfoDatabase.getLedList(-1);

		List<DeviceInfo> deviceInfoArray = LedApplication.getDeviceList();
		
		for (DeviceInfo deviceInfo : deviceInfoArray) {
			// Repeaters with no sub-devices are skipped; for the others, each CEILING_2 sub-device
			// marks the stored LED whose MAC and sub-device id both match.
			if ((DeviceTypeCollect.DEVICE_TYPE_REPEATER == deviceInfo.deviceType) && (deviceInfo.subDeviceNum > 0)) {// define类型设备
				List<SubDeviceInfo> subDeviceList = deviceInfo
						.getSubDeviceList();

				if (null != subDeviceList) {
					for (SubDeviceInfo subDeviceInfo : subDeviceList) {
						if (DeviceTypeCollect.DEVICE_TYPE_CEILING_2 == subDeviceInfo.subDeviceType) {// LED型子设备

							// Stops at the stored LED with this MAC and sub-device id.
							for (LedInfo ledInfo : ledList) {							
								if (CommonApi.isMacEquals(ledInfo.macId, deviceInfo.macId)
										&& ledInfo.subDevId == subDeviceInfo.subDeviceId) {
									ledInfo.ledConnectStatus = LedConnectStatus.CONNECTED;
									if (0 != subDeviceInfo.getOnOffStatus()) {
										ledInfo.ledOnOffStatus = LedOnOffStatus.LED_ON;
									} else {
										ledInfo.ledOnOffStatus = LedOnOffStatus.LED_OFF;
									}
									break;
								}
							}
						}
					}
				}
			} else if (DeviceTypeCollect.DEVICE_TYPE_CEILING_2 == deviceInfo.deviceType) {// LED型单品设备

				// A standalone CEILING_2 device marks only the first stored LED with its MAC;
				// on/off comes from the device's sub-device with that LED's subDevId, and if there
				// is none only the connected state is set.
				for (LedInfo ledInfo : ledList) {
					if (CommonApi.isMacEquals(ledInfo.macId, deviceInfo.macId)) {
						ledInfo.ledConnectStatus = LedConnectStatus.CONNECTED;
						SubDeviceInfo subDeviceInfo = deviceInfo
								.getSubDeviceInfo((byte) ledInfo.subDevId);
						if (null != subDeviceInfo) {
							if (0 != subDeviceInfo.getOnOffStatus()) {
								ledInfo.ledOnOffStatus = LedOnOffStatus.LED_ON;
							} else {
								ledInfo.ledOnOffStatus = LedOnOffStatus.LED_OFF;
							}
						}
						break;
					}
				}
			}
		}

		/*
		 * 遍历房间列表，将房间与配置给它的每一盏led匹配
		 */
		for (RoomInfo room : roomList) {
			// Join of rooms and LEDs by roomId, costing rooms times LEDs comparisons; each match
			// is appended to the room's ledList and counted in ledCount.
			for (LedInfo info : ledList) {
				if (info.roomId == room.roomId) {
					room.ledList.add(info);
					room.ledCount++;
				}
			}
		}

		for (RoomInfo roomInfo : roomList) {
			ItemInfo roomItem = new ItemInfo();
			roomItem.roomId = roomInfo.roomId;
			roomItem.roomName = roomInfo.roomName;
			roomItem.roomType = roomInfo.roomType;
			// Any connected LED that is on sets LED_ON and ends the scan; connected LEDs that are
			// all off give LED_OFF; a room with no connected LED keeps the ItemInfo's initial
			// roomStatus. For LEDs connected-off then connected-on, the status goes LED_OFF then
			// LED_ON.
			if ((null != roomInfo.ledList) && (roomInfo.ledList.size() > 0)) {
				for (LedInfo info : roomInfo.ledList) {
					if (LedConnectStatus.CONNECTED == info.ledConnectStatus) {
						if (LedOnOffStatus.LED_ON == info.ledOnOffStatus) {
							roomItem.roomStatus = RoomStatus.LED_ON;
							break;
						} else {
							roomItem.roomStatus = RoomStatus.LED_OFF;
						}
					}
				}
			}

			listInfo.add(roomItem);
		}

		// The add tile gets only its roomType, so its id and name keep ItemInfo's initial values.
		ItemInfo roomItemAdd = new ItemInfo();
		roomItemAdd.roomType = RoomType.ADD_ROOM.ordinal();
		listInfo.add(roomItemAdd);

		// The same listInfo object is handed back to the adapter before redrawing.
		mAdapter.setList(listInfo);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void handleMessage(Message msg) {
		// These eleven events rebuild the list in any mode; the rebuild creates new ItemInfo
		// objects and does not copy check marks into them. All other messages go to the base
		// class.
		switch (msg.what) {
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
			updateList();
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
