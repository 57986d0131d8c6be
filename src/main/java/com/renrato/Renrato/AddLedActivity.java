/*
 * Lets the user pick discovered lamps and assign them to a room. getListData keeps the MAC ids of
 * devices that match the requested lamp type, and initListData turns them into list rows. Repeater
 * devices become expandable groups with one child per matching sub-device; other devices become
 * single checkable rows. Each row's arg0 holds the room the lamp is already in, or -1 if it has
 * none, and rows already in the current room start checked. Clicks, the select-all box and
 * confirmation dialogs flip checkStatus, then refresh the adapter, the handle button and the
 * select-all box. The handle button writes the checked lamps into the room database and navigates
 * back.
 */
package com.renrato.Renrato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import com.renrato.BaseActivity;
import com.renrato.CeilingLed.CeilingLedActivity;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.DeviceInfo.DeviceTypeCollect;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.LedApplication;
import com.renrato.LedMainActivity;
import com.renrato.plantled.PlantLedActivity;
import com.renrato.util.ExpandableListViewAdapter;
import com.renrato.util.ExpandableListViewAdapter.ItemInfo;
import com.renrato.util.ExpandableListViewAdapter.OnCheckChangedListener;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddLedActivity extends BaseActivity {

	private ExpandableListView exlv;  
	
	/**
	 * Filters both the device list and repeater children; while it stays -1 the handle button is
	 * never enabled, because updateHandleBtn requires a concrete type.
	 */
	int   ledType = -1;   //全部
	/**
	 * Reset and recounted by initListData: one per non-repeater device plus one per matching
	 * repeater child.
	 */
	int   ledCount = 0;
	
    /**
     * MAC ids that passed the type filter in getListData; initListData reads them to build the
     * rows.
     */
    private List<byte[]> deviceListUi  = new ArrayList<byte[]>();    
    
	/**
	 * Rows backing the adapter; a repeater row keeps its children in subList, which is only
	 * created once a matching child exists.
	 */
	private List<ItemInfo>            listInfo = new ArrayList<ItemInfo>();
	private ExpandableListViewAdapter mAdapter = null;  
	
	private Button   btnHandle = null;
	private CheckBox checkBoxAllSelect = null;
	
	/**
	 * Target room; -1 means no room was passed, in which case backToPrevActivity goes to the main
	 * screen.
	 */
	private int curRoomId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityNoMemory(this);
		
		setContentView(R.layout.activity_add_led);
		setForceScanDevice(true);
		
		Intent intent = getIntent();
		curRoomId     = intent.getIntExtra("roomId", -1);
		// Read as a byte extra with -1 as the default and widened to int, so type values are
		// compared as bytes elsewhere.
		ledType       = intent.getByteExtra("ledType", (byte)-1);
			
		// Must run before initListData near the end of onCreate, which iterates the MAC list built
		// here.
		getListData();
		
		Button btnCancel = (Button)findViewById(R.id.cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backToPrevActivity();
			}
		});
		
		btnHandle      = (Button)findViewById(R.id.handle);
		btnHandle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(null != listInfo){
					// Adding is limited to one lamp, checked top-level items and checked
					// children of a type-0 device alike.
					if(SelectItemCount() <= 1){
						
						boolean bAction = false;
						
						// A group with children writes each checked child with its subDeviceId; a
						// single-lamp row writes sub-device id 0. bAction stays false when nothing
						// is checked, so the screen stays open.
						for (ItemInfo itemInfo : listInfo) {	
							DeviceInfo deviceInfo = (DeviceInfo)itemInfo.userObj;
							if(null != deviceInfo){
								
								if(null != itemInfo.subList){
		    						for(ItemInfo childItemInfo : itemInfo.subList){
			    						if(childItemInfo.checkStatus){
			    				        	SubDeviceInfo subDeviceInfo = (SubDeviceInfo)childItemInfo.userObj;
			    				        	if(null != subDeviceInfo){
			    				        		
		    			                        bAction =true;
		    			                        
			    				        		ZaldeTorRoomInfoDatabase.addLedToRoom(curRoomId, 
			    				        				deviceInfo.macId,subDeviceInfo.subDeviceId);
			    				        	}
			    						}
		    						}
		    					}else{
		    						if(itemInfo.checkStatus){
		    							
		                                 bAction =true;
	
		    							ZaldeTorRoomInfoDatabase.addLedToRoom(curRoomId, 
			    				        		deviceInfo.macId,(byte)0);
		    						}
		    					}
							}							
						}
						
						if(bAction){	
							backToPrevActivity();
						}
					}else{
						LedApplication.showToast(AddLedActivity.this,"暂限定只能添加一盏灯, 请重选!");
					}
				}

			}
		});
		
		checkBoxAllSelect = (CheckBox)findViewById(R.id.all_select);
		checkBoxAllSelect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				CheckBox checkBox = (CheckBox)arg0;
				boolean  bCheck = checkBox.isChecked();
				boolean  bHaveLedInOtherRoom = false;
				
				// The other-room scan only runs when checking; unchecking clears every row without
				// a prompt.
				if(bCheck){
					
			    	if(null != listInfo && listInfo.size() > 0){    
			    		
						for (ItemInfo itemInfo : listInfo) {		
							if(null != itemInfo.subList){
								
	    						for(ItemInfo childItemInfo : itemInfo.subList){
			    					// Example: with curRoomId 3, an unchecked child whose arg0 is
			    					// 5 triggers the dialog, while arg0 of -1 or 3 does not.
			    					if (!childItemInfo.checkStatus && (childItemInfo.arg0 != -1 && childItemInfo.arg0 != curRoomId) ){
			    						
			    						bHaveLedInOtherRoom = true;
			    						break;
			    					}
	    						}
	    						
	    						if(bHaveLedInOtherRoom){
	    							
	    							// Stops the outer loop too, since one lamp in another room is
	    							// enough to need confirmation.
	    							break;
	    						}
	    					}else{
		    					if (!itemInfo.checkStatus && (itemInfo.arg0 != -1 && itemInfo.arg0 != curRoomId) ){
	    						
	    						bHaveLedInOtherRoom = true;
		    					break;
	    					}
	    				}	
						}
						
			    	}
				}
				
		    	if(bHaveLedInOtherRoom){
		    		showAllCheckConformDialog(checkBox);
		    	}else{
		    		allCheckAllLed(checkBox,bCheck);
		    	}
			}	
		});

		exlv = (ExpandableListView)findViewById(R.id.led_list);
        mAdapter = new ExpandableListViewAdapter(this, listInfo);
        
        mAdapter.setShowCheckBox(true);
        // Fires from the row check boxes drawn by the adapter, so the handle button and select-all
        // box follow those toggles as well.
        mAdapter.setOnCheckChangedListener(new OnCheckChangedListener() {

			@Override
			public void OnCheckChanged(CompoundButton buttonView,
					int groupPosition, int childPosition,
					boolean isOnCheckedChange, boolean checkState) {
				
				if (null != listInfo) {
					updateHandleBtn();
					updateAllSelectCheckBox();
				}
			}
        });
        
        exlv.setAdapter(mAdapter);
        exlv.setDivider(new ColorDrawable(Color.GRAY));// 设置group分割线  
        exlv.setDividerHeight(2);
        
        // Handles only rows without children: it consumes the click (returns true) so nothing
        // expands. Rows with children return false and expand or collapse normally.
        exlv.setOnGroupClickListener(new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				
				if(null != listInfo){
					
					ItemInfo itemInfo = listInfo.get(groupPosition);
					if(null != itemInfo && null == itemInfo.subList){
						
	                    // Checking a lamp that belongs to another room needs confirmation;
	                    // unchecking never does.
	                    if( !itemInfo.checkStatus && ( itemInfo.arg0 != -1 && itemInfo.arg0 != curRoomId)){
							showLedChangeRoomConformDialog(itemInfo);
						}else{
							itemInfo.checkStatus = !itemInfo.checkStatus;
							updateList();
							updateHandleBtn();
							updateAllSelectCheckBox();
						}
						
						return true;
					}			
				}

				return false;
			}
		});
        		
        exlv.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				if(null != listInfo){
					
					ItemInfo itemInfo = listInfo.get(groupPosition);
					if(null != itemInfo && null != itemInfo.subList){ 
						
	    				 DeviceInfo deviceInfo = (DeviceInfo)itemInfo.userObj;
	    				 if(null != deviceInfo){
	    					 ItemInfo childItemInfo = itemInfo.subList.get(childPosition);		
	    					 if(null != childItemInfo){
	    						 
	    						 // Same rule as for groups: moving a child lamp out of another
	    						 // room goes through the dialog, and the return skips the direct
	    						 // toggle.
	    						 if( !childItemInfo.checkStatus && ( childItemInfo.arg0 != -1 && childItemInfo.arg0 != curRoomId)){
	    								showLedChangeRoomConformDialog(childItemInfo);
	    								return true;
	    						 }
	    						 
			 					 childItemInfo.checkStatus = !childItemInfo.checkStatus;
			 					 updateList();
			 					 updateHandleBtn();
			 					 updateAllSelectCheckBox();
	    					 }
	    				 }

						return true;
					}
				}

				return false;
			}
		});

        // Builds the rows and hands them to the adapter; the update calls that follow then draw
        // the list and set the button and box states.
        this.initListData();
        
        updateList();
        
        updateHandleBtn();
        updateAllSelectCheckBox();
	}

	/**
	 * Counts checked top-level items with a device object and the checked children of type-0
	 * devices.
	 */
	public int SelectItemCount(){
		
		// Example: one checked single-lamp row plus one checked repeater child gives 2, so the
		// handle button shows the one-lamp toast instead of writing.
		int count = 0;
		
		for (ItemInfo itemInfo : listInfo) {		
			
			DeviceInfo deviceInfo = (DeviceInfo)itemInfo.userObj;
			if(null != deviceInfo && itemInfo.checkStatus){
				count++;
			}
			if(null != itemInfo.subList){
				for(ItemInfo childItemInfo : itemInfo.subList){
					if(childItemInfo.checkStatus) count++;
				}
			}
		}
		
		return count;
	}
	
    /**
     * Cancel has no listener and just closes the dialog, leaving the row unchecked.
     * setCancelable(false) keeps the back key from dismissing it. OK forces the row checked and
     * refreshes everything.
     */
    public void showLedChangeRoomConformDialog (final ItemInfo itemInfo){
    	
    	new AlertDialog.Builder(this)
	    .setIcon(R.drawable.ic_launcher)
	    .setTitle(R.string.warning)
	    .setMessage(R.string.led_already_in_room)
	    .setCancelable(false)
	    .setNeutralButton(
	            R.string.alert_dialog_cancel,
	            null
	     )
	     .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	    	 
	    public void onClick(DialogInterface dialog, int whichButton)
	    {
	    	 itemInfo.checkStatus = true;
    	     updateList();
    	     updateHandleBtn();
    	     updateAllSelectCheckBox();
	    }
	})
	.show();
    }
    
    /**
     * Both buttons select: OK checks every row including lamps in other rooms, while cancel checks
     * only rows that are unassigned, already checked or in the current room.
     */
    public void showAllCheckConformDialog (final CheckBox  checkBox){
    	
    	new AlertDialog.Builder(this)
	    .setIcon(R.drawable.ic_launcher)
	    .setTitle(R.string.warning)
	    .setMessage(R.string.led_already_in_room)
	    .setCancelable(false)
	    .setNeutralButton(
	            R.string.alert_dialog_cancel,
	            new DialogInterface.OnClickListener() {
	 	    	 
	 	    public void onClick(DialogInterface dialog, int whichButton)
	 	    {
	 	    	allCheckAllNoInOtherRoomLed(checkBox);
	 	    }
	 	    
	     })
	     .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	    	 
	    public void onClick(DialogInterface dialog, int whichButton)
	    {
    	     allCheckAllLed(checkBox,true);
	    }
	})
	.show();
    	   
    }
	
	/**
	 * Rows with children change only their children, so a repeater group's own checkStatus is left
	 * as is. The select-all box is set directly here rather than through updateAllSelectCheckBox.
	 */
	public void allCheckAllLed (CheckBox checkBox,boolean  bCheck){
		
	  	if(null != listInfo && listInfo.size() > 0){    
	    		
				for (ItemInfo itemInfo : listInfo) {		
					if(null != itemInfo.subList){		
						for(ItemInfo childItemInfo : itemInfo.subList){
							childItemInfo.checkStatus = bCheck;
						}
					}else{
						itemInfo.checkStatus = bCheck;
					}
				}	
	    }
	  	
	  	checkBox.setChecked(bCheck);
	  	updateList();
	  	updateHandleBtn();
	}
	
	public void allCheckAllNoInOtherRoomLed (CheckBox checkBox){
		
	  	if(null != listInfo && listInfo.size() > 0){    
	    		
				for (ItemInfo itemInfo : listInfo) {		
					if(null != itemInfo.subList){		
						for(ItemInfo childItemInfo : itemInfo.subList){
							// Keeps existing checks and adds lamps with no room (-1) or in
							// curRoomId; unchecked lamps from other rooms stay unchecked.
							if (childItemInfo.checkStatus || (childItemInfo.arg0 == -1 || childItemInfo.arg0 == curRoomId) ){
							   childItemInfo.checkStatus = true;
							}
						}
					}else{
						if (itemInfo.checkStatus || (itemInfo.arg0 == -1 || itemInfo.arg0 == curRoomId) ){
						    itemInfo.checkStatus = true;
						}
					}
				}	
	    }
	  	
	  	// The box is set checked after this pass even though other-room rows may remain unchecked.
	  	checkBox.setChecked(true);
	  	updateList();
	  	updateHandleBtn();
	}
	
	/**
	 * Enables the handle button when at least one single row or child is checked and a concrete
	 * ledType was given. The loops stop at the first checked entry.
	 */
	public void updateHandleBtn(){
		
		boolean  bSelected = false;
		
    	if(null != listInfo){    
    		
			for (ItemInfo itemInfo : listInfo) {		
				if(null != itemInfo.subList){		
					for(ItemInfo childItemInfo : itemInfo.subList){
						if(childItemInfo.checkStatus){
							bSelected = true;
							break;
						}
					}
					
					if(bSelected){
						break;
					}
				}else{
					if(itemInfo.checkStatus){
						bSelected = true;
						break;
					}
				}
			}	
    	}
    	
    	if(bSelected && ledType != -1){
    		btnHandle.setEnabled(true);
    	}else{
    		btnHandle.setEnabled(false);
    	}
	}
	
	/**
	 * The box is checked only when at least one entry is checked and none is unchecked. An empty
	 * list leaves bSelected false, so the box stays unchecked.
	 */
	public void updateAllSelectCheckBox(){
    	
		boolean  bSelected = false;
		boolean  bAllSelected = true;
		
    	if(null != listInfo && listInfo.size() > 0){    
    		
			for (ItemInfo itemInfo : listInfo) {		
				if(null != itemInfo.subList){		
					for(ItemInfo childItemInfo : itemInfo.subList){
						if(childItemInfo.checkStatus){
							bSelected = true;
						}else{
							bAllSelected = false;
						}
					}

				}else{
					if(itemInfo.checkStatus){
						bSelected = true;
					}else{
						bAllSelected = false;
					}
				}
			}	
    	}
    	
    	if(bSelected && bAllSelected){
    		checkBoxAllSelect.setChecked(true);
    	}else{
    		checkBoxAllSelect.setChecked(false);
    	}
	}

	/**
	 * Repeater and ceiling-1 types fall through to a break and return true without switching
	 * screens. Plant and ceiling-2 types open their control activity. Any other type returns
	 * false.
	 */
	public boolean gotoActivity(byte deviceType){
    	
    	switch(deviceType){       	      		
    		case DeviceTypeCollect.DEVICE_TYPE_REPEATER:
    			
    	    case DeviceTypeCollect.DEVICE_TYPE_CEILING_1:

    	    	break;
    	    	
    		case DeviceTypeCollect.DEVICE_TYPE_PLANT:
    			
    			ChangeActivity(PlantLedActivity.class);

    	    	break;
    	    	
    		case DeviceTypeCollect.DEVICE_TYPE_CEILING_2:
    			
    	        // With more than one entry in the inherited multi-control list, timer-based
    	        // multi-lamp control is turned off before the ceiling screen opens.
    	        if(mutiLedControlList != null && mutiLedControlList.size() > 1){				 
    				CeilingLedDeviceInfo.bEnableTimerMutiLedControl = false;
    			}
    	        
    			ChangeActivity(CeilingLedActivity.class);

    	    	break;    	 	
    	    	
    	    default: 
    	    	
    	    	return false;
    	}
			
		return true;
	}
	
    /**
     * Rows are mutated in place, so every checkStatus change is followed by this call to redraw
     * from listInfo.
     */
    public void updateList(){
    	
    	mAdapter.notifyDataSetChanged();
    }
    
	public void initListData(){ 
		
		ledCount = 0;
		listInfo.clear();
    	
    	// MACs whose DeviceInfo is no longer known are skipped, so a stale entry yields no row.
    	for (byte[] mac : deviceListUi) {			
    		
    		DeviceInfo deviceInfo = LedApplication.getDeviceInfo(mac);
    		if(null == deviceInfo){
    			continue;
    		}		

    		ItemInfo itemInfo = new ItemInfo(); 
    		// Sub-device id 0 looks up the device's own remark; the fallback is deviceName, then
    		// the MAC as Arrays.toString, e.g. bytes {1, 2} give "[1, 2]".
    		itemInfo.title = SubDeviceInfo.getRemarkNameFromDataBase(deviceInfo.macId, (byte)0);

		    if (itemInfo.title == null || itemInfo.title.isEmpty()) {
		    	
				 if(!deviceInfo.deviceName.isEmpty()){
					 itemInfo.title = deviceInfo.deviceName.toString();
				 }else{
					 itemInfo.title = Arrays.toString(mac).toString();
				 }
		    }
		    
		    itemInfo.userObj = deviceInfo;
		    
		    // A repeater with no child matching ledType keeps a null subList, so clicks and counts
		    // treat it like a single-lamp row, and it adds nothing to ledCount.
		    if(deviceInfo.deviceType == DeviceTypeCollect.DEVICE_TYPE_REPEATER){
    			List<SubDeviceInfo>	subDeviceList = deviceInfo.getSubDeviceList();
    			
    			if(null != subDeviceList && subDeviceList.size() > 0){
    				for(SubDeviceInfo subDeviceInfo : subDeviceList){ 
    					
    					if(ledType == -1 || ledType == subDeviceInfo.subDeviceType){
    			    		
    			    		ItemInfo childItemInfo = new ItemInfo(); 
    				
    			    		if(null == itemInfo.subList){
    			    			itemInfo.subList =  new ArrayList<ItemInfo>();	    			    			
    			    		}
				
		    				childItemInfo.title = SubDeviceInfo.getRemarkNameFromDataBase(deviceInfo.macId, subDeviceInfo.subDeviceId);
		    				
		    				if (childItemInfo.title == null || childItemInfo.title.isEmpty()) {
		    				     if (!subDeviceInfo.subDeviceName.isEmpty()) {
		    				          childItemInfo.title = subDeviceInfo.subDeviceName.toString();
		    				     } else {
		    				          // Fallback title built from the id, e.g. sub-device 3
		    				          // becomes "Led3".
		    				          childItemInfo.title = "Led" + subDeviceInfo.subDeviceId;
		    				     }
		    				}
		    				
		    				childItemInfo.userObj = subDeviceInfo;
		    				childItemInfo.status = subDeviceInfo.getOnOffStatus();
		    				 
		    				itemInfo.subList.add(childItemInfo);
		    				
		    				ledCount++;
		    				
		    		    	// Room membership is looked up per MAC and sub-device id. A lamp
		    		    	// already in curRoomId starts checked, and the subtitle names its room
		    		    	// only if that room still exists.
		    		    	ZaldeTorDefine.LedInfo ledInfo = ZaldeTorRoomInfoDatabase.getLedInfo(mac,subDeviceInfo.subDeviceId);
		    		    	if(null != ledInfo){
		    		    		childItemInfo.arg0  = ledInfo.roomId;
		    		    		
		    		    		if(ledInfo.roomId == curRoomId){
		    		    			childItemInfo.checkStatus = true;
		    		    		}
		    		    		
		    		    		ZaldeTorDefine.RoomInfo roomInfo = ZaldeTorRoomInfoDatabase.getRoomInfo(ledInfo.roomId);
		    		    		if(null != roomInfo){
		    		    			childItemInfo.subTitle = getString(R.string.room_colon) + roomInfo.roomName;
		    		    		}
		    		    	}else{
		    		    		// -1 marks an unassigned lamp, which selection never asks to
		    		    		// confirm.
		    		    		childItemInfo.arg0  = -1;
		    		    		childItemInfo.subTitle = getString(R.string.room_colon) + getString(R.string.none);
		    		    	}
					
						}						
    				}
    			}
    		}else{
    			List<SubDeviceInfo>	subDeviceList = deviceInfo.getSubDeviceList();
    			
    			if(null != subDeviceList && subDeviceList.size() > 0){
    				// A single lamp shows the on/off status of its first sub-device, or -1 when it
    				// has none.
    				SubDeviceInfo subDeviceInfo = subDeviceList.get(0);
    				itemInfo.status = subDeviceInfo.getOnOffStatus();
    			}else{
    				itemInfo.status = -1;
    			}
    			
				ledCount++;
				
    	    	// Single lamps are stored under sub-device id 0, matching the id the handle button
    	    	// writes with addLedToRoom.
    	    	ZaldeTorDefine.LedInfo ledInfo = ZaldeTorRoomInfoDatabase.getLedInfo(mac,(byte)0);
    	    	if(null != ledInfo){
    	    		itemInfo.arg0  = ledInfo.roomId;
    	    		
    	    		if(ledInfo.roomId == curRoomId){
    	    			itemInfo.checkStatus = true;
    	    		}
    	    		
    	    		ZaldeTorDefine.RoomInfo roomInfo = ZaldeTorRoomInfoDatabase.getRoomInfo(ledInfo.roomId);
    	    		if(null != roomInfo){
    	    			itemInfo.subTitle = getString(R.string.room_colon) + roomInfo.roomName;
    	    		}
    	    	}else{
    	    		itemInfo.arg0  = -1;
    	    		itemInfo.subTitle = getString(R.string.room_colon) + getString(R.string.none);
    	    	}
    		}

		    listInfo.add(itemInfo);
		    
    	}	
    	 
    	mAdapter.setList(listInfo);
    }
        
    /**
     * Devices whose own type matches, or any device when ledType is -1, are added. Repeaters with
     * sub-devices are added when at least one sub-device matches; the break adds such a MAC only
     * once.
     */
    public void getListData(){
    	
    	deviceListUi.clear();
    	
    	List<DeviceInfo> deviceList = LedApplication.getDeviceList();
    	
    	for (DeviceInfo deviceInfo : deviceList) {	
    		
    		if(ledType == -1 || ledType == deviceInfo.deviceType){	
				  deviceListUi.add(deviceInfo.macId);	    		    
    	    }else if(deviceInfo.deviceType == DeviceTypeCollect.DEVICE_TYPE_REPEATER && deviceInfo.subDeviceNum > 0){    			

    			List<SubDeviceInfo>	subDeviceList = deviceInfo.getSubDeviceList();			
    			if(null != subDeviceList ){	
    				
	       				for(SubDeviceInfo subDeviceInfo : subDeviceList){ 
	       					
	      					if(ledType == subDeviceInfo.subDeviceType){
	      						deviceListUi.add(deviceInfo.macId);
	      						break;
	      					}
	    				}
    			} 			
	    	}
    	}	
    } 
	
	@Override
    protected void onResume(){
    	
		// Refreshes the MAC list and redraws; the rows themselves are built by initListData, which
		// runs from onCreate.
		getListData();
		updateList();
        super.onResume();
    }
	
    @Override
	public boolean backToPrevActivity() {

	      // Without a room the user goes to the main screen. Otherwise the room's id, type and
	      // name are passed to RoomActivity, and if the room no longer exists the main screen is
	      // used.
	      if(curRoomId == -1){
	    	  ChangeActivity(LedMainActivity.class);
	      }else{
	    	  
	    	  ZaldeTorDefine.RoomInfo roomInfo = ZaldeTorRoomInfoDatabase.getRoomInfo(curRoomId);
	    	  if(null != roomInfo){
	    		 
	    		  Intent intent = new Intent();
	      		  intent.putExtra("roomId",roomInfo.roomId);
	      		  intent.putExtra("roomType",roomInfo.roomType);
	      		  intent.putExtra("roomName",roomInfo.roomName);
		    	  ChangeActivity(RoomActivity.class,intent);
	    	  }else{
	    		  ChangeActivity(LedMainActivity.class);
	    	  }
	      }

		return true;
	}
    
    @Override
    public void handleMessage(Message msg) {

    	// These connection and device events are swallowed here with no action; every other
    	// message is passed to the base activity's handling.
    	switch(msg.what){   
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
        	
            break;

        default:
            super.handleMessage(msg);
            break;
      }
	}
}
