/*
 * Shows the stored timers of the current light as checkable rows, lets the user tick some or all
 * of them, and deletes the ticked ones from the local timer database for each light in
 * mutiLedControlList. It then rebuilds the device's timer list from the entries still stored and
 * sends that list to each light with a 0x86 signaling. Each row in listInfo points through userObj
 * to its OrderTimeInfo, and its checkStatus drives both the delete button and the select-all box.
 * After a send, bWaitForRespone lets handleMessage close the screen once the order-time reply
 * arrives.
 */
package com.renrato.CeilingLed;

import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ScrollView;

import com.renrato.BaseActivity;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo.OrderTimeInfo;
import com.renrato.CeilingLed.Device.CeilingLedTimerListDatabase;
import com.renrato.CeilingLed.Signaling.Signaling_0x86_CeilingLedTimer;
import com.renrato.CeilingLed.Signaling.Signaling_0x87_CeilingLedAjustTime;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.Common.Signaling.SignalingBase.SignalingQueryInfo;
import com.renrato.util.CommonListViewAdapter;
import com.renrato.util.CommonListViewAdapter.ItemInfo;
import com.renrato.util.CommonListViewAdapter.OnCheckChangedListener;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeleteTimerActivity extends BaseActivity {
	
	/**
	 * Sorted by timeMillis. It is replaced by the database result rather than refilled, and
	 * getOrderTimeList swaps a null result for an empty list.
	 */
	private List<OrderTimeInfo> orderTimeList = new ArrayList<OrderTimeInfo>();
	/**
	 * Holds one row per orderTimeList entry, in the same order. The adapter is given this same
	 * list, so row changes appear after updateList.
	 */
	private List<ItemInfo> listInfo = new ArrayList<ItemInfo>();
	private ListView lv;
	private ScrollView sv;
	private CommonListViewAdapter mAdapter = null;
	private Button btnDelete = null;
	private CheckBox checkBoxAllSelect = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_delete_list);
        // Fills listInfo before the adapter and the state updates at the end of onCreate read it.
        getOrderTimeList();
        
        lv = (ListView) findViewById(R.id.list);
        mAdapter = new CommonListViewAdapter(this, listInfo);
        mAdapter.setShowCheckBox(true);
        mAdapter.setShowSlipButton(false);
        // The listener leaves checkStatus to the adapter and only recomputes the delete button and
        // select-all box from it.
        mAdapter.setOnCheckChangedListener(new OnCheckChangedListener(){
			@Override
			public void OnCheckChanged(CompoundButton arg0, int position,
					boolean checkState) {
				// A position past the end of the list is ignored.
				if((listInfo == null) ||
					(listInfo != null) && (listInfo.size() <= position))
				{
					return;
				}
				ItemInfo itemInfo = listInfo.get(position);
				if(itemInfo == null)
				{
					return;
				}
				updateDeleteBtn();
				updateAllSelectCheckBox();
			}
        	
        });
        
    	lv.setAdapter(mAdapter);
        sv = (ScrollView) findViewById(R.id.list_scroll_view);
        
        lv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if((listInfo == null) ||
					(listInfo != null) && (listInfo.size() <= position))
				{
					return;
				}
				ItemInfo itemInfo = listInfo.get(position);
				if(itemInfo == null)
				{
					return;
				}
				
				// Toggles the row's checkbox state, then redraws it so the box matches.
				itemInfo.checkStatus = !itemInfo.checkStatus;
				updateList();
				updateDeleteBtn();
				updateAllSelectCheckBox();
			}
        });
        
        Button btnCancel =(Button) findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				backToPrevActivity();
			}});
        
        btnDelete =(Button) findViewById(R.id.delete);
        btnDelete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Removes the ticked entries from the database first, so the read below returns
				// only the timers that survive.
				deleteOrderTime();
				List<OrderTimeInfo> remainOrderTimeList = new ArrayList<OrderTimeInfo>();
				orderTimeList.clear();
				orderTimeList = CeilingLedTimerListDatabase.getOrderTimeListFromDatabase(getMacId(),getSubDeviceId());
				// 比较存储的orderTimeList和ceilingLedInfo的orderTimeList, 相同的保存，不同的舍弃，形成新的orderTimeLIst，并存储
				// 通信 0x86
				if(orderTimeList != null)
				{
					CeilingLedDeviceInfo ceilingLedInfo = getCeilingLedInfo();
					if(ceilingLedInfo != null)
					{
						List<OrderTimeInfo>ledOrderTimeList = ceilingLedInfo.getOrderTimeList();
						// Keeps each device timer whose timeMillis still exists in the database,
						// copied into a new object. For example, if the device has 07:00 and 22:00
						// and only 22:00 remains stored, the list sent holds only 22:00.
						for(OrderTimeInfo ledOrderTimeInfo :ledOrderTimeList)
						{
							boolean isInDataBase = false;
							for(OrderTimeInfo phoneOrderTimeInfo : orderTimeList)
							{
								if(ledOrderTimeInfo.timeMillis == phoneOrderTimeInfo.timeMillis)
								{
									isInDataBase = true;
									break;
								}
							}
							
							if(isInDataBase)
							{
								OrderTimeInfo newOrderTimeInfo = new OrderTimeInfo();
								newOrderTimeInfo.getData(ledOrderTimeInfo);
								remainOrderTimeList.add(newOrderTimeInfo);
							}
						}
						
						// The surviving list is ordered by time before it is stored in the device
						// info and sent.
						ComparatorOrderTimeTime comparator = new ComparatorOrderTimeTime();
					    Collections.sort(remainOrderTimeList, comparator); 
					    
					    ceilingLedInfo.setOrderTimeList(remainOrderTimeList);
						showWaitingDialog(R.string.please_wait, R.string.wait_for_response);
						
						// Sends the remaining timers to every controlled light, only once the device's
						// own list is known, so a list not yet fetched erases no timers.
						for(LedMark ledMark : mutiLedControlList)
					    {
							Signaling_0x86_CeilingLedTimer signalingModule = 
									new Signaling_0x86_CeilingLedTimer(ledMark.macId, ledMark.subDeviceId,remainOrderTimeList);
							signalingModule.AddToSendingQueue();
					    }
						
						// Tells handleMessage that a reply to these sends should close the screen.
						bWaitForRespone = true;
					}
				}
				
				// A null database result, or a device whose timer list is not fetched yet, leaves
				// the flag unset, and then the screen closes at once.
				if(bWaitForRespone==false)
				{
					backToPrevActivity();
				}
			}});
        
        checkBoxAllSelect = (CheckBox) findViewById(R.id.all_select);
        // This runs on click, so isChecked already holds the new state, and every row is set to
        // match it. The box is not recomputed afterwards because all rows now agree with it.
        checkBoxAllSelect.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				CheckBox c = (CheckBox)arg0;
				boolean bCheck = c.isChecked();
				if(listInfo != null)
				{
					for(ItemInfo itemInfo : listInfo)
					{
						itemInfo.checkStatus = bCheck;
					}
				}
				c.setChecked(bCheck);
				updateList();
				updateDeleteBtn();
			}
        	
        });
        
		// Initial state: all rows are unchecked, so the delete button starts disabled.
		sv.smoothScrollTo(0, 0);
		updateList();
		updateDeleteBtn();
		updateAllSelectCheckBox();
    }
    
    /**
     * Collects the timeMillis of the ticked rows that have a userObj. idArray is sized to the row
     * count, so it cannot overflow, and only its first deleteCount slots are used. For example,
     * with three rows where 0 and 2 are ticked, it holds [t0, t2, 0] and deleteCount is 2. Returns
     * true only when something was deleted.
     */
    public boolean deleteOrderTime()
    {
    	boolean bRet = false;
    	if(listInfo == null)
    	{
    		return bRet;
    	}
    	
    	int deleteCount = 0;
    	long[] idArray = new long[listInfo.size()];;
    	for(ItemInfo itemInfo : listInfo)
    	{
    		if(itemInfo.checkStatus)
    		{
    			if(itemInfo.userObj != null)
    			{
    				OrderTimeInfo orderTimeInfo = (OrderTimeInfo)(itemInfo.userObj);
    				idArray[deleteCount] = orderTimeInfo.timeMillis;
    				deleteCount ++;
    			}
    		}
    	}
    	
    	if(deleteCount != 0)
    	{
    		for(LedMark ledMark : mutiLedControlList)
    		{
    			CeilingLedTimerListDatabase.deleteOrderTime(ledMark.macId, ledMark.subDeviceId, idArray, deleteCount);
    		}
    		bRet = true;
    	}
    	
    	return bRet;
    }
	
	/**
	 * Reloads this light's timers from the database, sorts them and rebuilds every row unchecked.
	 * It always returns true.
	 */
	public boolean getOrderTimeList()
	{
		orderTimeList.clear();
		orderTimeList = CeilingLedTimerListDatabase.getOrderTimeListFromDatabase(getMacId(),getSubDeviceId());
		if(orderTimeList != null)
		{
			ComparatorOrderTimeTime comparator = new ComparatorOrderTimeTime();
		    Collections.sort(orderTimeList, comparator); 
		}
		else
		{
			orderTimeList = new ArrayList<OrderTimeInfo>();
		}
		
		listInfo.clear();
		Time curTime = new Time();
		for(OrderTimeInfo orderTimeInfo : orderTimeList) {
			ItemInfo itemInfo = new ItemInfo();
			
			if(orderTimeInfo.onoff != 0)
			{
				itemInfo.title = getString(R.string.on_led_time);
			}
			else
			{	
				itemInfo.title = getString(R.string.off_led_time);
			}
			// timeMillis is read as seconds within the day. For example, 27000 gives 27000/3600 =
			// 7 and (27000%3600)/60 = 30, so the title ends " 07:30".
			itemInfo.title += String.format(" %02d:%02d", orderTimeInfo.timeMillis / 3600, (orderTimeInfo.timeMillis % 3600) / 60 );
			
			// repeatType is a day bit mask. Four exact values get fixed labels, and any other
			// value lists its days in bit order, with 0x40 mapped to week_0 last.
			switch(orderTimeInfo.repeatType)
			{
			case 0x00:
				itemInfo.subTitle = getString(R.string.no_repeat);
				break;
			case 0x7F:// 1111111
				itemInfo.subTitle = getString(R.string.every_day);
				break;
			case 0x1F:// 0011111
				itemInfo.subTitle = getString(R.string.work_day);
				break;
			case 0x60: // 1100000
				itemInfo.subTitle = getString(R.string.weekend);
				break;
			default:
				// A nonzero value with none of the low seven bits set leaves the subtitle empty.
				String subTitle = "";
				if((orderTimeInfo.repeatType & 0x01) != 0)
				{
					subTitle = getRepeatText(subTitle, R.string.week_1);
				}
				if((orderTimeInfo.repeatType & 0x02) != 0)
				{
					subTitle = getRepeatText(subTitle, R.string.week_2);
				}
				if((orderTimeInfo.repeatType & 0x04) != 0)
				{
					subTitle = getRepeatText(subTitle, R.string.week_3);
				}
				if((orderTimeInfo.repeatType & 0x08) != 0)
				{
					subTitle = getRepeatText(subTitle, R.string.week_4);
				}
				if((orderTimeInfo.repeatType & 0x10) != 0)
				{
					subTitle = getRepeatText(subTitle, R.string.week_5);
				}
				if((orderTimeInfo.repeatType & 0x20) != 0)
				{
					subTitle = getRepeatText(subTitle, R.string.week_6);
				}
				if((orderTimeInfo.repeatType & 0x40) != 0)
				{
					subTitle = getRepeatText(subTitle, R.string.week_0);
				}
				
				itemInfo.subTitle = subTitle;
				break;
			}
			
			itemInfo.userObj = orderTimeInfo;
			itemInfo.checkStatus = false;
			listInfo.add(itemInfo);
		}
    	return true;
	}
	
	/**
	 * Orders timers by timeMillis ascending: for example, 3600 against 7200 gives -3600, so the
	 * earlier time comes first. The raw Comparator casts both arguments, so only OrderTimeInfo may
	 * be sorted with it.
	 */
	public class ComparatorOrderTimeTime implements Comparator {  
		  
	    @Override
	    public int compare(Object arg0, Object arg1) {  
	    	OrderTimeInfo orderTimeInfo0 = (OrderTimeInfo) arg0;  
	    	OrderTimeInfo orderTimeInfo1 = (OrderTimeInfo) arg1; 
	    	int iRet = 0;
	        if (orderTimeInfo0.timeMillis != orderTimeInfo1.timeMillis)
	        {  
	        	iRet = (int)(orderTimeInfo0.timeMillis - orderTimeInfo1.timeMillis);  
	        }
	        
	        return iRet;
	    }  
	}  
	
	/**
	 * Counts the entries of orderTimeList whose enable flag is set. It returns 0 when the list is
	 * null.
	 */
	public int getCurEnableTimerCount()
	{
		int curEnableTimerCount = 0;
		if(orderTimeList != null)
		{
			for(OrderTimeInfo orderTimeInfo : orderTimeList)
			{
				if(orderTimeInfo.enable)
				{
					curEnableTimerCount ++;
				}
			}
		}
		return curEnableTimerCount;
	}
	
	/**
	 * The delete button is enabled only when at least one row is ticked, so an empty list disables
	 * it.
	 */
	public void updateDeleteBtn()
	{
		boolean bSelected = false;
		if(listInfo != null)
		{
			for(ItemInfo itemInfo : listInfo)
			{
				if(itemInfo.checkStatus)
				{
					bSelected = true;
					break;
				}
			}
		}
		
		if(bSelected)
		{
			btnDelete.setEnabled(true);
		}
		else
		{
			btnDelete.setEnabled(false);
		}
	}
	
	/**
	 * The box is checked only when the list has at least one row and every row is ticked. An empty
	 * list leaves bSelected false, so the box stays unchecked.
	 */
	public void updateAllSelectCheckBox()
	{
		boolean bSelected = false;
		boolean bAllSelected = true;
		if(listInfo != null)
		{
			for(ItemInfo itemInfo : listInfo)
			{
				if(itemInfo.checkStatus)
				{
					bSelected = true;
				}
				else
				{
					bAllSelected = false;
				}
			}
		}
		
		if(bSelected && bAllSelected)
		{
			checkBoxAllSelect.setChecked(true);
		}
		else
		{
			checkBoxAllSelect.setChecked(false);
		}
	}

	public void updateList() 
	{
		mAdapter.notifyDataSetChanged();
	}
	
    /**
     * Adds a comma before the new day text only when text already exists. For example, an empty
     * string gives "A", and "A" gives "A,B".
     */
    public String getRepeatText(String repeatStr, int strResId)
    {
    	String ret = repeatStr + (repeatStr.length()>0 ? ",":"");
    	ret += getString(strResId);
    	return ret;
    }
    
	/**
	 * Returns the device info only once its timer list has been fetched, otherwise null. A null
	 * result makes the delete handler skip sending and close the screen.
	 */
	public CeilingLedDeviceInfo getCeilingLedInfo()
	{
		CeilingLedDeviceInfo ceilingLedInfo = CeilingLedDeviceInfo.getCeilingLedInfo(getMacId(),getSubDeviceId());
		if((ceilingLedInfo != null) && (ceilingLedInfo.isbGetOrderTimeList()))
		{
			return ceilingLedInfo;
		}
		else
		{
			return null;
		}
	}
	
	private boolean bWaitForRespone = false;
    @Override
    public SignalingBase checkTimerTask(int scanTheadTick)
    {
    	SignalingBase signalingBase = null;
    	
    	// Polls on every 150th tick when timer tasks are enabled. Ticks that are multiples of 300
    	// send the 0x87 time adjustment, and the other multiples of 150 send a 0x86 query. For
    	// example, 150 gives 0x86, 300 gives 0x87 and 450 gives 0x86. All other ticks defer to the
    	// base class.
    	if((scanTheadTick % 150 == 0) && isEnableTimerTask())
		{
			if(scanTheadTick % 300 == 0)
			{
				signalingBase = new Signaling_0x87_CeilingLedAjustTime(getMacId(), getSubDeviceId(), true);
			}
			else
			{
				signalingBase = new Signaling_0x86_CeilingLedTimer(getMacId(), getSubDeviceId());
			}
		}
		else
		{
			signalingBase = super.checkTimerTask(scanTheadTick);
		}
    	
    	return signalingBase;
    }
	
	@Override
	public void handleMessage(Message msg) 
	{
		switch(msg.what)
		{
		case EventIdCollect.GET_CEILING2_ORDER_TIME_LIST:
			{
				// Describes the 0x86 signaling for this light, so a reply is acted on only when no
				// such signaling is still queued to be sent.
				SignalingQueryInfo[] queryInfo = new SignalingQueryInfo[1];
			    queryInfo[0] = new SignalingQueryInfo((byte) 0x86, 9, (byte) 1);
		    	if(!SignalingBase.isWaitingForSending(getMacId(), queryInfo))
		    	{
		    		// The screen closes only when arg2 equals 1 and a deleted list was sent from
		    		// this screen.
		    		if(msg.arg2 == 1)
				    {
						if(bWaitForRespone)
						{
							backToPrevActivity();
						}
				    }
		    	}
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
