/*
 * Creates or edits one scheduled on/off timer for a ceiling LED. Wheel pickers choose the hour,
 * the minute and on or off, and dialogs choose a seven-bit weekday repeat mask. onCreate fills the
 * pickers from intent extras and queues a time-adjust signal to each LED in mutiLedControlList.
 * Saving from the header's right button rebuilds and sorts the device's cached timer list, writes
 * it to the database and queues a 0x86 timer signal per LED. The screen then closes once the 0x86
 * response arrives, or at once if nothing was sent. repeatType and bWaitForRespone are shared by
 * the dialogs, the save and the response handler.
 */
package com.renrato.CeilingLed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrato.BaseActivity;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo.OrderTimeInfo;
import com.renrato.CeilingLed.Device.CeilingLedTimerListDatabase;
import com.renrato.CeilingLed.Signaling.Signaling_0x86_CeilingLedTimer;
import com.renrato.CeilingLed.Signaling.Signaling_0x87_CeilingLedAjustTime;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.util.CommonApi;
import com.renrato.wheel.WheelView;
import com.renrato.wheel.adapters.ArrayWheelAdapter;
import com.renrato.wheel.adapters.NumericWheelAdapter;
import com.zaldetor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddTimerActivity extends BaseActivity
{
	private LinearLayout	timepick_bg = null;
	private WheelView 		hours_picker = null;
	NumericWheelAdapter 	hoursAdapter = null;
	private WheelView 		mins_picker = null;
	NumericWheelAdapter 	minsAdapter = null;
	private WheelView 		onoff_picker = null;
	ArrayWheelAdapter<String> onoffAdapter = null;
	TextView 			repeat_type = null;
	/**
	 * Weekday bitmask kept to the low seven bits. Bits 0x01 to 0x20 are the week_1 to week_6
	 * labels and 0x40 is week_0. Presets: 0 is no repeat, 127 every day, 31 (0x1F) work days and
	 * 96 (0x60, the week_6 and week_0 bits) weekend.
	 */
	private byte			repeatType = 0;
	/**
	 * The save compares editId with each entry's timeMillis, so it carries the edited entry's old
	 * time in seconds; -1 when adding.
	 */
	private long			editId = -1;
	/**
	 * Indexed by row of the week dialog: row 0 maps to bit 0x40, and row i from 1 to 6 maps to bit
	 * 1 << (i-1).
	 */
	private boolean[] 		weekDayState = new boolean[7];
	
	/**
	 * Set only after a save has queued signals; handleMessage then closes the screen on the
	 * response instead of right away.
	 */
	private boolean			bWaitForRespone = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ceiling_add_timer);
      
       
        Intent intent = getIntent();
        repeatType = intent.getByteExtra("repeatType", (byte) 0);
        // Masking drops bit 7, so an extra of 0x81 becomes 0x01 (week_1 only).
        repeatType = (byte) (repeatType & 0x7f);
        
        Time curTime = new Time();
        curTime.setToNow();
        
        // Without extras the current time is used; hour and minute go straight in as wheel indices
        // because both adapters start at 0.
        int hour = intent.getIntExtra("hour", curTime.hour);
        int min = intent.getIntExtra("minute", curTime.minute);
        // Index into the on/off wheel: 0 is off_led and 1 is on_led, in the adapter's array order.
        int onoff = intent.getIntExtra("onoff", 0);
        editId = intent.getLongExtra("editId", -1);
        
        repeat_type = (TextView)findViewById(R.id.repeat_type);
        
        timepick_bg = (LinearLayout) findViewById(R.id.timepick_bg);
        
        hours_picker = (WheelView) findViewById(R.id.hour_picker);
        hoursAdapter = new NumericWheelAdapter(this, 0, 23);
        hoursAdapter.setItemResource(R.layout.wheel_text_item);
        hoursAdapter.setItemTextResource(R.id.text);
        hours_picker.setViewAdapter(hoursAdapter);
        hours_picker.setCyclic(true);
        hours_picker.setCurrentItem(hour);
        
        mins_picker = (WheelView) findViewById(R.id.mins_picker);
        minsAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        minsAdapter.setItemResource(R.layout.wheel_text_item);
        minsAdapter.setItemTextResource(R.id.text);
        mins_picker.setViewAdapter(minsAdapter);
        mins_picker.setCyclic(true);
        mins_picker.setCurrentItem(min);
        
        onoff_picker = (WheelView) findViewById(R.id.onoff_picker);
        onoffAdapter= new ArrayWheelAdapter<String>(this, new String[]{getString(R.string.off_led),getString(R.string.on_led)});
        onoffAdapter.setItemResource(R.layout.wheel_text_item);
        onoffAdapter.setItemTextResource(R.id.text);
        onoff_picker.setViewAdapter(onoffAdapter);
        onoff_picker.setCurrentItem(onoff);
        
        LinearLayout repeat_layout = (LinearLayout) findViewById(R.id.repeat_layout);
        
        repeat_layout.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View arg0)
			{
				shoRepeatTypeDialog();
			}
		});
        
        ajustUI();
        updateSpinner();
		
        // One adjust-time signal is queued per controlled LED, not only for this screen's own
        // macId.
        for(LedMark ledMark:mutiLedControlList)
        {
        	new Signaling_0x87_CeilingLedAjustTime(ledMark.macId,ledMark.subDeviceId,true).AddToSendingQueue();
        }
    }
	
	public void ajustUI()
	{
		
		WindowManager wm =(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height =  wm.getDefaultDisplay().getHeight();
		int statusBarHeight = CommonApi.getStatusBarHeight(this);
		height -= statusBarHeight;
		
		LinearLayout.LayoutParams timepick_bg_layout = (LinearLayout.LayoutParams) timepick_bg.getLayoutParams();
		
		if(timepick_bg_layout != null)
		{
			// Scales the picker background to 940/1080 of screen width, for example 720 * 940 /
			// 1080 = 626 px with integer division.
			timepick_bg_layout.width = width * 940 /1080;
		}
	}
	
	public void shoRepeatTypeDialog()
	{
        String[] strRepeatType = 
        {
        	getString(R.string.no_repeat),getString(R.string.every_day),
        	getString(R.string.work_day),getString(R.string.weekend),
        	getString(R.string.custom_mode)
        };
		new AlertDialog.Builder(this).setItems(strRepeatType, new DialogInterface.OnClickListener() 
		{
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	boolean bSetSuccess = true;
	        	// which is the tapped row. Row 4 opens the weekday dialog and leaves repeatType
	        	// unchanged until that dialog's OK.
	        	switch(which)
	        	{
	        	case 0: repeatType = 0;
	        			break;
	        	case 1: repeatType = 127;
	        			break;
	        	case 2: repeatType = 31;
	        			break;
	        	case 3: repeatType = 96;
	        			break;
	        	case 4:
	        		shoWeekDialog();
	        		bSetSuccess = false;
	        		break;
	        	default:
	        		bSetSuccess = false;
	        		break;
	        	}
	        	if(bSetSuccess)
	        	{
	        		repeatType = (byte)(repeatType&0x7f);
	        		updateSpinner();
	        	}
	        }
		}).show();	
	}
	
	public void shoWeekDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] weekDay = {getString(R.string.week_zero),getString(R.string.week_one),
				getString(R.string.week_two),getString(R.string.week_thrid),getString(R.string.week_four),
				getString(R.string.week_five),getString(R.string.week_six)};
		
		// Rebuilt from the current mask each time, so choices from an earlier cancelled dialog do
		// not carry over.
		for(int i = 0; i < weekDayState.length; i++)
		{
			weekDayState[i] = false;
		}
		
		if((repeatType&0x01) != 0)
		{
			weekDayState[1] = true;
		}
		
		if((repeatType&0x02)!=0)
		{
			weekDayState[2] = true;
		}

		if((repeatType&0x04)!=0)
		{
			weekDayState[3] = true;
		}

		if((repeatType&0x08)!=0)
		{
			weekDayState[4] = true;
		}

		if((repeatType&0x10)!=0)
		{
			weekDayState[5] = true;
		}

		if((repeatType&0x20)!=0)
		{
			weekDayState[6] = true;
		}

		if((repeatType&0x40)!=0)
		{
			weekDayState[0] = true;
		}
		
		
		builder.setMultiChoiceItems(weekDay,weekDayState,new DialogInterface.OnMultiChoiceClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton, boolean isChecked)
			{
				// The index is checked before writing the array.
				if(whichButton < weekDayState.length)
				{
					weekDayState[whichButton] = isChecked;
				}
			}
		});
		
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
	    {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) 
            {
				// The mask is rebuilt from scratch, so ticking rows 1 and 3 gives 0x01 | 0x04 =
				// 0x05. Cancel leaves repeatType as it was.
				repeatType = 0;
				if(weekDayState[1])
				{
					repeatType |= 1;
				}
				
				if(weekDayState[2])
				{
					repeatType |= 2;
				}
		
				if(weekDayState[3])
				{
					repeatType |= 4;
				}
		
				if(weekDayState[4])
				{
					repeatType |= 8;
				}
		
				if(weekDayState[5])
				{
					repeatType |= 0x10;
				}
		
				if(weekDayState[6])
				{
					repeatType |= 0x20;
				}
		
				if(weekDayState[0])
				{
					repeatType |= 0x40;
				}
		
				repeatType= (byte) (repeatType&0x7f);
		
				updateSpinner();
				dialog.dismiss();
            }
		});
		
		builder.setNegativeButton(R.string.alert_dialog_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	public void updateSpinner()
	{
		repeat_type.setText(getSpinnerText(false));
	}
	
	public String getSpinnerText(boolean bMenuText)
	{
		String spinnerText = "";
		
		// Only the four exact preset values get a preset label. Any other mask, such as 0x05,
		// lists week_1,week_3 in bit order with week_0 last, or custom_mode when bMenuText is
		// true.
		switch(repeatType)
		{
		case 0:
			spinnerText = getString(R.string.no_repeat);
			break;
		case 31:
			spinnerText = getString(R.string.work_day);
			break;
		case 96:
			spinnerText = getString(R.string.weekend);
			break;
		case 127:
			spinnerText = getString(R.string.every_day);
			break;
		default:
			if(bMenuText)
			{
				spinnerText = getString(R.string.custom_mode);
			}
			else
			{
				if((repeatType&0x01) != 0)
				{
					spinnerText = getRepeatText(spinnerText,R.string.week_1);
				}

				if((repeatType&0x02) != 0)
				{
					spinnerText = getRepeatText(spinnerText,R.string.week_2);
				}

				if((repeatType&0x04) != 0)
				{
					spinnerText = getRepeatText(spinnerText,R.string.week_3);
				}

				if((repeatType&0x08) != 0)
				{
					spinnerText = getRepeatText(spinnerText,R.string.week_4);
				}

				if((repeatType&0x10) != 0)
				{
					spinnerText = getRepeatText(spinnerText,R.string.week_5);
				}

				if((repeatType&0x20) != 0)
				{
					spinnerText = getRepeatText(spinnerText,R.string.week_6);
				}

				if((repeatType&0x40) != 0)
				{
					spinnerText = getRepeatText(spinnerText,R.string.week_0);
				}
			}
			break;
		}
		return spinnerText;
	}
	
	public String getRepeatText(String repeatStr,int strResId)
	{
		String tempRepeatStr = "";
		// A comma is added only after an existing label, so the first label has no leading comma.
		tempRepeatStr = repeatStr+ (repeatStr.length()>0?",":"");
		tempRepeatStr += getString(strResId);
		return tempRepeatStr;
	}
	
	
	/**
	 * Returns null when there is no info for this device or its timer list has not been fetched.
	 * In that case a save stores nothing and just leaves the screen.
	 */
	public CeilingLedDeviceInfo getCeilingLedInfo()
	{
		CeilingLedDeviceInfo info = CeilingLedDeviceInfo.getCeilingLedInfo(getMacId(), getSubDeviceId());
		
		if(info!=null)
		{
			if(!info.isbGetOrderTimeList())
			{
				info = null;
			}
		}
		
		return info;
	}
	
	@Override
	public SignalingBase checkTimerTask(int scanTheadTick)
	{
		// Acts only on multiples of 100 while timer tasks are enabled. Multiples of 300 query the
		// timers with 0x86. Multiples of 500 send 0x87 unless 300 matched first, so at 1500 only
		// 0x86 is sent. Any tick that returns nothing here falls through to the base class.
		if((scanTheadTick%100 == 0)&&isEnableTimerTask())
		{
			if((scanTheadTick%300) == 0)
			{
				return new Signaling_0x86_CeilingLedTimer(this.getMacId(),this.getSubDeviceId());
			}
			
			if((scanTheadTick%500) == 0)
			{
				return new Signaling_0x87_CeilingLedAjustTime(this.getMacId(),this.getSubDeviceId(),true);
			}
		}
		
		return super.checkTimerTask(scanTheadTick);
	}
	
	/**
	 * Sorts entries ascending by time of day. The long difference is cast to int, which keeps its
	 * sign for second counts within a day.
	 */
	public class ComparatorOrderTimeTime implements Comparator
	{
		@Override
		public int compare(Object arg0, Object arg1)
		{
			int result = 0;
			OrderTimeInfo info0 = (OrderTimeInfo)arg0;
			OrderTimeInfo info1 = (OrderTimeInfo)arg1;
			
			if(info0.timeMillis != info1.timeMillis)
			{
				result = (int) (info0.timeMillis - info1.timeMillis);
			}
			
			return result;
		}
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			// right title button: save the timer
			case EventIdCollect.UI_CLICK_PAGE_HEADER_RIGHT_BTN:
			{
				int onoff = onoff_picker.getCurrentItem();
				int orderHour = hours_picker.getCurrentItem();
				int orderMinute = mins_picker.getCurrentItem();
				// Seconds since midnight, for example 07:30 gives 7*3600 + 30*60 = 27000. Stored
				// entries are matched on this same value.
				long timeMillis = orderHour*3600+orderMinute*60;
				
				CeilingLedDeviceInfo info = getCeilingLedInfo();
				if(info!=null)
				{
					List<OrderTimeInfo> ledOrderTimeList = info.getOrderTimeList();
					// Entries the save replaces (same time, or the one being edited) do not count,
					// so a full list still takes an edit or an overwrite.
					int keptCount = 0;
					for(OrderTimeInfo ledOrderTimeInfo:ledOrderTimeList)
					{
						if(ledOrderTimeInfo.timeMillis != timeMillis && ledOrderTimeInfo.timeMillis != editId)
							keptCount++;
					}
					// ORDER_TIME_MAX_COUNT limits the kept entries only, so there is room for the
					// new one. When the list is full, nothing is saved and the screen closes.
					if(keptCount < CeilingLedDeviceInfo.ORDER_TIME_MAX_COUNT)
					{
						List<OrderTimeInfo> newOrderTimeList = new ArrayList<OrderTimeInfo>();
					
						for(OrderTimeInfo ledOrderTimeInfo:ledOrderTimeList)
						{
							// An existing entry at the same time of day, and the entry being edited
							// (editId, its old time), are dropped, so saving replaces them instead
							// of adding a duplicate.
							if(ledOrderTimeInfo.timeMillis != timeMillis && ledOrderTimeInfo.timeMillis != editId)
							{
								OrderTimeInfo orderTimeInfo = new CeilingLedDeviceInfo.OrderTimeInfo();
								// Copies each surviving entry into a new object, so the list built
								// here is separate from the cached list it replaces.
								orderTimeInfo.getData(ledOrderTimeInfo);
								newOrderTimeList.add(orderTimeInfo);
							}
						}
						
						// The new entry is always enabled and marked as made by hand, whatever
						// state the entry it replaces had.
						OrderTimeInfo newOrderTimeInfo = new CeilingLedDeviceInfo.OrderTimeInfo();
						
						newOrderTimeInfo.repeatType = repeatType;
						newOrderTimeInfo.timeMillis = timeMillis;
						newOrderTimeInfo.onoff = (byte) onoff;
						newOrderTimeInfo.enable = true;
						newOrderTimeInfo.createType = CeilingLedTimerListDatabase.ECreateType.CREATE_HAND;
						
						newOrderTimeList.add(newOrderTimeInfo);
						
						ComparatorOrderTimeTime comparator = new ComparatorOrderTimeTime();
						// The list is sorted before it is cached and sent, so the device receives
						// it in time order.
						Collections.sort(newOrderTimeList, comparator);
						// The cache is updated before any response arrives.
						info.setOrderTimeList(newOrderTimeList);
					
						showWaitingDialog(R.string.please_wait,R.string.wait_for_response);
						
						for(LedMark ledMark:mutiLedControlList)
						{
							// Each controlled LED gets the database write and the full new list,
							// both built from this one device's cached list.
							CeilingLedTimerListDatabase.insertTimerToDataBase(ledMark.macId, ledMark.subDeviceId, editId, timeMillis, onoff, repeatType,1,CeilingLedTimerListDatabase.ECreateType.CREATE_HAND);							
							new Signaling_0x86_CeilingLedTimer(ledMark.macId,ledMark.subDeviceId,newOrderTimeList).AddToSendingQueue();			
						}
						
						bWaitForRespone = true;
					}
				}
				
				// bWaitForRespone stays false when info is null or the list is full, so the screen
				// closes without waiting.
				if(!bWaitForRespone)
				{
					backToPrevActivity();
				}
				break;
			}
			// signaling response received
			case EventIdCollect.GET_CEILING2_ORDER_TIME_LIST:
			{
				SignalingBase.SignalingQueryInfo queryInfo[] = new SignalingBase.SignalingQueryInfo[1];
				// This describes the pending 0x86 timer signal for this device. The screen closes
				// only when no such signal is still queued, msg.arg2 is 1, and a save is waiting.
				queryInfo[0] = new SignalingBase.SignalingQueryInfo((byte)0x86,9,(byte) 0x01);
				
				if(!SignalingBase.isWaitingForSending(getMacId(),queryInfo))
				{
					if(msg.arg2 == 1)
					{
						if(bWaitForRespone)
						{
							backToPrevActivity();
						}
					}
				}
				
				break;
			}
			default:
				// All other events, including other header buttons, go to the base activity.
				super.handleMessage(msg);
			break;
		}
	}
}
