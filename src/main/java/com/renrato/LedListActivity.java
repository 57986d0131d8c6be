/*
 * Shows the LEDs the application knows about as an expandable list, optionally filtered to one LED
 * type, and opens the matching control screen when a row is tapped. getListData chooses which
 * device MACs qualify, and updateList turns them into ItemInfo rows and per-type counts. Both run
 * again on resume and on device or Wi-Fi events delivered to handleMessage. A search forces a
 * device scan and sets nShowSearchingTick, which a 200 ms repeating runnable counts down to drive
 * the "searching" label. checkTimerTask starts periodic scans while no search is showing, and a
 * tap stores one LedMark in mutiLedControlList before switching activity.
 */
package com.renrato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import com.renrato.CeilingLed.CeilingLedActivity;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.DeviceInfo.DeviceTypeCollect;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.util.CommonApi;
import com.renrato.util.ExpandableListViewAdapter;
import com.renrato.util.ExpandableListViewAdapter.ItemInfo;
import com.renrato.util.PageHeaderView;
import com.renrato.plantled.PlantLedActivity;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LedListActivity extends BaseActivity {
	/**
	 * -1 means no type filter; any other value is a device type code taken from the intent extra
	 * or from the current device.
	 */
	int ledType = -1;
	/**
	 * Rebuilt by updateList; the ceiling and plant counts decide whether the multi-LED button is
	 * enabled and whether a type picker is shown.
	 */
	int ledCount = 0;
	int ceilingLedCount = 0;
	int plantLedCount = 0;

	/**
	 * MAC ids chosen by getListData; updateList looks each one up again, so rows reflect the
	 * current DeviceInfo.
	 */
	private List<byte[]> deviceListUi = new ArrayList<byte[]>();
	/**
	 * Shared with the adapter and refilled in place by updateList.
	 */
	private List<ItemInfo> listInfo = new ArrayList<ItemInfo>();
	private ExpandableListView exlv;
	private ExpandableListViewAdapter mAdapter = null;

	private Button multi_led_handle = null;
	private Button search = null;
	private TextView search_status;
	private TextView list_count;

	/**
	 * Records whether the label currently says "searching", so the runnable rewrites it only when
	 * that state changes.
	 */
	private boolean bShowSearching = false;
	/**
	 * Counts down once per 200 ms run; Search sets it to 5, so the label clears about one second
	 * later.
	 */
	private int nShowSearchingTick = 0;

	private AlertDialog alertDialog = null;

	private Handler handlerUpdateSearchText = new Handler();
	private Runnable runnableUpdateSearchText = new Runnable() {
		@Override
		public void run() {
			// Ticks only while a search is showing: it clears the label on reaching zero, and
			// otherwise sets the label if it is not shown yet.
			if (nShowSearchingTick > 0) {
				nShowSearchingTick--;
				if (nShowSearchingTick == 0) {
					updateSearchText();
				} else if (!bShowSearching) {
					updateSearchText();
				}
			}
			// Reposts itself every time, so the loop runs until onDestroy removes it.
			handlerUpdateSearchText.postDelayed(this, 200);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_led_list);

		// The byte extra is sign-extended into the int field and defaults to -1 when absent; the
		// fallback below uses the current device, and the current sub device's type overrides it.
		ledType = this.getIntent().getByteExtra("ledType", (byte) -1);
		if (ledType == -1) {
			DeviceInfo deviceInfo = LedApplication.getDeviceInfo(getMacId());
			if (deviceInfo != null) {
				// A device type of 0 leaves ledType at -1, so the list stays unfiltered.
				if (deviceInfo.deviceType != 0) {
					ledType = deviceInfo.deviceType;
				}
				SubDeviceInfo subDeviceInfo = deviceInfo.getSubDeviceInfo(getSubDeviceId());
				if (subDeviceInfo != null) {
					ledType = subDeviceInfo.subDeviceType;
				}
			}
		}

		// Must run after ledType is settled, because getListData filters on it.
		getListData();

		PageHeaderView pageHeaderView = (PageHeaderView) findViewById(R.id.page_header);
		// Any other type keeps the title from the layout.
		switch (ledType) {
		case -1:
			pageHeaderView.getHeaderTitleView().setText(R.string.all_led_list);
			break;
		case DeviceTypeCollect.DEVICE_TYPE_PLANT:
			pageHeaderView.getHeaderTitleView().setText(R.string.plant_led_list);
			break;
		case DeviceTypeCollect.DEVICE_TYPE_CEILING_2:
			pageHeaderView.getHeaderTitleView().setText(R.string.ceiling_led_list);
			break;
		}

		multi_led_handle = (Button) findViewById(R.id.multi_led_handle);
		search = (Button) findViewById(R.id.search);
		search_status = (TextView) findViewById(R.id.search_status);
		list_count = (TextView) findViewById(R.id.list_count);

		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Search();
			}
		});

		multi_led_handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the unfiltered list holds both ceiling and plant LEDs, the user picks which
				// type to control together.
				if (ledType == -1 && ceilingLedCount > 0 && plantLedCount > 0) {
					String[] strLedType = { getString(R.string.title_activity_ceiling_led), getString(R.string.title_activity_plant_led) };
					new AlertDialog.Builder(LedListActivity.this).setItems(strLedType, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0: {
								Intent intent = new Intent();
								intent.putExtra("ledType", (byte) DeviceTypeCollect.DEVICE_TYPE_CEILING_2);
								ChangeActivity(LedSelectActivity.class, intent);
							}
								break;
							case 1: {
								Intent intent = new Intent();
								intent.putExtra("ledType", (byte) DeviceTypeCollect.DEVICE_TYPE_PLANT);
								ChangeActivity(LedSelectActivity.class, intent);
							}
								break;
							}
						}
					}).show();

				} else {
					Intent intent = new Intent();
					// With only one type present, ceiling is chosen if there is any ceiling LED,
					// otherwise plant.
					if (ledType == -1) {
						if (ceilingLedCount > 0) {
							intent.putExtra("ledType", (byte) DeviceTypeCollect.DEVICE_TYPE_CEILING_2);
						} else {
							intent.putExtra("ledType", (byte) DeviceTypeCollect.DEVICE_TYPE_PLANT);
						}
					} else {
						intent.putExtra("ledType", (byte) ledType);
					}
					ChangeActivity(LedSelectActivity.class, intent);
				}
			}
		});

		exlv = (ExpandableListView) findViewById(R.id.led_list);
		mAdapter = new ExpandableListViewAdapter(this, listInfo);
		mAdapter.setShowCheckBox(false);
		exlv.setAdapter(mAdapter);
		exlv.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// A group without children (a plain device, or a repeater with no matching sub
				// device) opens directly with subId 0; returning true stops it from expanding.
				if (listInfo != null) {
					ItemInfo itemInfo = listInfo.get(groupPosition);
					if (itemInfo != null && itemInfo.subList == null) {
						DeviceInfo deviceInfo = (DeviceInfo) itemInfo.userObj;
						if (deviceInfo != null) {
							gotoActivity(deviceInfo.deviceType, deviceInfo.macId, (byte) 0);
						}
						return true;
					}
				}
				// Groups with children return false, so the list expands them normally.
				return false;
			}
		});
		exlv.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (listInfo != null) {
					ItemInfo itemInfo = listInfo.get(groupPosition);
					// A child is a sub device of a repeater, so the repeater's MAC is combined
					// with the sub device's own type and id.
					if (itemInfo != null && itemInfo.subList != null) {
						DeviceInfo deviceInfo = (DeviceInfo) itemInfo.userObj;
						if (deviceInfo != null) {
							ItemInfo childItemInfo = itemInfo.subList.get(childPosition);
							if (childItemInfo != null) {
								SubDeviceInfo subDeviceInfo = (SubDeviceInfo) childItemInfo.userObj;
								if (subDeviceInfo != null) {
									gotoActivity(subDeviceInfo.subDeviceType, deviceInfo.macId, subDeviceInfo.subDeviceId);
								}
							}
						}
						return true;
					}
				}
				return false;
			}
		});

		updateList();
		updateSearchText();
		// Removing before posting keeps a single copy of the runnable looping.
		handlerUpdateSearchText.removeCallbacks(runnableUpdateSearchText);
		handlerUpdateSearchText.postDelayed(runnableUpdateSearchText, 200);
		// Runs last because it writes search_status, which is bound above.
		Search();
	}

	public void updateSearchText() {
		if (nShowSearchingTick > 0) {
			bShowSearching = true;
			search_status.setText(R.string.searching);
		} else {
			bShowSearching = false;
			search_status.setText("");
		}
	}

	public void Search() {
		// Dismissing an open warning first keeps at most one alert on screen.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		if (CommonApi.isWiFiActive()) {
			setForceScanDevice(true);
			nShowSearchingTick = 5;
			updateSearchText();
		} else {
			int iAlertTextId = R.string.wifi_not_connected;
			// The message says Wi-Fi is not open when it is disabled, and not connected when it is
			// enabled but inactive.
			if (CommonApi.isWiFiEnabled() == false) {
				iAlertTextId = R.string.wifi_not_open;
			}

			alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.warning).setMessage(iAlertTextId).
					setCancelable(false).setNeutralButton(R.string.alert_dialog_cancel, null).setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
	}

	/**
	 * The control list is cleared first, so exactly one LED is targeted. Types 3 and 1 change
	 * activity. Types 0 and 2 return true without navigating, and other types return false.
	 */
	public boolean gotoActivity(byte deviceType, byte[] mac, byte subId) {
		boolean ret = false;
		if (mutiLedControlList != null) {
			mutiLedControlList.clear();
		} else {
			mutiLedControlList = new ArrayList<LedMark>();
		}
		// The mark pairs the device MAC with a sub id; group clicks pass 0.
		mutiLedControlList.add(new LedMark(mac, subId));

		switch (deviceType) {
		case DeviceTypeCollect.DEVICE_TYPE_CEILING_2:
			ChangeActivity(CeilingLedActivity.class);
			ret = true;
			break;
		case DeviceTypeCollect.DEVICE_TYPE_PLANT:
			ChangeActivity(PlantLedActivity.class);
			ret = true;
			break;
		case DeviceTypeCollect.DEVICE_TYPE_CEILING_1:
			ret = true;
			break;
		case DeviceTypeCollect.DEVICE_TYPE_REPEATER:
			ret = true;
			break;
		}

		return ret;
	}

	public void updateList() {
		// Counters restart from zero on every call, so they always match the rows just built.
		ledCount = 0;
		ceilingLedCount = 0;
		plantLedCount = 0;

		listInfo.clear();

		for (byte[] mac : deviceListUi) {
			DeviceInfo deviceInfo = LedApplication.getDeviceInfo(mac);
			if (deviceInfo != null) {
				ItemInfo itemInfo = new ItemInfo();
				if (deviceInfo != null && (deviceInfo.deviceName.isEmpty() == false)) {
					itemInfo.title = deviceInfo.deviceName.toString();
				} else {
					// Without a name the title is the byte list, for example "[1, 2, 3, 4, 5, 6]".
					itemInfo.title = Arrays.toString(mac).toString();
				}
				itemInfo.subTitle = SubDeviceInfo.getRemarkNameFromDataBase(deviceInfo.macId, (byte) 0);
				if (itemInfo.subTitle.isEmpty()) {
					itemInfo.subTitle = getString(R.string.no_name);
					// Needs a MAC of at least six bytes; toHexString does not pad, so bytes 0x0A
					// and 0x3F give "a3f".
					int v = mac[4] & 0xFF;
					itemInfo.subTitle += Integer.toHexString(v);
					v = mac[5] & 0xFF;
					itemInfo.subTitle += Integer.toHexString(v);
				}

				itemInfo.userObj = deviceInfo;
				// A repeater gets one child per sub device that passes the filter, and each child
				// is counted as an LED instead of the repeater itself.
				if (deviceInfo.deviceType == DeviceTypeCollect.DEVICE_TYPE_REPEATER) {
					List<SubDeviceInfo> subDeviceList = deviceInfo.getSubDeviceList();
					if (subDeviceList != null && subDeviceList.size() > 0) {
						for (SubDeviceInfo subDeviceInfo : subDeviceList) {
							if ((ledType == -1) || (ledType == subDeviceInfo.subDeviceType)) {
								// 确定子设备为期望的类型
							} else {
								// 子设备不是期望的类型，继续遍历
								continue;
							}
							ItemInfo childItemInfo = new ItemInfo();
							if (itemInfo.subList == null) {
								itemInfo.subList = new ArrayList<ItemInfo>();
							}
							if (!subDeviceInfo.subDeviceName.isEmpty()) {
								childItemInfo.title = subDeviceInfo.subDeviceName.toString();
							} else {
								// Fallback title built from the sub id, for example id 3 gives
								// "Led3".
								childItemInfo.title = "Led" + subDeviceInfo.subDeviceId;
							}
							childItemInfo.userObj = subDeviceInfo;
							childItemInfo.subTitle = SubDeviceInfo.getRemarkNameFromDataBase(deviceInfo.macId, subDeviceInfo.subDeviceId);
							if (childItemInfo.subTitle.isEmpty()) {
								childItemInfo.subTitle = getString(R.string.no_name);
							}
							childItemInfo.status = subDeviceInfo.getOnOffStatus();
							itemInfo.subList.add(childItemInfo);

							// 统计
							ledCount++;
							if (subDeviceInfo.subDeviceType == DeviceTypeCollect.DEVICE_TYPE_CEILING_2) {
								ceilingLedCount++;
							} else if (subDeviceInfo.subDeviceType == DeviceTypeCollect.DEVICE_TYPE_PLANT) {
								plantLedCount++;
							}
						}
					}
				} else {
					List<SubDeviceInfo> subDeviceList = deviceInfo.getSubDeviceList();
					if (subDeviceList != null && subDeviceList.size() > 0) {
						// A plain device shows the on/off state of its first sub device, or -1
						// when it has none.
						itemInfo.status = subDeviceList.get(0).getOnOffStatus();
					} else {
						itemInfo.status = -1;
					}

					// 统计
					ledCount++;
					if (deviceInfo.deviceType == DeviceTypeCollect.DEVICE_TYPE_CEILING_2) {
						ceilingLedCount++;
					} else if (deviceInfo.deviceType == DeviceTypeCollect.DEVICE_TYPE_PLANT) {
						plantLedCount++;
					}
				}
				listInfo.add(itemInfo);
			}
		}

		// Builds a label such as prefix + "4" + unit suffix.
		String strListCount = getString(R.string.search_count).toString();
		strListCount += ledCount;
		strListCount += getString(R.string.unit_ge_device).toString();
		list_count.setText(strListCount);

		// The button is enabled only when at least one type has two or more LEDs.
		if (ceilingLedCount <= 1 && plantLedCount <= 1) {
			multi_led_handle.setEnabled(false);
		} else {
			multi_led_handle.setEnabled(true);
		}

		mAdapter.setList(listInfo);
		mAdapter.notifyDataSetChanged();

		// Once any LED is listed, an open Wi-Fi warning is no longer needed.
		if (ledCount > 0 && alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	public void getListData() {
		deviceListUi.clear();

		DeviceInfo deviceInfo;
		List<DeviceInfo> deviceList = LedApplication.getDeviceList();
		for (Iterator<DeviceInfo> itDevice = deviceList.iterator(); itDevice.hasNext();) {
			deviceInfo = itDevice.next();
			// Devices of the wanted type, or all devices when unfiltered, are added only once
			// deviceNameStatus reaches 2.
			if ((ledType == -1) || (ledType == deviceInfo.deviceType)) {
				// 确定主设备为期望的类型
			} else {
				// 主设备不是期望的类型，判断是否为组，继续遍历
				if (deviceInfo.deviceType == DeviceTypeCollect.DEVICE_TYPE_REPEATER && deviceInfo.subDeviceNum > 0) {
					List<SubDeviceInfo> subDeviceList = deviceInfo.getSubDeviceList();
					if (subDeviceList != null) {
						for (SubDeviceInfo subDeviceInfo : subDeviceList) {
							if (ledType == subDeviceInfo.subDeviceType) {
								deviceListUi.add(deviceInfo.macId);
								break;
							}
						}
					}
				}
				continue;
			}
			if (deviceInfo.deviceNameStatus == 2) {
				// 添加主设备
				deviceListUi.add(deviceInfo.macId);
			}
		}
	}

	@Override
	public SignalingBase checkTimerTask(int scanTheadTick) {
		// Runs every 30 ticks while no search is showing; it scans on multiples of 60, or on any
		// 30th tick when no devices are known. For example, tick 30 with devices present does
		// nothing, while tick 60 scans.
		if (nShowSearchingTick <= 0 && (scanTheadTick % 30 == 0)) {
			if (isEnableTimerTask()) {
				if ((scanTheadTick % 60 == 0) || LedApplication.getDeviceList().size() == 0) {
					if (CommonApi.isWiFiActive()) {
						// Six ticks here versus five in Search, so the label shows slightly longer
						// for timer scans.
						nShowSearchingTick = 6;
						setForceScanDevice(true);
					}
				}
			}
		}
		// Always returns null, so no signaling is queued from here.
		return null;
	}

	@Override
	protected void onResume() {
		// The list is rebuilt before super.onResume so returning from a control screen shows fresh
		// names and states.
		getListData();
		updateList();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the 200 ms loop, which would otherwise keep reposting after the activity is gone.
		handlerUpdateSearchText.removeCallbacks(runnableUpdateSearchText);
		super.onDestroy();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case EventIdCollect.WIFI_CONNECT:
		case EventIdCollect.WIFI_DISCONNECT: {
			// Wi-Fi connection changes rebuild the list and start a new search, which also updates
			// the warning dialog.
			getListData();
			updateList();
			Search();
		}
			break;
		case EventIdCollect.WIFI_RESTART_CONFORM:
		// These cases fall through into GET_NEW_DEVICE/GET_DEVICE_NAME, so the list is rebuilt a second time after Search.
		case EventIdCollect.WIFI_RESET_CONFORM: {
			getListData();
			updateList();
			Search();
		}
			// falls through to the list refresh below
		case EventIdCollect.GET_NEW_DEVICE:
		case EventIdCollect.GET_DEVICE_NAME:
		case EventIdCollect.DEVICE_OFF_LINE: {
			getListData();
			updateList();
		}
			break;
		case EventIdCollect.GET_SUB_DEVICE_INFO:
		case EventIdCollect.GET_SUB_DEVICE_NAME:
		case EventIdCollect.GET_CEILING2_INFO:
		case EventIdCollect.GET_CEILING2_ONOFF_STATUS:
		case EventIdCollect.GET_PLANT_INFO:
		case EventIdCollect.GET_PLANT_ONOFF_STATUS: {
			// Info and status events only redraw rows from the MACs already chosen; they do not
			// change which devices are listed.
			updateList();
		}
			break;
		case EventIdCollect.UI_CLICK_PAGE_HEADER_RIGHT_BTN:
			// The header's right button opens the system Wi-Fi settings.
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
			break;
		default:
			// Messages not handled here go to the base activity.
			super.handleMessage(msg);
			break;
		}
	}
}
