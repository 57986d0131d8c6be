/*
 * Lets the user pick LEDs of one type from the known devices and opens a control screen for that
 * selection. getListData filters the application's device list down to MAC ids, and initListData
 * turns those into rows for an expandable list, with child rows for repeater sub-devices. Clicks
 * and adapter checks flip checkStatus on those rows in place, and after each change
 * updateHandleBtn and updateAllSelectCheckBox recompute their controls from the same listInfo. On
 * confirm, checked rows become LedMark entries in mutiLedControlList, and gotoActivity chooses the
 * screen from ledType.
 */
package com.renrato;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import com.renrato.CeilingLed.CeilingLedActivity;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.DeviceInfo.DeviceTypeCollect;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.plantled.PlantLedActivity;
import com.renrato.util.ExpandableListViewAdapter;
import com.renrato.util.ExpandableListViewAdapter.ItemInfo;
import com.renrato.util.ExpandableListViewAdapter.OnCheckChangedListener;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LedSelectActivity extends BaseActivity{
	private ExpandableListView exlv;
	
	/**
	 * The value -1 means no type filter: getListData keeps every device and initListData keeps
	 * every sub-device, but updateHandleBtn then keeps the confirm button disabled.
	 */
	int ledType = -1;
	
	/**
	 * Counts one per plain group plus one per kept repeater child; a repeater's own group row adds
	 * nothing, even when it has no kept children.
	 */
	int ledCount = 0;
	
	/**
	 * MAC ids that passed the type filter; getListData fills this list and initListData reads it.
	 */
	private List<byte[]> deviceListUi= new ArrayList<byte[]>();
	
	/**
	 * A group whose subList is non-null takes its check state from its children; any other group
	 * uses its own checkStatus.
	 */
	private List<ItemInfo> listInfo = new ArrayList<ItemInfo>();
	
	private ExpandableListViewAdapter mAdapter = null;
	
	private Button btnHandle = null;
	private CheckBox checkBoxAllSelect= null;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setActivityNoMemory(this);	
	    setContentView(R.layout.activity_select_led);
	    this.setForceScanDevice(true);
	    
	    Intent intent = getIntent();
	    ledType = intent.getByteExtra("ledType", (byte) -1);
	    
	    // Must run after ledType is read, because it filters on it, and before initListData, which
	    // reads deviceListUi.
	    getListData();
	    
	    Button btnCancel = (Button)findViewById(R.id.cancel);
	    btnCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				backToPrevActivity();
			}
		});

	    btnHandle = (Button)findViewById(R.id.handle);
	    btnHandle.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (listInfo == null) {
					return;
				}
				// The list is cleared and reused, so marks from an earlier confirm do not carry
				// over.
				if (mutiLedControlList != null) {
					mutiLedControlList.clear();
				}
				else {
					mutiLedControlList = new ArrayList<LedMark>();
				}
				for (ItemInfo info : listInfo) {
					DeviceInfo devInfo = (DeviceInfo) info.userObj;
					if (null == devInfo) {
						continue;
					}
					// Each checked repeater child is marked with the repeater's MAC and the child
					// id; a plain device uses sub id 0.
					if (info.subList != null) {
						DeviceInfo mainDev = (DeviceInfo)info.userObj;
						for (ItemInfo subInfo : info.subList) {
							if (subInfo.checkStatus) {
								SubDeviceInfo dev = (SubDeviceInfo) subInfo.userObj;
								if (dev != null) {
									LedMark mark = new LedMark(mainDev.macId, dev.subDeviceId);
									mutiLedControlList.add(mark);
								}
							}
						}
					}
					else {
						if (info.checkStatus) {
							LedMark mark = new LedMark(devInfo.macId, (byte) 0);
							mutiLedControlList.add(mark);
						}
					}
				}
				
				// Nothing happens when no row is checked; otherwise ledType is narrowed back to a
				// byte to pick the screen.
				if (mutiLedControlList.size() > 0) {
					gotoActivity((byte)ledType);
				}
			}
	    });
	    
	    checkBoxAllSelect = (CheckBox)findViewById(R.id.all_select);
	    checkBoxAllSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox)v;
				boolean bCheck = check.isChecked();
				
				// Only leaf rows are set (children of repeaters, groups otherwise), which are the
				// same rows that updateHandleBtn and updateAllSelectCheckBox read.
				if (listInfo != null && listInfo.size() > 0) {
					for (ItemInfo info : listInfo) {
						if (info.subList != null) {
							for (ItemInfo subInfo : info.subList) {
								subInfo.checkStatus = bCheck;
							}
						}
						else {
							info.checkStatus = bCheck;
						}
					}
				}
				
				check.setChecked(bCheck);
				updateList();
				updateHandleBtn();
			}
		});
	    
	    exlv = (ExpandableListView)findViewById(R.id.led_list);
	    mAdapter = new ExpandableListViewAdapter(this, listInfo);
	    mAdapter.setShowCheckBox(true);
	    // Fires when the adapter's own checkbox changes a row, so only the derived controls need
	    // refreshing here.
	    mAdapter.setOnCheckChangedListener(new OnCheckChangedListener() {
			@Override
			public void OnCheckChanged(CompoundButton buttonView, int groupPosition,
					int childPosition, boolean isChild, boolean checkState) {
				if (listInfo == null) {
					return;
				}
				updateHandleBtn();
				updateAllSelectCheckBox();
			}
		});
	    
	    exlv.setAdapter(mAdapter);
	    exlv.setDivider(new ColorDrawable(Color.GRAY));
	    exlv.setDividerHeight(2);
	    
	    exlv.setOnGroupClickListener(new OnGroupClickListener() {
			// A group without children toggles its own check state
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				if (listInfo == null) {
					return false;
				}
				ItemInfo info = listInfo.get(groupPosition);
				// Returning false for repeater groups leaves expand and collapse to the list view.
				if (info == null || info.subList != null) {
					return false;
				}
				// Toggling here bypasses the adapter's check listener, so the all-select box is
				// refreshed here.
				info.checkStatus = (info.checkStatus == true) ? false:true;		
				updateList();
				updateHandleBtn();
				updateAllSelectCheckBox();
				// Returning true consumes the click, so a plain group never tries to expand.
				return true;
			}
		});
	    
	    exlv.setOnChildClickListener(new OnChildClickListener() {
			// Toggles the check state of the clicked child
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				if (listInfo == null) {
					return false;
				}
				ItemInfo groupInfo = listInfo.get(groupPosition);
				if (groupInfo == null || groupInfo.subList == null) {
					return false;
				}	

				DeviceInfo mainDevice = (DeviceInfo)groupInfo.userObj;
				// A repeater group with no device object swallows the click without toggling
				// anything.
				if (mainDevice == null) {
					return true;
				}
				
				ItemInfo info = groupInfo.subList.get(childPosition);
				if (info == null) {
					return true;
				}
				info.checkStatus = (info.checkStatus == true) ? false:true;					
				updateList();
				updateHandleBtn();
				updateAllSelectCheckBox();
				return true;
			}
		});
	    
	    // Needs mAdapter to exist already, because initListData ends by calling mAdapter.setList.
	    initListData();
	    
	    updateList();
	    updateHandleBtn();
	    updateAllSelectCheckBox();
	}
	
	/**
	 * Enables confirm only when at least one leaf row is checked and a type was passed in. The
	 * inner break leaves only the child loop, so the second bSelected test is what stops the group
	 * scan.
	 */
	public void updateHandleBtn() {
		boolean bSelected = false;
		if (listInfo != null) {
			for (ItemInfo info : listInfo) {
				if (info.subList != null) {
					for (ItemInfo subInfo : info.subList) {
						if (subInfo.checkStatus) {
							bSelected = true;
							break;
						}
					}
					
					if (bSelected) {
						break;
					}
				}
				else {
					if (info.checkStatus) {
						bSelected = true;
						break;
					}
				}
			}
		}
		
		if (bSelected && ledType != -1) {
			btnHandle.setEnabled(true);
		}
		else {
			btnHandle.setEnabled(false);
		}
	}
	
	/**
	 * Checks the box only when at least one leaf exists and every leaf is checked. For example, a
	 * checked plain group next to a repeater with one checked and one unchecked child gives
	 * bSelected true and bAllSelected false, so the box is cleared. An empty list leaves bSelected
	 * false, so the box stays cleared.
	 */
	public void updateAllSelectCheckBox() {
		boolean bSelected = false;
		boolean bAllSelected = true;
		if (listInfo != null && listInfo.size() > 0) {
			for (ItemInfo info : listInfo) {
				if (info.subList != null) {
					for (ItemInfo subInfo : info.subList) {
						if (subInfo.checkStatus) {
							bSelected = true;
						}
						else {
							bAllSelected = false;
						}
					}
				}
				else {
					if (info.checkStatus) {
						bSelected = true;
					}	
					else {
						bAllSelected = false;
					}
				}
			}
		}

		if (bSelected && bAllSelected) {
			checkBoxAllSelect.setChecked(true);
		}
		else {
			checkBoxAllSelect.setChecked(false);
		}
	}
	
	/**
	 * Returns false for unknown types. Repeater and ceiling-1 are accepted but open nothing.
	 */
	public boolean gotoActivity(byte deviceType) {
		switch (deviceType) {
		case DeviceTypeCollect.DEVICE_TYPE_PLANT: {
			ChangeActivity(PlantLedActivity.class);
		}
		break;
		case DeviceTypeCollect.DEVICE_TYPE_CEILING_2: {
			// This static flag is only ever cleared here, never set back to true, so it stays off
			// after any multi-LED ceiling-2 selection.
			if (mutiLedControlList != null && mutiLedControlList.size() > 1) {
				CeilingLedDeviceInfo.bEnableTimerMutiLedControl = false;
			}
			ChangeActivity(CeilingLedActivity.class);
		}
		break;
		case DeviceTypeCollect.DEVICE_TYPE_REPEATER:
		case DeviceTypeCollect.DEVICE_TYPE_CEILING_1: {
		}
		break;
		default:
			return false;
		}
		return true;
	}
	
	 /**
	  * Rows are mutated in place, so every toggle must call this for the list to redraw.
	  */
	 public void updateList() {
		mAdapter.notifyDataSetChanged();
	 }
	
	public void initListData()
	{
		ledCount = 0;
		listInfo.clear();
		for(byte[] macid:deviceListUi) {
			DeviceInfo deviceInfo = LedApplication.getDeviceInfo(macid);
			if (deviceInfo == null) {
				continue;
			}
			
			ItemInfo info = new ItemInfo();
			// When the name is empty, the title falls back to the MAC bytes in Arrays.toString
			// form, e.g. "[1, 2, 3]".
			if (deviceInfo != null && !deviceInfo.deviceName.isEmpty()) {
				info.title = deviceInfo.deviceName.toString();
			}
			else {
				info.title = Arrays.toString(macid).toString();
			}
			
			// The main device's remark is looked up with sub id 0, the same id its LedMark uses.
			info.subTitle = SubDeviceInfo.getRemarkNameFromDataBase(deviceInfo.macId, (byte) 0);
			if (info.subTitle.isEmpty()) {
				info.subTitle = getString(R.string.no_name);
			}
			info.userObj = deviceInfo;

			if (deviceInfo.deviceType == DeviceTypeCollect.DEVICE_TYPE_REPEATER) {
				List<SubDeviceInfo> subDevList = deviceInfo.getSubDeviceList();
				if (subDevList != null && subDevList.size() > 0) {
					for (SubDeviceInfo subDev : subDevList) {
						// Skips children of another type; with ledType -1 every child is kept.
						if (ledType != -1 && ledType != subDev.subDeviceType) {
							continue;
						}
						
						ItemInfo subInfo = new ItemInfo();
						// subList is created only when a child is kept, so a repeater with no
						// matching children keeps a null subList and acts as a plain checkable
						// row.
						if (info.subList == null) {
							info.subList = new ArrayList<ItemInfo>();
						}

						if (!subDev.subDeviceName.isEmpty()) {
							subInfo.title = subDev.subDeviceName.toString();
						}
						else {
							subInfo.title = "Led" + subDev.subDeviceId;
						}
						subInfo.userObj = subDev;
						subInfo.subTitle = SubDeviceInfo.getRemarkNameFromDataBase(deviceInfo.macId, subDev.subDeviceId);
						if (subInfo.subTitle.isEmpty()) {
							subInfo.subTitle = getString(R.string.no_name);
						}
						subInfo.status = subDev.getOnOffStatus();
						info.subList.add(subInfo);
						
						ledCount++;
					}
				}
			}
			else {
				List<SubDeviceInfo> subDevList = deviceInfo.getSubDeviceList();
				if (subDevList != null && subDevList.size() > 0) {
					// A plain device shows the on/off status of its first sub-device, or -1 when
					// it has none.
					info.status = subDevList.get(0).getOnOffStatus();
				}
				else {
					info.status = -1;
				}
				
				ledCount++;
			}
			
			listInfo.add(info);
		}

		mAdapter.setList(listInfo);
	}
	
	public void getListData() {
		deviceListUi.clear();
        List<DeviceInfo> deviceList = LedApplication.getDeviceList();
        for (DeviceInfo dev : deviceList) {
        	// A device is kept when it matches the type, or when it is a repeater with at least
        	// one sub-device of that type; the break stops its MAC being added twice.
        	if (ledType == -1 || ledType == dev.deviceType) {
        		deviceListUi.add(dev.macId);
        	}
        	else if (dev.deviceType == DeviceTypeCollect.DEVICE_TYPE_REPEATER && dev.subDeviceNum > 0) {
        		List<SubDeviceInfo> subDevList = dev.getSubDeviceList();
        		if (subDevList != null) {
        			for (SubDeviceInfo subDev : subDevList) {
        				if (ledType == subDev.subDeviceType) {
                    		deviceListUi.add(dev.macId);
                    		break;
                    	}
        			}
        		}
        	}
        }
	}
	
	/**
	 * Refreshes deviceListUi and redraws the list. The rows in listInfo are built only by
	 * initListData, which is not called here.
	 */
	@Override  
	protected void onResume() {
		getListData();
		updateList();
		super.onResume();
	}
}
