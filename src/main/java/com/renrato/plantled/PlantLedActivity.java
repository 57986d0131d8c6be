/*
 * Shows and controls one plant LED lamp, or a group of them, by mirroring a per-device
 * plantledDeviceInfo record into switches, time buttons and a brightness chart, and by turning
 * user actions into queued signaling commands. Reads go through getPlantledInfo, which queues at
 * most one request per call for any data still missing and shows or closes a waiting dialog.
 * Incoming events reach handleMessage, which calls updateUI with a bit mask of which parts to
 * refresh. Writes loop over mutiLedControlList so each controlled lamp gets the same command,
 * while displayed values come only from the lamp named by getMacId and getSubDeviceId.
 */
package com.renrato.plantled;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renrato.BaseActivity;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.Common.Signaling.Signaling_0x05_RestartWifi;
import com.renrato.Common.Signaling.Signaling_0x06_Reset;
import com.renrato.LedListActivity;
import com.renrato.LedWifiApActivity;
import com.renrato.RouterListActivity;
import com.renrato.plantled.Device.plantledDeviceInfo;
import com.renrato.plantled.Signaling.Signaling_0x91_GetPlantLedInfo;
import com.renrato.plantled.Signaling.Signaling_0x92_PlantLedDefaultMode;
import com.renrato.plantled.Signaling.Signaling_0x93_PlantLedCustomMode;
import com.renrato.plantled.Signaling.Signaling_0x94_PlantLedLightMode;
import com.renrato.plantled.Signaling.Signaling_0x95_PlantLedCloudyMode;
import com.renrato.plantled.Signaling.Signaling_0x96_PlantLedModeSwitch;
import com.renrato.plantled.Signaling.Signaling_0x97_PlantLedOnOff;
import com.renrato.plantled.Signaling.Signaling_0x98_PlantLedTime;
import com.renrato.plantled.Signaling.Signaling_0x99_PlantLedTempAjust;
import com.renrato.util.PageHeaderView;
import com.renrato.util.SlipButton;
import com.zaldetor.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Screen for one lamp or a group of lamps. The header title, the setup menu and every write loop
 * change with the size of mutiLedControlList.
 */
public class PlantLedActivity extends BaseActivity {
	
	GraphicalView chartView;
	LinearLayout chart;
	
    SlipButton btnOnOffLed;
    
	/**
	 * Step in the six-step polling rotation of checkTimerTask. It is kept in the range 0 to 5 and
	 * goes back to 0 after the light-mode request.
	 */
	int iUpdateTick = 0;
    
	TextView textCurTime;
	TextView textCurTemp;
	
	TextView textCurFanState;
	TextView textCurBrightState;
	
	RadioButton radio_default;
	RadioButton radio_custom;
	SlipButton btnCloudyMode;
	SlipButton btnLightMode;
	
	Button btnCloudyStartTime;
	Button btnCloudyEndTime;
	Button btnLightStartTime;
	Button btnLightEndTime;
	
	
	/**
	 * Cloudy and light schedules as last loaded from the device or picked by the user. Only hour
	 * and minute are set, and these are sent back whole whenever one end of a range changes.
	 */
	plantledDeviceInfo.ModeTime cloudyStartTime = new plantledDeviceInfo.ModeTime();
	plantledDeviceInfo.ModeTime cloudyEndTime = new plantledDeviceInfo.ModeTime();
	
	plantledDeviceInfo.ModeTime lightStartTime = new plantledDeviceInfo.ModeTime();
	plantledDeviceInfo.ModeTime lightEndTime = new plantledDeviceInfo.ModeTime();
	
	/**
	 * 0 means default mode and 1 means custom mode. Besides the radio buttons it also picks which
	 * PWM table getDataSet and getRefender draw.
	 */
	int bRadioIndex = 0;
	
	/**
	 * Clock shown on screen, shared by the one-second ticker, the calibrate button and updateUI.
	 * The ticker advances it between device reports, and a STATUS or TIME refresh resets it from
	 * the device.
	 */
	Time curTime = new Time();
	/**
	 * Mirrors the on/off switch as 0 or 1. bCloudyMode and bLightMode mirror the two extra-mode
	 * switches and are folded into each mode-switch command.
	 */
	byte onoff = 0;
	boolean bCloudyMode = false;
	boolean bLightMode = false;
	
	/**
	 * Bit flags for updateUI that can be joined with |; for example STATUS|TIME is 0x03. ALL sets
	 * every bit, so it passes each mask test.
	 */
	public class UiUpdateType{
		public static final int NONE 		= 0x00;
		public static final int STATUS 		= 0x01;
		public static final int TIME 		= 0x02;
		public static final int DEFAULT_MODE= 0x04;
		public static final int COUSTOM_MODE= 0x08;
		public static final int CLOUDY_MODE	= 0x10;
		public static final int LIGHT_MODE	= 0x20;
		public static final int ONOFF		= 0x40;
		public static final int ALL 		= 0xff;
	}; 
	
	/**
	 * Binds the views, sets the header title, fills the UI once from device data, then attaches
	 * the listeners and starts the clock ticker.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceSstate) {
		super.onCreate(savedInstanceSstate);
		
		setContentView(R.layout.activity_plant_led);
		
		chart = (LinearLayout)findViewById(R.id.chart);
		
		btnOnOffLed = (SlipButton)findViewById(R.id.btnOnOffLed);
		textCurTime = (TextView)findViewById(R.id.textCurTime);
		textCurTemp = (TextView)findViewById(R.id.textCurTemp);
		
		radio_default = (RadioButton)findViewById(R.id.radio_default);
		radio_custom = (RadioButton)findViewById(R.id.radio_custom);
		
		btnCloudyMode = (SlipButton)findViewById(R.id.open_cloudy_style);
		btnLightMode = (SlipButton)findViewById(R.id.open_light_style);
		
		btnCloudyStartTime = (Button)findViewById(R.id.start_time);
		btnCloudyEndTime = (Button)findViewById(R.id.end_time);
		
		btnLightStartTime = (Button)findViewById(R.id.start_time2);
		btnLightEndTime = (Button)findViewById(R.id.end_time2);
		
		textCurFanState = (TextView)findViewById(R.id.text_fan_status);
		textCurBrightState = (TextView)findViewById(R.id.text_bright_status);
		
		RadioGroup radio_Grop = (RadioGroup)findViewById(R.id.radio_curstom);
		
		// With several lamps a generic title is shown. For one lamp the name saved in the database
		// wins, then the name reported by the device, and otherwise the layout's own title stays.
		PageHeaderView pageHeader = (PageHeaderView)findViewById(R.id.page_header);
		if(pageHeader != null){
			if(mutiLedControlList.size() > 1){
				pageHeader.getHeaderTitleView().setText(R.string.multi_led_handle);
			}
			else{
				// 如果获取到数据库设置的名字 ，就显示数据库设置的名字
				String nameRemark = SubDeviceInfo.getRemarkNameFromDataBase(getMacId(), getSubDeviceId());
				if(!nameRemark.isEmpty()){
					pageHeader.getHeaderTitleView().setText(nameRemark);
				}
				else{
					// 设置ui的设备名字为设备当前的名字
					plantledDeviceInfo plantledInfo = plantledDeviceInfo.getPlantledInfo(getMacId(),getSubDeviceId());
					if(plantledInfo != null && !plantledInfo.subDeviceName.isEmpty()){
						pageHeader.getHeaderTitleView().setText(plantledInfo.subDeviceName);
					}
				}
			}
		}
		
		// Runs before any listener below is attached, so the first sync of switches and radio
		// buttons sends no commands.
		updateUI(UiUpdateType.ALL);
		
		//选择系统默认模式和自定义模式事件处理
		radio_Grop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked button to bRadioIndex and then redraws the chart first, so the
				// chart follows the new mode before the command goes out.
				int radioButtonId = group.getCheckedRadioButtonId();
				switch(radioButtonId){
					case R.id.radio_default:
						bRadioIndex = 0;
						break;
					case R.id.radio_custom:
						bRadioIndex = 1;
						break;
				}
				
				showChart();
				
				// extMode packs bit 0 for custom mode, bit 1 (value 2) for light mode and bit 2
				// (value 4) for cloudy mode. For example, custom with cloudy on and light off
				// gives 1|4 = 5.
				byte nnormalModeIndex = (byte) (bRadioIndex == 0 ? 0 : 1); 
				byte mode = (byte) ((bCloudyMode?4:0) | nnormalModeIndex);
				byte extMode = (byte) (mode | (bLightMode?2:0));

				for(LedMark markTag : mutiLedControlList){
					Signaling_0x96_PlantLedModeSwitch sig = new Signaling_0x96_PlantLedModeSwitch(markTag.macId, markTag.subDeviceId, nnormalModeIndex,extMode);
					sig.AddToSendingQueue();
				}
			}
			
		});
		
		// 设置监听事件：
		btnOnOffLed.setOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(SlipButton slipButton, boolean checkState) {
				if(checkState){
					onoff = 1;
				}
				else{
					onoff = 0;
				}
					
				// Sends the new state to every controlled lamp. The local onoff is updated first,
				// so the switch and field agree even before a device report.
				for(LedMark mark : mutiLedControlList){
					Signaling_0x97_PlantLedOnOff sig = new Signaling_0x97_PlantLedOnOff(mark.macId, mark.subDeviceId, onoff);
					sig.AddToSendingQueue();
				}
			}
		});
		
		btnCloudyMode.setOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(SlipButton slipButton, boolean checkState) {
				if(checkState){
					bCloudyMode = true;
				}
				else{
					bCloudyMode = false;
				}
				
				// Same encoding as the radio handler, rebuilt from the current flags so the other
				// two bits keep their values.
				byte nnormalModeIndex = (byte) (bRadioIndex == 0 ? 0 : 1); 
				byte mode = (byte) ((bCloudyMode?4:0) | nnormalModeIndex);
				byte extMode = (byte) (mode | (bLightMode?2:0));
				
				for(LedMark mark : mutiLedControlList){
					Signaling_0x96_PlantLedModeSwitch sig = new Signaling_0x96_PlantLedModeSwitch(mark.macId, mark.subDeviceId, nnormalModeIndex,extMode);
					sig.AddToSendingQueue();
				}
			}
		});
		
		btnLightMode.setOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(SlipButton slipButton, boolean checkState) {
				if(checkState){
					bLightMode = true;
				}
				else{
					bLightMode = false;
				}

				byte nnormalModeIndex = (byte) (bRadioIndex == 0 ? 0 : 1); 
				byte mode = (byte) ((bCloudyMode?4:0) | nnormalModeIndex);
				byte extMode = (byte) (mode | (bLightMode?2:0));

				for(LedMark mark : mutiLedControlList){
					Signaling_0x96_PlantLedModeSwitch sig = new Signaling_0x96_PlantLedModeSwitch(mark.macId, mark.subDeviceId, nnormalModeIndex,extMode);
					sig.AddToSendingQueue();
				}

			}
		});
		
		// Each of the four time buttons opens a picker seeded from its own text and, on confirm,
		// resends the whole cloudy or light schedule.
		bindTimePickerDialog(btnCloudyStartTime);
		bindTimePickerDialog(btnCloudyEndTime);
		
		bindTimePickerDialog(btnLightStartTime);
		bindTimePickerDialog(btnLightEndTime);
		
		Button btn_ajustTemp = (Button)findViewById(R.id.ajustTemp);
		btn_ajustTemp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ChangeActivity(TempAjustActivity.class);
			}
		});
		
		Button btn_custom_ctrl = (Button)findViewById(R.id.edit_custom);
		btn_custom_ctrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeActivity(CustomActivity.class);
			}
		});
		
		Button btn_cloudy_ctrl = (Button)findViewById(R.id.edit_cloudy_style);
		btn_cloudy_ctrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The style extra tells ModeActivity which schedule to edit: 0 for cloudy and 1
				// for light.
				Intent intent = new Intent();  
				intent.putExtra("style", 0);
				ChangeActivity(ModeActivity.class,intent);
			}
		});
		
		Button btn_light_ctrl = (Button)findViewById(R.id.edit_light_style);
		btn_light_ctrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  
				intent.putExtra("style", 1);
				ChangeActivity(ModeActivity.class,intent);
			}
		});
		
		Button btn_calTime = (Button)findViewById(R.id.cal_time);
		btn_calTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the phone's clock and pushes it to each lamp. The local ticker then
				// continues from this time until the next device report replaces it.
				curTime.setToNow();
        	    for(LedMark mark : mutiLedControlList){
        	    	Signaling_0x98_PlantLedTime sig = new Signaling_0x98_PlantLedTime(mark.macId, mark.subDeviceId, curTime);
        	    	sig.AddToSendingQueue();
        	    }
			}
		});
		
		// Removes any pending tick before posting, so the clock is never advanced twice per
		// second.
		handlerUpdateTime.removeCallbacks(runnableUpdateTime);
		handlerUpdateTime.postDelayed(runnableUpdateTime, 1000);
	}
	
	private Handler handlerUpdateTime = new Handler();
	/**
	 * Advances the displayed clock by one second locally, so it keeps moving between device time
	 * reports.
	 */
	private Runnable runnableUpdateTime = new Runnable(){
		@Override
		public void run() {
			// Carries each field into the next one: 12:34:59 becomes 12:35:00, and 23:59:59 wraps
			// to 00:00:00. The date is not touched.
			if(curTime.second >= 59){
				curTime.second = 0;
    			if(curTime.minute >= 59){
    				curTime.minute = 0;
    				if(curTime.hour >= 23){
    					curTime.hour = 0;
    				}
    				else{
    					curTime.hour += 1;
    				}
    			}
    			else{
    				curTime.minute += 1;
    			}
			}
			else{
				curTime.second += 1;
			}
			
			//更新显示 00:00:00
    		textCurTime.setText(String.format("%02d:%02d:%02d", curTime.hour,curTime.minute,curTime.second));
			
			// Reposts itself, so the tick repeats until onDestroy removes it.
			handlerUpdateTime.postDelayed(this,1000);
		}
	};
	
	@Override
	protected void onDestroy() {
		// Stops the self-reposting tick, so it does not keep touching views after the activity is
		// gone.
		handlerUpdateTime.removeCallbacks(runnableUpdateTime);
		super.onDestroy();
	}
	
	class ActTime{
		int hourStart = 0;
		int muniteStart = 0;
		
		int hourEnd = 0;
		int muniteEnd = 0;
	};
	
	/**
	 * Refreshes the parts of the screen chosen by uiUpdateType from the device record. Nothing
	 * happens while getPlantledInfo returns null, though that call may queue a request and show
	 * the waiting dialog.
	 */
	public void updateUI(int uiUpdateType){
		plantledDeviceInfo plantledInfo = getPlantledInfo();
		if(plantledInfo != null){
			// Besides an explicit ALL, a mismatch between the switches and the device flags forces
			// a resync. This is how NONE can still update the switches. The radio state is
			// compared only inside this block.
			if(uiUpdateType == UiUpdateType.ALL 
			|| (this.bCloudyMode != plantledInfo.isCloudyModeEnable())
			|| (this.bLightMode != plantledInfo.isLightModeEnable())){
				
				this.bCloudyMode = plantledInfo.isCloudyModeEnable();
				this.bLightMode = plantledInfo.isLightModeEnable();
				
				btnCloudyMode.setChecked(this.bCloudyMode);
				btnLightMode.setChecked(this.bLightMode);
				
				// When the radio selection disagrees with the device, COUSTOM_MODE is added to the
				// mask so the block further down fixes the radio buttons and the chart.
				if((bRadioIndex == 1) != plantledInfo.isCustomModeEnable()){
					uiUpdateType |= UiUpdateType.COUSTOM_MODE;
				}
			}
		
		
			if((uiUpdateType&UiUpdateType.STATUS) != 0){
				//更新灯板的当前的温度
				float curTemp = plantledInfo.getCurTemp();
				// Celsius to Fahrenheit; for example 25 becomes 25 × 1.8 + 32 = 77.
				float curTempF = curTemp*1.8f+32f;
				textCurTemp.setText(String.format("%.02f℃（%.02f℉）", curTemp,curTempF));
				
				//风扇当前状态
				if(plantledInfo.getCurFanState() == 0){
					textCurFanState.setText(R.string.close);
				}
				else{
					textCurFanState.setText(R.string.open);
				}
				
				//亮度当前状态
				if(plantledInfo.getCurBrightState() == 0){
					textCurBrightState.setText(R.string.bright_normal);
				}
				else if(plantledInfo.getCurBrightState() == 1){
					textCurBrightState.setText(R.string.bright_dec);
				}else if(plantledInfo.getCurBrightState() == 2){
					textCurBrightState.setText(R.string.bright_dec_resume);
				}
			}
		
		// Replaces the locally ticked clock with the device time, which also resets any drift from
		// the one-second ticker.
		if((uiUpdateType&(UiUpdateType.STATUS|UiUpdateType.TIME)) != 0){
				//更新时间
				curTime.set(plantledInfo.getCurTime());
	    	    //更新显示 00:00:00
	    		textCurTime.setText(String.format("%02d:%02d:%02d", curTime.hour,curTime.minute,curTime.second));
			}
		
			if((uiUpdateType&(UiUpdateType.STATUS|UiUpdateType.ONOFF)) != 0){				
				//on/off状态
				onoff = plantledInfo.getOnoff();
				btnOnOffLed.setChecked((onoff==0)?false:true);
			}
			
			// Must run before the chart block, because showChart reads bRadioIndex to choose the
			// PWM table.
			if((uiUpdateType&(UiUpdateType.COUSTOM_MODE)) != 0){				
				//工作模式：0：系统默认模式（推荐）；1：自定义模式
				if(plantledInfo.isCustomModeEnable()){
					bRadioIndex = 1;
					radio_custom.setChecked(true);
				}
				else{
					bRadioIndex = 0;
					radio_default.setChecked(true);
				}
			}
			
			// The chart is rebuilt on STATUS too, since its legend titles carry the current
			// brightness per channel.
			if((uiUpdateType&(UiUpdateType.STATUS|UiUpdateType.DEFAULT_MODE|UiUpdateType.COUSTOM_MODE)) != 0){
				//更新PWM波形
				showChart();
			}
			
			// Copies hour and minute into the local schedule, which the time picker later sends
			// back along with its change.
			if((uiUpdateType&(UiUpdateType.CLOUDY_MODE)) != 0){
				cloudyStartTime.hour = plantledInfo.getCloudyStartTime().hour;
				cloudyStartTime.minute = plantledInfo.getCloudyStartTime().minute;
				
				cloudyEndTime.hour = plantledInfo.getCloudyEndTime().hour;
				cloudyEndTime.minute = plantledInfo.getCloudyEndTime().minute;
				
				btnCloudyStartTime.setText(String.format("%02d:%02d",cloudyStartTime.hour,cloudyStartTime.minute));
				btnCloudyEndTime.setText(String.format("%02d:%02d",cloudyEndTime.hour,cloudyEndTime.minute));
			}
			
			if((uiUpdateType&(UiUpdateType.LIGHT_MODE)) != 0){
				lightStartTime.hour = plantledInfo.getLightStartTime().hour;
				lightStartTime.minute = plantledInfo.getLightStartTime().minute;
				
				lightEndTime.hour = plantledInfo.getLightEndTime().hour;
				lightEndTime.minute = plantledInfo.getLightEndTime().minute;		
				
				btnLightStartTime.setText(String.format("%02d:%02d",lightStartTime.hour,lightStartTime.minute));
				btnLightEndTime.setText(String.format("%02d:%02d",lightEndTime.hour,lightEndTime.minute));
			}
		}
	}
	
	private TimePickerDialog dialog;
	/**
	 * The listener parses the button's current text, so that text must stay in "HH:MM" form with
	 * two digits each, as written by updateUI and onTimeSet. Other text makes the parse throw.
	 */
	public void bindTimePickerDialog(final Button btnTime){
		btnTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String strOldTime = btnTime.getText().toString();  
		        
		        // Reads the digits at positions 0-1 and 3-4; for example "07:30" gives hour 7 and
		        // minute 30.
		        int hour = Integer.parseInt(""+strOldTime.charAt(0)+strOldTime.charAt(1));
		        int muniute = Integer.parseInt(""+strOldTime.charAt(3)+strOldTime.charAt(4));
		        
				TimePickerDialog dialog = new TimePickerDialog(
						PlantLedActivity.this, 
						new TimePickerDialog.OnTimeSetListener() {  
							@Override
						    public void onTimeSet(TimePicker arg0, int hour, int minute) {  
								btnTime.setText(String.format("%02d:%02d",hour,minute));
								
								// start_time and end_time belong to the cloudy schedule (1), while
								// start_time2 and end_time2 belong to the light schedule (2). An
								// unknown id leaves 0, so nothing is sent.
								int nExtModeIndex = 0;
								switch(btnTime.getId()){
									case R.id.start_time:
										nExtModeIndex = 1;
										cloudyStartTime.hour = (byte) hour;
										cloudyStartTime.minute = (byte) minute;
										break;
									case R.id.end_time:
										nExtModeIndex = 1;
										cloudyEndTime.hour = (byte) hour;
										cloudyEndTime.minute = (byte) minute;
										break;
									case R.id.start_time2:
										nExtModeIndex = 2;
										lightStartTime.hour = (byte) hour;
										lightStartTime.minute = (byte) minute;
										break;
									case R.id.end_time2:
										nExtModeIndex = 2;
										lightEndTime.hour = (byte) hour;
										lightEndTime.minute = (byte) minute;
										break;
								}
								
								// Enable flag, frequency and PWM table come from the displayed
								// lamp. Only the start and end times change, and the same values
								// go to every lamp in the group.
								plantledDeviceInfo plantledInfo = plantledDeviceInfo.getPlantledInfo(getMacId(),getSubDeviceId());
								if(plantledInfo != null){
									if(nExtModeIndex == 1){
										byte modeEnable = (byte) (plantledInfo.isCloudyModeEnable()?1:0);
										byte []pwmInfo = plantledInfo.getCloudyPwmBright();
										int iPwmInfoLenght = 0;
										// A missing PWM table is passed as null with length 0.
										if(pwmInfo != null){
											iPwmInfoLenght = pwmInfo.length;
										}
										for(LedMark mark : mutiLedControlList){
											Signaling_0x95_PlantLedCloudyMode sig = new Signaling_0x95_PlantLedCloudyMode(mark.macId,mark.subDeviceId,
													modeEnable,plantledInfo.getCloudyFreq(),cloudyStartTime,cloudyEndTime,pwmInfo,iPwmInfoLenght);
											sig.AddToSendingQueue();
										}
									}
									else if(nExtModeIndex == 2){
										byte modeEnable = (byte) (plantledInfo.isLightModeEnable()?1:0);
										byte []pwmInfo = plantledInfo.getLightPwmBright();
										int iPwmInfoLenght = 0;
										if(pwmInfo != null){
											iPwmInfoLenght = pwmInfo.length;
										}
										for(LedMark mark : mutiLedControlList){
											Signaling_0x94_PlantLedLightMode sig = new Signaling_0x94_PlantLedLightMode(mark.macId,mark.subDeviceId,
													modeEnable,plantledInfo.getLightFreq(),lightStartTime,lightEndTime,pwmInfo,iPwmInfoLenght);
											sig.AddToSendingQueue();
										}
									}
								}
							}  
						},  
						hour,  
						muniute,  
						true  
					);  
				dialog.show(); 
			}
		});
	}
	
	/**
	 * Builds a new line chart from the current data and renderer and swaps it in place of the
	 * container's previous content.
	 */
	private void showChart() {
		XYMultipleSeriesDataset mDataSet=getDataSet();
		XYMultipleSeriesRenderer mRefender=getRefender();
		
		chartView = ChartFactory.getLineChartView(this, mDataSet, mRefender);
		
		chart.removeAllViews();
		chart.addView(chartView);
	}
	
	
	/**
	 * One series per channel from the mode table picked by bRadioIndex. Each point is a time of
	 * day and its PWM value.
	 */
	private XYMultipleSeriesDataset getDataSet() {
		XYMultipleSeriesDataset dataSet=new XYMultipleSeriesDataset();
		
		plantledDeviceInfo plantledInfo = getPlantledInfo();
		if(plantledInfo != null){
			plantledDeviceInfo.PwmInfo [] modeInfo = null;
			// Only indexes 0 and 1 pick a table. Any other value leaves modeInfo null, which
			// yields an empty dataset.
			switch(bRadioIndex){
				case 0:
					modeInfo = plantledInfo.getDefaultModePwmInfo();
					break;
				case 1:
					modeInfo = plantledInfo.getCustomModePwmInfo();
					break;
				case 2:
					break;
				case 3:
					break;
			};
			
			byte[] curPwmValueBill = plantledInfo.getCurPwmBright();
			
			if((modeInfo != null) && (curPwmValueBill != null)){
				// Only channels present in both the mode table and the current-brightness array
				// are drawn. getRefender uses the same bound, so series and renderer counts match.
				int min = Math.min(modeInfo.length,curPwmValueBill.length);
				
				for(int i = 0; i < min; ++i){
					// Channels are labelled A, B, C and so on, with the current brightness
					// percentage in the legend text.
					char alpha = (char) ('A' + i);
					String s = String.valueOf(alpha);
						
					String title = s+"："+String.valueOf(curPwmValueBill[i])+"%   ";
					
					XYSeries series = new XYSeries(title);
					
					plantledDeviceInfo.PwmInfo pwmInfo = modeInfo[i];
					for(plantledDeviceInfo.TimePointInfo point : pwmInfo.timePointInfoList){
						// The time is turned into fractional hours on the 0-24 axis; for example
						// 6:30 becomes 6.5.
						series.add(point.hour+(double)point.minute/60, point.pwmValue);
					}
					
					dataSet.addSeries(series);
				}
			}
		
		}
		
		return dataSet;
	}
	
	/**
	 * Axes are fixed to 0-24 hours by 0-100 %, with zoom and pan turned off. One series renderer
	 * is added for each series of getDataSet, since the chart needs as many of both: each channel
	 * in both the selected mode table and the current-brightness array.
	 */
	private XYMultipleSeriesRenderer getRefender() {
		XYMultipleSeriesRenderer refender=new XYMultipleSeriesRenderer();
		refender.setChartTitleTextSize(30);
		refender.setMargins(new int[]{40,36,36,20});
		refender.setAxisTitleTextSize(22);

		//设置y轴起始点
		refender.setYAxisMin(0);
		//设置y轴最大点
		refender.setYAxisMax(100);
		
		refender.setXAxisMin(0);
		refender.setXAxisMax(24);
		refender.setXTitle("时间（h）");
		refender.setYTitle("亮度（%）");
		
		refender.setApplyBackgroundColor(true);
		refender.setLabelsColor(Color.WHITE);
		refender.setAxesColor(Color.WHITE);
		refender.setZoomButtonsVisible(false);
		
		refender.setZoomLimits(new double[]{0.0,24,0.0,100});
		refender.setZoomEnabled(false);
		
		refender.setPanLimits(new double[]{0.0,24,0.0,100});
		refender.setPanEnabled(false);
		
		refender.setShowGrid(true);
		
		refender.setLabelsTextSize(16);
		
		refender.setXLabelsAlign(Paint.Align.CENTER);
		refender.setYLabelsAlign(Paint.Align.LEFT);
		
		//隐藏 x 轴数值
		refender.setXLabels(0);
		
		// Automatic x labels are turned off above, and 25 fixed labels from 0 to 24 mark each
		// hour, both ends included.
		for(int i = 0; i < 25; ++i){
			refender.addXTextLabel(i, String.valueOf(i));
		}
		
		refender.setPointSize(7);

		refender.setMarginsColor(Color.argb(0, 0x01, 0x01, 0x01));
		refender.setClickEnabled(false);
		
		refender.setChartTitle("    ");
		refender.setLegendTextSize(26);
		
		// The first ten channels get these colors in order. Any channel past the end of the array
		// is drawn white.
		int[] color=new int[] {Color.WHITE,Color.BLACK,Color.RED,Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.CYAN, 0xff123456, 0xff654321, 0xff123fed};

		plantledDeviceInfo plantledInfo = getPlantledInfo();
		if(plantledInfo != null){
			plantledDeviceInfo.PwmInfo [] modeInfo = null;
			switch(bRadioIndex){
				case 0:
					modeInfo = plantledInfo.getDefaultModePwmInfo();
					break;
				case 1:
					modeInfo = plantledInfo.getCustomModePwmInfo();
					break;
				case 2:
					break;
				case 3:
					break;
			};
			
			byte[] curPwmValueBill = plantledInfo.getCurPwmBright();
			
			if((modeInfo != null) && (curPwmValueBill != null)){
				// Uses the same table choice and channel bound as getDataSet, so each series gets
				// exactly one renderer.
				for(int i = 0; i < Math.min(modeInfo.length, curPwmValueBill.length); ++i){
					XYSeriesRenderer render=new XYSeriesRenderer();
					render.setPointStyle(PointStyle.CIRCLE);//设置点的样式
					if(i < color.length){
						render.setColor(color[i]);//设置颜色
					}
					else{
						render.setColor(Color.WHITE);//设置颜色
					}
					render.setDisplayChartValues(false);//设置是否显示点的数值
					render.setChartValuesTextSize(12);//点的数值标题字体大小
					render.setFillPoints(true);//设置点为实心
					render.setLineWidth(2);//设置线的粗细
					
					refender.addSeriesRenderer(render);
				}
			}
		}
		return refender;
	}

	
	/**
	 * Returns the cached device record, which may be null. As a side effect it queues at most one
	 * request for the first missing piece and opens or closes the waiting dialog. Because
	 * updateUI, getDataSet and getRefender all call it, a single refresh can queue requests.
	 */
	public plantledDeviceInfo getPlantledInfo(){
		plantledDeviceInfo info = plantledDeviceInfo.getPlantledInfo(getMacId(), getSubDeviceId());

		if(info != null){
			boolean bGetAllData = true;
			
			// Missing data is requested in a fixed order: default table, custom table, cloudy,
			// light, then temperature adjustment. Each later call asks for the next missing piece
			// once the earlier one has arrived.
			if(!info.isbGetDefaultModePwmInfo()){
				bGetAllData = false;
				
				Signaling_0x92_PlantLedDefaultMode sig = new Signaling_0x92_PlantLedDefaultMode(getMacId(), getSubDeviceId());
				sig.AddToSendingQueue();
				
			}else if(!info.isbGetCustomModePwmInfo()){
				bGetAllData = false;
				
				Signaling_0x93_PlantLedCustomMode sig = new Signaling_0x93_PlantLedCustomMode(getMacId(), getSubDeviceId());
				sig.AddToSendingQueue();
			}else if(!info.isbGetCloudyData()){
				bGetAllData = false;
				
				Signaling_0x95_PlantLedCloudyMode sig = new Signaling_0x95_PlantLedCloudyMode(getMacId(), getSubDeviceId());
				sig.AddToSendingQueue();
				
			}else if(!info.isbGetLightData()){
				bGetAllData = false;
				
				Signaling_0x94_PlantLedLightMode sig = new Signaling_0x94_PlantLedLightMode(getMacId(), getSubDeviceId());
				sig.AddToSendingQueue();
				
			}else if(!info.isbGetAdjustData()){				
				bGetAllData = false;
				
				Signaling_0x99_PlantLedTempAjust sig = new Signaling_0x99_PlantLedTempAjust(getMacId(), getSubDeviceId());
				sig.AddToSendingQueue();
			}
			
			// Closing the dialog here sets off its dismiss listener, which runs one full refresh
			// now that all data is present.
			if(bGetAllData){
				// 数据已全部获取，关闭等待对话框
		        this.closeWaitingDialog();
			}
			else{
				this.showWaitingDialog();
			}
		}
		else{
			// With no record at all, the basic info request goes out first. The pieces above are
			// requested only once a record exists.
			Signaling_0x91_GetPlantLedInfo sig = new Signaling_0x91_GetPlantLedInfo(getMacId(),getSubDeviceId());
		    sig.AddToSendingQueue();		
		    
		    this.showWaitingDialog();
		}
		
		return info;
	}
	
    private ProgressDialog progressDialog = null;
    /**
     * Opens a cancellable progress dialog unless one is already showing, so repeated calls while
     * loading do not stack dialogs.
     */
    public void showWaitingDialog(){
        if ((progressDialog == null) || (!progressDialog.isShowing())){
	        progressDialog = ProgressDialog.show(this, 
	        		getResources().getString(R.string.get_led_info), 
	        		getResources().getString(R.string.please_wait), 
	        		true, true);
	        progressDialog.setCanceledOnTouchOutside(false);
	        
	        // 对话框消失后的事件处理
	        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Whether dismissed by closeWaitingDialog or cancelled by the user, the screen
					// is fully refreshed if data now exists. Otherwise it moves to the LED list.
					plantledDeviceInfo plantledInfo = getPlantledInfo();
					if(plantledInfo != null){
				        updateUI(UiUpdateType.ALL);
					}
					else{
						ChangeActivity(LedListActivity.class);
					}
				}
	        });
        }
    }
    
    /**
     * Dismisses only a dialog that is currently showing, so calling it with no dialog or a closed
     * one does nothing.
     */
    @Override
    public void closeWaitingDialog(){
    	if(progressDialog != null){
    		if(progressDialog.isShowing()){
    			progressDialog.dismiss();
    		}
    	}
    }
	
	/**
	 * Every 30th scan tick, while timer tasks are enabled, returns the next poll in a six-step
	 * cycle: info, custom, info, cloudy, info, light. So basic info is polled three times per
	 * cycle. All other ticks are left to the base class.
	 */
	@Override
	public SignalingBase checkTimerTask(int scanTheadTick){
		SignalingBase sig = null;
		
		if((scanTheadTick % 30) == 0){
			if(!isEnableTimerTask()){
				return super.checkTimerTask(scanTheadTick);
			}
			
			// The post-increment selects the current step and moves to the next. Step 5 resets the
			// counter to 0, as does any value out of range.
			switch(iUpdateTick++){
				case 0:
					sig = new Signaling_0x91_GetPlantLedInfo(getMacId(),getSubDeviceId());
					break;
				case 1:
					sig = new Signaling_0x93_PlantLedCustomMode(getMacId(), getSubDeviceId());
					break;
				case 2:
					sig = new Signaling_0x91_GetPlantLedInfo(getMacId(),getSubDeviceId());
					break;
				case 3:
					sig = new Signaling_0x95_PlantLedCloudyMode(getMacId(), getSubDeviceId());
					break;
				case 4:
					sig = new Signaling_0x91_GetPlantLedInfo(getMacId(),getSubDeviceId());
					break;
				case 5:
				default:
					iUpdateTick = 0;
					sig = new Signaling_0x94_PlantLedLightMode(getMacId(), getSubDeviceId());
					break;
			};
		}
		else{
			sig = super.checkTimerTask(scanTheadTick);
		}
		
		return sig;
	}
	
	/**
	 * Edits the remark name kept in the local database, seeded with the current remark. The header
	 * is titled only in onCreate, so a new name shows the next time this screen is created.
	 */
	private void showLedNameEditDialog(){
		final EditText inputServer = new EditText(this);
		String curLedNameRemark = SubDeviceInfo.getRemarkNameFromDataBase(getMacId(), getSubDeviceId());
		inputServer.setText(curLedNameRemark);
		inputServer.setFocusable(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.edit_name)).setIcon(
						  R.drawable.ic_launcher).setView(inputServer)
						  .setNegativeButton(getString(R.string.alert_dialog_cancel), null);
		builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strNewLedName = inputServer.getText().toString().trim();
				
				SubDeviceInfo.saveRemarkNameToDataBase(getMacId(), getSubDeviceId(), strNewLedName);
				
			}
		});
		builder.show();
	}
	
	/**
	 * id is a string resource id that picks both the dialog title and the action. An id other than
	 * restart or reset_factory shows the generic warning title, and OK then does nothing.
	 */
	private void showConformDialog(final int id){
		
		int messageTextId = R.string.warning;

		if(id == R.string.restart){
			messageTextId = R.string.restart_conform;
		}else if(id == R.string.reset_factory){
			messageTextId = R.string.reset_conform;
		}
		
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle(messageTextId)
		.setCancelable(false) 
		.setNeutralButton(R.string.alert_dialog_cancel, null)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// These commands take only each lamp's macId, not its sub-device id.
				if(id == R.string.restart){
					for(LedMark mark : mutiLedControlList){
						Signaling_0x05_RestartWifi sign = new Signaling_0x05_RestartWifi(mark.macId);
						sign.AddToSendingQueue();
					}
				}
				else if(id == R.string.reset_factory){
					for(LedMark mark : mutiLedControlList){
						Signaling_0x06_Reset sign = new Signaling_0x06_Reset(mark.macId);
						sign.AddToSendingQueue();
					}
				}
			}
		})
		.show();
	}
	
	/**
	 * With several lamps, the rename and Wi-Fi AP entries are left out, so the same action sits at
	 * a different index in each branch.
	 */
	public void showSetupMenu(){
		
		if(mutiLedControlList.size() > 1){
			String[] strSetupItem = {getString(R.string.add_to_router),
					getString(R.string.restart),
					getString(R.string.reset_factory),};
				  
			new AlertDialog.Builder(this).setItems(strSetupItem, new DialogInterface.OnClickListener() {  
				  
			    public void onClick(DialogInterface dialog, int which) {  
			    	switch(which){
			    	case 0:
			    		ChangeActivity(RouterListActivity.class);
			    		break;
			    	case 1:
			    		showConformDialog(R.string.restart);
			    		break;
			    	case 2:
			    		showConformDialog(R.string.reset_factory);
			    		break;
			    	}
			    }  
			}).show();
		}
		else{
			
			String[] strSetupItem = {getString(R.string.edit_name),
					getString(R.string.wifi_ap),
					getString(R.string.add_to_router),
					getString(R.string.restart),
					getString(R.string.reset_factory),};
				  
			new AlertDialog.Builder(this).setItems(strSetupItem, new DialogInterface.OnClickListener() {  
				  
			    public void onClick(DialogInterface dialog, int which) {  
			    	switch(which){
			    	case 0:
			    		showLedNameEditDialog();
			    		break;
			    	case 1:
			    		ChangeActivity(LedWifiApActivity.class);
			    		break;
			    	case 2:
			    		ChangeActivity(RouterListActivity.class);
			    		break;
			    	case 3:
			    		showConformDialog(R.string.restart);
			    		break;
			    	case 4:
			    		showConformDialog(R.string.reset_factory);
			    		break;
			    	}
			    }  
			}).show();
		}
		
	}
	
	/**
	 * The hardware menu key opens the setup menu and consumes the event. Other keys go to the base
	 * class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showSetupMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Turns device and UI events into masked refreshes. For the on/off, light, cloudy, mode and
	 * time reports, the refresh is skipped while SignalingBase reports a queued command matching
	 * the query, so the switch a user just changed keeps its value.
	 */
	@Override
	public void handleMessage(Message msg){
		
		switch (msg.what) {
			case EventIdCollect.UI_CLICK_PAGE_HEADER_RIGHT_BTN:
				showSetupMenu();
				break;
			case EventIdCollect.GET_PLANT_INFO:
				updateUI(UiUpdateType.STATUS);
				break;
			case EventIdCollect.GET_PLANT_ONOFF_STATUS:
			{
				// 0x97：开关指令
				SignalingBase.SignalingQueryInfo [] iSig = {
					new SignalingBase.SignalingQueryInfo((byte)0x97, 9, (byte)1)
				};
				
				if(!SignalingBase.isWaitingForSending(getMacId(),iSig)){
					updateUI(UiUpdateType.ONOFF);
				}
				
				break;
			}
			case EventIdCollect.GET_PLANT_DEFAULT_MODE_INFO:
				updateUI(UiUpdateType.DEFAULT_MODE);
				break;
			case EventIdCollect.GET_PLANT_CUSTOM_MODE_INFO:
				updateUI(UiUpdateType.COUSTOM_MODE);
				break;
			case EventIdCollect.GET_PLANT_LIGHT_MODE_INFO:
			{
				// 0x94：光照模式指令
				SignalingBase.SignalingQueryInfo [] iSig = {
					new SignalingBase.SignalingQueryInfo((byte)0x94, 9, (byte)1)
				};
				
				if(!SignalingBase.isWaitingForSending(getMacId(),iSig)){
					updateUI(UiUpdateType.LIGHT_MODE);
				}
	
				break;
			}
			case EventIdCollect.GET_PLANT_CLOUDY_MODE_INFO:
			{
				// 0x95：阴天模式指令
				SignalingBase.SignalingQueryInfo [] iSig = {
					new SignalingBase.SignalingQueryInfo((byte)0x95, 9, (byte)1)
				};
				
				if(!SignalingBase.isWaitingForSending(getMacId(),iSig)){
					updateUI(UiUpdateType.CLOUDY_MODE);
				}
	
				break;
			}
			case EventIdCollect.GET_PLANT_MODE_STATUS:
			{
				// 0x96：模式切换指令
				SignalingBase.SignalingQueryInfo [] iSig = {
					new SignalingBase.SignalingQueryInfo((byte)0x96, 9, (byte)1)
				};
				
				// NONE refreshes only through the mismatch check at the top of updateUI. If the
				// cloudy and light flags already match, nothing on screen changes.
				if(!SignalingBase.isWaitingForSending(getMacId(),iSig)){
					updateUI(UiUpdateType.NONE);
				}
	
				break;
			}
			case EventIdCollect.GET_PLANT_TIME:
			{
				// 0x98：校时指令
				SignalingBase.SignalingQueryInfo [] iSig = {
					new SignalingBase.SignalingQueryInfo((byte)0x98, 9, (byte)1)
				};

				if(!SignalingBase.isWaitingForSending(getMacId(),iSig)){
					updateUI(UiUpdateType.TIME);
				}
				
				break;
			}
			default:
				super.handleMessage(msg);
				break;
		}
	}
}
