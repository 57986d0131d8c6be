/*
 * Edits the custom lighting schedule of a plant LED device. Each PWM channel has a list of time
 * points (hour, minute, brightness percent). The points of the selected channel are shown as list
 * rows, and all channels are drawn as lines on a 0–24 h by 0–100 % chart. init copies the device's
 * custom-mode data into customModePwmInfo; the add, time, brightness and delete handlers change
 * that copy, call sendToDevice to re-sort it and queue a 0x93 signal for every LED in
 * mutiLedControlList, then redraw. Device updates and timer polls reload the data, but both pause
 * while bTracking or bSetingTime marks an edit in progress.
 */
package com.renrato.plantled;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renrato.BaseActivity;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.plantled.Device.plantledDeviceInfo;
import com.renrato.plantled.Signaling.Signaling_0x91_GetPlantLedInfo;
import com.renrato.plantled.Signaling.Signaling_0x93_PlantLedCustomMode;
import com.zaldetor.R;

import java.util.Collections;
import java.util.Comparator;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CustomActivity extends BaseActivity {
	GraphicalView chartView;
	LinearLayout chart;
	Button btnAdd;
	Button btnSort;
	private ListView lv;
	private CustomListAdapter mAdapter; 
	private  ScrollView sv;
	
	/**
	 * Working copy with one entry per channel. It is null when device info is absent or the
	 * channel count does not match, so every handler checks null and length > bRadioIndex before
	 * indexing.
	 */
	plantledDeviceInfo.PwmInfo[] customModePwmInfo = null;
	/**
	 * Selected channel. It equals the id given to that channel's radio button in onCreate.
	 */
	int bRadioIndex = 0;
	/**
	 * bTracking is true while a brightness seek bar is being dragged, and bSetingTime is true
	 * while a time picker is open; either one blocks reloads from the device.
	 */
	private boolean bTracking = false;
	private boolean bSetingTime = false;
	/**
	 * Orders time points by hour, then minute; pwmValue is ignored. For 07:30 against 07:05 it
	 * returns 30-5=25, so 07:05 sorts first. Equal times return 0, and Collections.sort is stable,
	 * so such points keep their list order.
	 */
	public class ComparatorUser implements Comparator{  
		public int compare(Object arg0, Object arg1) {  
			plantledDeviceInfo.TimePointInfo user0=(plantledDeviceInfo.TimePointInfo)arg0;  
			plantledDeviceInfo.TimePointInfo user1=(plantledDeviceInfo.TimePointInfo)arg1;  
			int flag = 0;
			if (user0.hour != user1.hour) {
				flag = user0.hour - user1.hour;
			} else if(user0.minute != user1.minute) {
				flag = user0.minute - user1.minute;
			}
			
			return flag;  
		}  
	}  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_plant_curstom);	
		bRadioIndex = 0;
		bTracking = false;
		bSetingTime = false;
		
		// init must fill customModePwmInfo before the adapter and chart read it; updateUI at the
		// end needs both mAdapter and chart already assigned.
		init();
		
		chart = (LinearLayout)this.findViewById(R.id.chart);
		btnAdd = (Button)this.findViewById(R.id.add);	
		RadioGroup group = (RadioGroup)this.findViewById(R.id.radio_multi_led);		
		plantledDeviceInfo plant = getPlantledInfo();
		if (plant != null) {
			// Builds one radio button per channel, labelled A, B, C… (i=2 gives 'C'). The id
			// equals the channel index, so the checked id can be used directly as bRadioIndex.
			for(int i = 0; i < plant.getPwmChanel(); i++)   
			{   
				RadioButton radio = new RadioButton(this);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(   
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);   
				radio.setId(i);  
				radio.setTextSize(12.0f);
				char  iText = (char)(i + 'A');
				radio.setText(iText+" ");  
				if (i == 0) {
					radio.setChecked(true);
				}
				group.addView(radio, params);
			}
		}	

		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()   
		{		  

			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
			   // A cleared group reports -1; the previous index is then kept.
			   if (arg1>=0) {
				   bRadioIndex = arg1;
			   }
			   updateUI();
			}   
		}); 
		btnAdd.setOnClickListener(new View.OnClickListener()   
		{		  
			@Override
			public void onClick(View v) {
				// Caps each channel at 16 points. The new point is 00:00 at 0 %, appended and then
				// sorted; because the sort is stable it lands after any existing 00:00 points.
				// timePointNum is resynced to the list size because sendToDevice computes the
				// length from it.
				if (null != customModePwmInfo && customModePwmInfo.length > bRadioIndex) {
					if(customModePwmInfo[bRadioIndex].timePointInfoList.size() < 16){
						plantledDeviceInfo.TimePointInfo  pt=new plantledDeviceInfo.TimePointInfo();	
						pt.hour = 0;
						pt.minute = 0;
						pt.pwmValue = 0;
						customModePwmInfo[bRadioIndex].timePointInfoList.add(pt);
						customModePwmInfo[bRadioIndex].timePointNum = (byte) customModePwmInfo[bRadioIndex].timePointInfoList.size();
						ComparatorUser cr = new ComparatorUser();
						Collections.sort(customModePwmInfo[bRadioIndex].timePointInfoList, cr);
						sendToDevice();
						updateUI();
					}
					else{
						new AlertDialog.Builder(CustomActivity.this)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.warning)
						.setMessage(R.string.alert_time_point_top)
						.setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_ok,
						   null)
						  .show();
					}
				}
			}   
		}); 	
		
		lv = (ListView)findViewById(R.id.time_point_list);  
		mAdapter = new CustomListAdapter(this);  
		
		lv.setAdapter(mAdapter); 
		sv = (ScrollView)findViewById(R.id.timepoint_scroll_view); 
		// Starts the scroll view at its top.
		sv.smoothScrollTo(0, 0);
		updateUI();
	
	}
	/**
	 * Deep-copies each channel's points into new objects, so edits touch only this copy until
	 * sent. The copy is accepted only when the array length, cast to byte, equals the channel
	 * count; otherwise customModePwmInfo becomes null and the UI shows no rows or series.
	 */
	public void init() {
		plantledDeviceInfo plantInfo = getPlantledInfo();
		plantledDeviceInfo.PwmInfo[] tmpCustomModePwmInfo = null;
		if (null != plantInfo) {
			plantledDeviceInfo.PwmInfo[] tmPwmInfo = plantInfo.getCustomModePwmInfo();
			if (tmPwmInfo != null && (byte) tmPwmInfo.length == plantInfo.getPwmChanel()) {
				tmpCustomModePwmInfo = new plantledDeviceInfo.PwmInfo[tmPwmInfo.length];
				ComparatorUser cr = new ComparatorUser();
				for(int i = 0; i < tmpCustomModePwmInfo.length; i++) {
					tmpCustomModePwmInfo[i] = new plantledDeviceInfo.PwmInfo();
					// timePointNum is copied as-is, not recomputed from the list.
					tmpCustomModePwmInfo[i].timePointNum = tmPwmInfo[i].timePointNum;					
					tmpCustomModePwmInfo[i].timePointInfoList.clear();
					for(plantledDeviceInfo.TimePointInfo tpl: tmPwmInfo[i].timePointInfoList){
						plantledDeviceInfo.TimePointInfo  tp=new plantledDeviceInfo.TimePointInfo();	
						tp.hour = tpl.hour;
						tp.minute = tpl.minute;
						tp.pwmValue = tpl.pwmValue;
						tmpCustomModePwmInfo[i].timePointInfoList.add(tp);
					}
					//排序
					Collections.sort(tmpCustomModePwmInfo[i].timePointInfoList, cr);
				}
			}
		} 
		customModePwmInfo = tmpCustomModePwmInfo;
	}
	/**
	 * Refreshes the list rows for the selected channel and rebuilds the whole chart on every call.
	 */
	public void updateUI() {
		mAdapter.notifyDataSetChanged(); 
		
		
		showChart();
	}
	private void showChart()
	{		
		XYMultipleSeriesDataset mDataSet= getDataSet();
		XYMultipleSeriesRenderer  mRefender = getRefender();
		 
		 // Creates a new chart view each time; removeAllViews keeps the container holding only the
		 // latest one.
		 chartView = ChartFactory.getLineChartView(this, mDataSet, mRefender);
		 
		 chart.removeAllViews();
		 chart.addView(chartView);
	}	
	
	//================================定制===============================
	private XYMultipleSeriesDataset getDataSet() {
		// Builds one series per channel, titled by its letter, with x as fractional hours. For
		// example, 06:45 at 80 % plots at (6.75, 80).
		XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
		if(customModePwmInfo != null) {
			for (int i = 0; i < customModePwmInfo.length; i++) {
				char strSeriesTitle = (char) (65 + i);
				String strSeriesAdd = String.valueOf(strSeriesTitle);
				
				XYSeries xySeries=new XYSeries(strSeriesAdd+"  "); 
				for(plantledDeviceInfo.TimePointInfo tmpTimePointInfo : customModePwmInfo[i].timePointInfoList)
				{
					xySeries.add(tmpTimePointInfo.hour + tmpTimePointInfo.minute/60.0d, tmpTimePointInfo.pwmValue);
					
				}
				dataSet.addSeries(xySeries); 	
			}
		}		
		
		return dataSet;
	}
	
	/**
	 * Fixes the axes at 0–24 h and 0–100 % with zoom and pan off. Series renderers are added in
	 * the same channel order as the series in getDataSet, so renderer i styles series i.
	 */
	private XYMultipleSeriesRenderer getRefender() {
		XYMultipleSeriesRenderer  seriesRenderer = new XYMultipleSeriesRenderer();
		
		seriesRenderer.setChartTitleTextSize(30);
		seriesRenderer.setMargins(new int[] { 40, 36, 36, 20 });//图表距离四周的边界，参数顺序为top,left,bottom,right 
		seriesRenderer.setAxisTitleTextSize(22);//设置轴标题的字体大小 
		
		seriesRenderer.setYAxisMin(0);
		seriesRenderer.setYAxisMax(100);
		seriesRenderer.setXAxisMin(0);
		seriesRenderer.setXAxisMax(24);
		seriesRenderer.setXTitle("时间（h）");
		seriesRenderer.setYTitle("亮度（%）");
		seriesRenderer.setApplyBackgroundColor(true);
		seriesRenderer.setLabelsColor(Color.WHITE);
		seriesRenderer.setAxesColor(Color.WHITE); 
		seriesRenderer.setZoomButtonsVisible(false);
		seriesRenderer.setZoomLimits(new double[] {0,24, 0, 100 });
		seriesRenderer.setZoomEnabled(false);
		seriesRenderer.setPanLimits(new double[] {0, 24, 0, 100 });
		seriesRenderer.setPanEnabled(false); //不允许图面移动 
		seriesRenderer.setShowGrid(true);
		
		
		seriesRenderer.setLabelsTextSize(16); 
		seriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
		seriesRenderer.setYLabelsAlign(Paint.Align.LEFT);
		
		
		// Turns off automatic X labels so that only the 25 hour labels, 0 through 24, are shown.
		seriesRenderer.setXLabels(0);
		for (int i = 0; i < 25; i+=1){
			seriesRenderer.addXTextLabel(i, String.valueOf(i));
		}

		
		seriesRenderer.setPointSize(7.0f); 
		seriesRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));// 去除四周外边框颜色
		seriesRenderer.setClickEnabled(false);		

		seriesRenderer.setChartTitle("    ");
		seriesRenderer.setLegendTextSize(26.0f);
		// Colours are used by channel index; channels beyond the tenth are drawn white.
		int[] arrayColor = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW, Color.MAGENTA,
							Color.CYAN, 0xff123456, 0xff654321, 0xff123fed};
		if(customModePwmInfo != null) {
			for (int i = 0; i < customModePwmInfo.length; i++) {
				XYSeriesRenderer seriesRend1 = new XYSeriesRenderer();
				seriesRend1.setPointStyle(PointStyle.CIRCLE);
				if (i < arrayColor.length) {
					seriesRend1.setColor(arrayColor[i]);
				} else {
					seriesRend1.setColor(Color.WHITE);
				}
				seriesRend1.setDisplayChartValues(false);
				seriesRend1.setChartValuesTextSize(12);
				seriesRend1.setFillPoints(true);
				seriesRend1.setLineWidth(2);
				seriesRenderer.addSeriesRenderer(seriesRend1);
			}
		}	
		return seriesRenderer;
	}
	/**
	 * Sends the full schedule of all channels, keeping the device's current custom-mode enable
	 * state. The length counts 1 per channel plus 3 per point (hour, minute, brightness): channels
	 * with 3 and 0 points give (1+9)+(1+0)=11. It relies on timePointNum matching each list's
	 * size. It does nothing if there is no data or no info for the current device.
	 */
	public void sendToDevice() {
		if (customModePwmInfo != null) {
			plantledDeviceInfo plantInfo = plantledDeviceInfo.getPlantledInfo(getMacId(), getSubDeviceId());
			if (plantInfo != null) {
				byte bEnable = 0;
				if (plantInfo.isCustomModeEnable()) {
					bEnable = 1;
				} else {
					bEnable = 0;
				}
				int iLength = 0;
				ComparatorUser cr = new ComparatorUser();
				for(int i = 0; i < customModePwmInfo.length; i++) {
					iLength += 1+ customModePwmInfo[i].timePointNum * (1+1+1);
					// Sorting here also reorders the on-screen list, which is how a changed time
					// moves to its place.
					Collections.sort(customModePwmInfo[i].timePointInfoList, cr);
				}
				// The same payload goes to every LED in mutiLedControlList, not only to the
				// current device.
				for(LedMark ledMark : mutiLedControlList) {
					new Signaling_0x93_PlantLedCustomMode(ledMark.macId, ledMark.subDeviceId, bEnable, customModePwmInfo, iLength).AddToSendingQueue();
				}
			} else {
				return;
			}
		} else {
			return;
		}
	}
	/**
	 * Returns cached info or null. On null a 0x91 query is queued and the result arrives later
	 * through handleMessage, so callers must cope with null now.
	 */
	public plantledDeviceInfo getPlantledInfo(){
		plantledDeviceInfo plantInfo = plantledDeviceInfo.getPlantledInfo(getMacId(), getSubDeviceId());
		
		//设备信息不存在时向设备查询
		if(plantInfo == null)
		{
			new Signaling_0x91_GetPlantLedInfo(getMacId(), getSubDeviceId()).AddToSendingQueue();
		}
		return plantInfo;
	}
	@Override
	public  void handleMessage(Message msg)
	{
		switch (msg.what) {
		case EventIdCollect.GET_PLANT_CUSTOM_MODE_INFO://显示通知 
			// Reloading during a drag or an open time picker would overwrite the value being
			// edited.
			if (!bTracking && !bSetingTime) {
				SignalingBase.SignalingQueryInfo[] query = new SignalingBase.SignalingQueryInfo[1];
				query[0] = new SignalingBase.SignalingQueryInfo((byte) 0x93, 9, (byte)0x01);
				// Skips the reload while a matching 0x93 signal for this device is still queued,
				// so unsent local edits are not replaced by older device data.
				if(!SignalingBase.isWaitingForSending(getMacId(), query)){
					init();
					updateUI();
				}
			}		
			break;
	    default:
	    	super.handleMessage(msg);
	    	break;
		}
	}
	//检查定时任务事件
	@Override
	public SignalingBase checkTimerTask(int nTick) {
		// Every 100 ticks, when timer tasks are enabled and no edit is in progress, polls the
		// device with a 0x93 request; otherwise defers to the base class.
		if(!bTracking && !bSetingTime) {
			if(nTick % 100 == 0 && isEnableTimerTask())
				return new Signaling_0x93_PlantLedCustomMode(getMacId(), getSubDeviceId());
			
		}
		return super.checkTimerTask(nTick);
	}
	//timePoint item
	private class CustomListAdapter extends BaseAdapter
	{  
	    private LayoutInflater mInflater; 

	    public CustomListAdapter(Context context){  
	            this.mInflater = LayoutInflater.from(context);  
	        }  

	    @Override  
	    public int getCount() {  
	    	// Returns 0 rows when there is no data or the selected index is out of range.
	    	return customModePwmInfo != null && customModePwmInfo.length > bRadioIndex ? customModePwmInfo[bRadioIndex].timePointInfoList.size() : 0;  
	    }  

	    @Override  
	    public Object getItem(int arg0) {  
	        return null;  
	    }  

	    @Override  
	    public long getItemId(int arg0) {  
	        return 0;  
	    }  
	    
	    @Override  
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {  
	        ViewHolder holder = null;  
	        Log.v("MyListViewBase", "getView " + position + " " + convertView);  
               
            // Inflates a row once and reuses it through ViewHolder. Listeners are reattached on
            // every call so that each one captures the row's current position.
            if (convertView == null) {  
            	convertView = mInflater.inflate(R.layout.item_plant_timepoint, null); 
            	holder = new ViewHolder(); 
            	
            	holder.textIndex = (TextView) convertView.findViewById(R.id.textIndex);
            	holder.btnTime = (Button) convertView.findViewById(R.id.btnTime);
            	holder.seekBarBright = (SeekBar) convertView.findViewById(R.id.seekBarBright);
            	holder.textBright = (TextView) convertView.findViewById(R.id.textBright);
            	holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
            	convertView.setTag(holder);  
            } else {  

	            holder = (ViewHolder) convertView.getTag();  
            }  
            
            holder.textIndex.setText(String.valueOf(position+1) + ". ");  
            if (customModePwmInfo != null && customModePwmInfo.length > bRadioIndex) {
	            plantledDeviceInfo.TimePointInfo tmpTimePointInfo = customModePwmInfo[bRadioIndex].timePointInfoList.get(position);
	            holder.btnTime.setText(String.format("%02d:%02d", tmpTimePointInfo.hour, tmpTimePointInfo.minute));
	            // Scales percent to the seek bar's range. If max were 200, 50 % would give
	            // progress 100.
	            holder.seekBarBright.setProgress(tmpTimePointInfo.pwmValue * holder.seekBarBright.getMax()/100);
	            // Pads with spaces so the percent text lines up: 5 gives "    5%", 42 gives "
	            // 42%".
	            if (tmpTimePointInfo.pwmValue < 10) {
	            	holder.textBright.setText("    " + String.valueOf(tmpTimePointInfo.pwmValue) + "%");
	            } else if(tmpTimePointInfo.pwmValue < 100) {
	            	holder.textBright.setText("  " + String.valueOf(tmpTimePointInfo.pwmValue) + "%");
	            } else {
	            	holder.textBright.setText(String.valueOf(tmpTimePointInfo.pwmValue) + "%");
	            }
            }
            holder.btnTime.setOnClickListener(new View.OnClickListener() { 
            	
				@Override
				public void onClick(View v) {
					// Set before the dialog opens, so reloads pause; it is cleared in both
					// onTimeSet and onDismiss, so cancelling also resumes reloads.
					bSetingTime = true;
					Button tmpBtn = (Button)v;
					String strTime = tmpBtn.getText().toString();
					int oldHour = 0;
					int oldMinute = 0;
					// Seeds the picker by reading back the "HH:MM" text that getView wrote, using
					// characters 0–1 and 3–4.
					oldHour = Integer.parseInt("" + strTime.charAt(0) + strTime.charAt(1));
					oldMinute= Integer.parseInt("" + strTime.charAt(3) + strTime.charAt(4));
					TimePickerDialog picker = new TimePickerDialog(CustomActivity.this,
						 new TimePickerDialog.OnTimeSetListener(){
							 @Override
			                 public void onTimeSet(TimePicker view, int hourOfDay,
			                         int minute_) {
								if (customModePwmInfo != null && customModePwmInfo.length > bRadioIndex) {
									// The list is not re-sorted here; sendToDevice sorts it before
									// sending, and updateUI then shows the new order.
									plantledDeviceInfo.TimePointInfo tmpTimePointInfo = customModePwmInfo[bRadioIndex].timePointInfoList.get(position);
									tmpTimePointInfo.hour = (byte) hourOfDay;
									tmpTimePointInfo.minute = (byte) minute_;
									sendToDevice(); 
								}
								updateUI();
								bSetingTime = false;
			                 }
						 }
					, oldHour, oldMinute, true);
					picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface arg0) {
							bSetingTime = false;
						}
					});
					picker.show();
				}
			});
            holder.btnDelete.setOnClickListener(new View.OnClickListener() { 

				@Override
				public void onClick(View v) {
					// Rechecks position against the list size, because the list may have shrunk
					// since this row was bound.
					if (customModePwmInfo != null && customModePwmInfo.length > bRadioIndex 
							&& position < customModePwmInfo[bRadioIndex].timePointInfoList.size()) {
						customModePwmInfo[bRadioIndex].timePointInfoList.remove(position);
						customModePwmInfo[bRadioIndex].timePointNum = (byte) customModePwmInfo[bRadioIndex].timePointInfoList.size();
						sendToDevice();
						updateUI();
					}		
				}
			});
            holder.seekBarBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					bTracking = true;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (customModePwmInfo != null && customModePwmInfo.length > bRadioIndex) {
						plantledDeviceInfo.TimePointInfo tmpTimePointInfo = customModePwmInfo[bRadioIndex].timePointInfoList.get(position);
						// Converts progress back to percent with integer division, which
						// truncates: with max 200, progress 99 gives 49.
						tmpTimePointInfo.pwmValue = (byte) (seekBar.getProgress()*100/seekBar.getMax());
						sendToDevice();
						updateUI();
					}
					// Cleared only after the send, so a reload cannot slip in between the edit and
					// the send.
					bTracking = false;
				}
			});
	        return convertView;  
	    }  
	}
	/**
	 * Holds a row's child views so findViewById runs only when the row is inflated.
	 */
	public final class ViewHolder {
        public TextView textIndex;	
        public Button btnTime;
        public SeekBar seekBarBright;
        public TextView textBright;
        public Button btnDelete;
	}
}
