/*
 * Runs the control screen for one ceiling lamp, or for several at once when mutiLedControlList
 * holds more than one entry. It offers an on/off toggle, a brightness knob (seek_bw), a
 * yellow-to-white color knob (seek_yw) and three preset mode buttons. The fields onoff,
 * dimmerPercent, colorPercent and bGetOrderTimeList hold the shown state: updateData copies them
 * from the cached CeilingLedDeviceInfo and updateUI pushes them into the widgets. User actions
 * change these fields and queue 0x82 (on/off) or 0x83 (dimmer) signals for every lamp in the list.
 * checkTimerTask polls with 0x81, and handleMessage applies the answers, skipping any value whose
 * own command is still queued or whose knob is being dragged, so a reply does not overwrite the
 * user's input.
 */
package com.renrato.CeilingLed;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrato.BaseActivity;
import com.renrato.CeilingLed.Device.CeilingLedDeviceInfo;
import com.renrato.CeilingLed.Device.CeilingLedModeListDatabase;
import com.renrato.CeilingLed.Device.CeilingLedModeListDatabase.ModeInfo;
import com.renrato.CeilingLed.Signaling.Signaling_0x81_GetCeilingLedInfo;
import com.renrato.CeilingLed.Signaling.Signaling_0x82_CeilingLedOnOff;
import com.renrato.CeilingLed.Signaling.Signaling_0x83_CeilingLedDimmer;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Device.SubDeviceInfo;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.Common.Signaling.SignalingBase.SignalingQueryInfo;
import com.renrato.LedApplication;
import com.renrato.util.CeilintLedToolBar;
import com.renrato.util.CommonApi;
import com.renrato.util.PageHeaderView;
import com.renrato.util.RotateButton;
import com.zaldetor.R;

import java.util.List;

import static com.renrato.CeilingLed.Device.CeilingLedDeviceInfo.PERCENT_RATE;

/**
 * Reads mutiLedControlList, getMacId and getSubDeviceId from BaseActivity; polling and the cached
 * info use only the primary macId/subDeviceId, while commands go to every listed lamp.
 */
public class CeilingLedActivity extends BaseActivity{

	/**
	 * Zero means off; any nonzero value counts as on in updateUI and onCheckedChanged.
	 */
	private byte onoff=0;
	/**
	 * Scaled so that 10000*PERCENT_RATE shows as 100%: updateUI divides by PERCENT_RATE*100, and
	 * the mode presets use 10000 for full.
	 */
	private long dimmerPercent=0;
	private long colorPercent=0;
	/**
	 * Drives the enabled state of the toolbar timer button in updateUI.
	 */
	private boolean bGetOrderTimeList=false;
	
	private ToggleButton toggleButton_onoff=null;
	
	CeilintLedToolBar ceilintLedToolBar=null;
	
	
	private ImageView seek_bw_yw_bg=null;
	private RotateButton seek_yw=null;
	private TextView value_yw=null;
	private RotateButton seek_bw=null;
	private TextView value_bw=null;
	private ImageView bw_icon=null;
	private Button mode1=null;
	private Button mode2=null;
	private Button mode3=null;
	
	

	
	/**
	 * Bit flags for updateData, combined with |; ALL sets every bit, so all three sections are
	 * refreshed.
	 */
	public class DataUpdateType{
		public final static int NONE=0;
		public final static int DIMMER=1<<0;
		public final static int ONOFF=1<<1;
		public final static int TIMER_LIST=1<<2;
		public final static int ALL=0xFF;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ceiling_led);
		
		PageHeaderView pageHeaderView=(PageHeaderView)findViewById(R.id.page_header);
		if(pageHeaderView!=null)
		{
			// With several lamps there is no single name to show; with one, the stored remark name
			// wins over the device's own subDeviceName, and if both are empty the layout's title
			// stays.
			if(mutiLedControlList.size()>1)
			{
				pageHeaderView.getHeaderTitleView().setText(R.string.multi_led_handle);
			}
			else
			{
				String remarkName=SubDeviceInfo.getRemarkNameFromDataBase(getMacId(), getSubDeviceId());
				if(remarkName.isEmpty()==false)
				{
					pageHeaderView.getHeaderTitleView().setText(remarkName);
				}
				else
				{
					CeilingLedDeviceInfo deviceInfo=CeilingLedDeviceInfo.getCeilingLedInfo(getMacId(), getSubDeviceId());
					if(deviceInfo!=null&&deviceInfo.subDeviceName.isEmpty()==false)
					{
						pageHeaderView.getHeaderTitleView().setText(deviceInfo.subDeviceName);
					}
				}
			}
		}
		
        
		toggleButton_onoff=(ToggleButton)findViewById(R.id.onoff_led);
		mode1=(Button)findViewById(R.id.mode1);
		mode2=(Button)findViewById(R.id.mode2);
		mode3=(Button)findViewById(R.id.mode3);
		
		

		seek_yw=(RotateButton)findViewById(R.id.seek_yw);
		value_yw=(TextView)findViewById(R.id.value_yw);
		seek_bw_yw_bg=(ImageView)findViewById(R.id.seek_bw_yw_bg);
		seek_bw=(RotateButton)findViewById(R.id.seek_bw);
		value_bw=(TextView)findViewById(R.id.value_bw);
		bw_icon=(ImageView)findViewById(R.id.bw_icon);
		
		seek_yw.setSlip_btn_id(R.drawable.seek_yw_n);
		seek_yw.setDwRotatePos(RotateButton.ANGLE_180);
		
		seek_bw.setSlip_btn_id(R.drawable.seek_bw_btn);
		// The brightness knob is limited to ANGLE_125..ANGLE_235; the dimmer math measures from
		// ANGLE_235, so that end is zero brightness. The color knob gets no limit here.
		seek_bw.setDwRotatePosArea(RotateButton.ANGLE_125, RotateButton.ANGLE_235);
		seek_bw.setDwRotatePos(RotateButton.ANGLE_180);
		
        ceilintLedToolBar = (CeilintLedToolBar) this.findViewById(R.id.toolbar);  
        
        Button btn_control=ceilintLedToolBar.getBtn_control();
        btn_control.setFocusable(true);
        btn_control.setFocusableInTouchMode(true);
        btn_control.requestFocus();
        btn_control.requestFocusFromTouch();
        btn_control.setEnabled(false);
        
		// ajustUI needs the views found above; updateData must run before updateUI so the widgets
		// show cached values rather than the zero defaults.
		ajustUI();
		
		initModename();
		
		updateConnectModeText();
		
		updateData(DataUpdateType.ALL);
		
		updateUI();
		
		
		// Listeners are attached only after the first updateUI, so setting the initial state from
		// cached info does not run them.
		seek_bw.setOnRotateButtonChangeListener(rotateButtonChangeListener);
		seek_yw.setOnRotateButtonChangeListener(rotateButtonChangeListener);
		
		toggleButton_onoff.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A state updateUI shows from the lamp's answer is already the lamp's, so it is not sent back.
				if((onoff!=0)==isChecked)
					return;
				onoff=(byte) ( (isChecked==true) ? 1 : 0);
				updateUI();
				
				// updateUI has already enabled or disabled the knobs and mode buttons for the new
				// state; the same command then goes to each selected lamp.
				for(LedMark ledMark:mutiLedControlList)
				{
					new Signaling_0x82_CeilingLedOnOff(ledMark.macId,ledMark.subDeviceId,onoff).AddToSendingQueue();
				}
			}
			
		});
		
		mode1.setOnClickListener(OnModeBtnClickListener);
		mode2.setOnClickListener(OnModeBtnClickListener);
		mode3.setOnClickListener(OnModeBtnClickListener);
		
		mode1.setOnLongClickListener(OnModeBtnLongClickListener);
		mode2.setOnLongClickListener(OnModeBtnLongClickListener);
		mode3.setOnLongClickListener(OnModeBtnLongClickListener);
    }
     
     
	/**
	 * Shows "STA" or "AP" when the phone's current Wi-Fi SSID equals the router SSID or the
	 * device's own AP SSID stored for this macId. Otherwise the text is cleared.
	 */
	public void updateConnectModeText()
    {
    	String strConnectMode="";
    	TextView connect_mode=(TextView)findViewById(R.id.connect_mode);
    	WifiManager mWifiManager = (WifiManager)CommonApi.getApplication().getSystemService(Context.WIFI_SERVICE);
    	if(mWifiManager!=null)
    	{
    		WifiInfo wifiInfo=mWifiManager.getConnectionInfo();
    		if(wifiInfo!=null)
    		{
    			boolean bMatchConectType=false;
    			String ssid=wifiInfo.getSSID();
        		if(ssid!=null&&ssid.isEmpty()==false)
        		{
        			// strip the surrounding quotes Android adds to the SSID
        			if(ssid.charAt(0)=='\"' && ssid.charAt(ssid.length()-1)=='\"')
        			{
        				ssid=ssid.substring(1,ssid.length()-1);
        			}
        			DeviceInfo deviceInfo=LedApplication.getDeviceInfo(getMacId());
        			if(deviceInfo!=null)
        			{
        				// Only info whose status is 2 is compared; with no cached DeviceInfo the
        				// text stays empty.
        				if(deviceInfo.routeInfoStatus==2 && ssid.contentEquals(deviceInfo.routeInfo.getSsid()))
        				{
        					strConnectMode=getString(R.string.connect_type)+"STA";
        				}
        				if(bMatchConectType==false&&deviceInfo.apInfoStatus==2 && ssid.contentEquals(deviceInfo.apInfo.getSsid()))
        				{
        					strConnectMode=getString(R.string.connect_type)+"AP";
        				}
        			}
        		}
    		}
    	}
    	connect_mode.setText(strConnectMode);
    }
    /**
     * Scales the controls from a 1080x1740 reference layout to the screen size minus the status
     * bar, in pixels.
     */
    public void ajustUI()
    {
    	WindowManager  wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);  
        int width = wm.getDefaultDisplay().getWidth();  
        int height = wm.getDefaultDisplay().getHeight();  
        int statusBarHeight = CommonApi.getStatusBarHeight(this);
        // The height budget excludes the status bar, so vertical ratios are taken against the
        // usable height.
        height-=statusBarHeight;
        
        RelativeLayout.LayoutParams toggleButton_onoff_layout=(RelativeLayout.LayoutParams)(toggleButton_onoff.getLayoutParams());
        if(toggleButton_onoff_layout!=null)
        {
        	toggleButton_onoff_layout.leftMargin=width*40/1080;
            toggleButton_onoff_layout.topMargin=height*35/1740;
            
            // Taking the smaller of the two scaled sizes keeps the toggle square and inside both
            // dimensions.
            int widthOrHeight=Math.min(width*156/1080, height*156/1740);
            toggleButton_onoff_layout.width=widthOrHeight;
            toggleButton_onoff_layout.height=widthOrHeight;
        }
        
        // Example: 1080x1920 with a 60 px status bar gives height 1860, and min(930,
        // 1860*930/1740=994) = 930. The knob block is square and sized by the tighter axis.
        int widthOrHeight=Math.min(width*930/1080, height*930/1740);
        int leftMargin=width*80/1080;
        int topMargin=height*26/1740;
        RelativeLayout.LayoutParams seek_bw_yw_bg_layout=(RelativeLayout.LayoutParams)seek_bw_yw_bg.getLayoutParams();
        RelativeLayout.LayoutParams seek_bw_layout=(RelativeLayout.LayoutParams)seek_bw.getLayoutParams();
        RelativeLayout.LayoutParams bw_icon_layout=(RelativeLayout.LayoutParams)bw_icon.getLayoutParams();
        RelativeLayout.LayoutParams value_bw_layout=(RelativeLayout.LayoutParams)value_bw.getLayoutParams();
        
        
        if(seek_bw_yw_bg_layout!=null && seek_bw_layout!=null && bw_icon!=null && value_bw_layout!=null)
        {
        	// The background and the color knob are placed relative to the brightness knob's
        	// square, so they move with it whatever widthOrHeight comes out to.
        	seek_bw_yw_bg_layout.width=widthOrHeight*746/930;
        	seek_bw_yw_bg_layout.height=widthOrHeight*870/930;
        	seek_bw_yw_bg_layout.leftMargin=widthOrHeight*92/930+leftMargin;
        	seek_bw_yw_bg_layout.topMargin=widthOrHeight*30/930+topMargin;
        	
        	seek_bw_layout.width=widthOrHeight;
        	seek_bw_layout.height=widthOrHeight;
        	seek_bw_layout.leftMargin=leftMargin;
        	seek_bw_layout.topMargin=topMargin;
        	
        	bw_icon_layout.width=width*116/1080;
        	bw_icon_layout.height=height*116/1740;
        	bw_icon_layout.leftMargin=width*24/1080;
        	bw_icon_layout.topMargin=height*795/1740;
        	
        	// The value label is 30 px wider than the icon and shares its row.
        	value_bw_layout.width=bw_icon_layout.width+30;
        	value_bw_layout.height=bw_icon_layout.height;
        	value_bw_layout.leftMargin=width*910/1080;
        	value_bw_layout.topMargin=bw_icon_layout.topMargin;
        	
        	
        }
        
        RelativeLayout.LayoutParams seek_yw_layout=(RelativeLayout.LayoutParams)seek_yw.getLayoutParams();
        RelativeLayout.LayoutParams value_yw_layout=(RelativeLayout.LayoutParams)value_yw.getLayoutParams();
        if(seek_yw_layout!=null && value_yw_layout!=null)
        {
        	// The color knob sits inside the brightness knob's square, and its value label covers
        	// exactly the same rectangle, so the text is drawn centered over the knob.
        	seek_yw_layout.leftMargin=widthOrHeight*192/930+leftMargin;
        	seek_yw_layout.topMargin=widthOrHeight*146/930+topMargin;
        	seek_yw_layout.width=widthOrHeight*536/930;
        	seek_yw_layout.height=seek_yw_layout.width;
        	
        	value_yw_layout.leftMargin=seek_yw_layout.leftMargin;
        	value_yw_layout.topMargin=seek_yw_layout.topMargin;
        	value_yw_layout.width=seek_yw_layout.width;
        	value_yw_layout.height=seek_yw_layout.height;
        }
    }
    /**
     * Labels the buttons from the stored modes with ids 0 to 2; other ids are ignored, and a
     * button with no stored mode keeps its current text.
     */
    public void initModename()
    {
    	List<ModeInfo> ModeInfoList=CeilingLedModeListDatabase.getModeInfoList(getMacId(), getSubDeviceId());
		for(ModeInfo modeInfo:ModeInfoList)
		{
			if(modeInfo.id==0)
			{
				mode1.setText(modeInfo.name);
			}
			else if(modeInfo.id==1)
			{
				mode2.setText(modeInfo.name);
			}
			else if(modeInfo.id==2)
			{
				mode3.setText(modeInfo.name);
			}
		}
    }
    
    /**
     * Applies a preset. A stored mode supplies its start values; a missing one is created from a
     * built-in default under the button's current label. The result is then sent to every selected
     * lamp.
     */
    OnClickListener OnModeBtnClickListener=new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			int modeIndex=0;
			switch(arg0.getId())
			{
				case R.id.mode1:
					modeIndex=0;
					break;
				case R.id.mode2:
					modeIndex=1;
					break;
				case R.id.mode3:
					modeIndex=2;
					break;
				default:
					return;
			}
			ModeInfo modeInfo=CeilingLedModeListDatabase.getModeInfoByIndex(getMacId(), getSubDeviceId(), modeIndex);
			if(modeInfo!=null)
			{
				// Stored values lack the PERCENT_RATE factor, so they are scaled back up to the
				// field's units.
				dimmerPercent=modeInfo.startPwmOne*PERCENT_RATE;
				colorPercent=modeInfo.startPwmTwo*PERCENT_RATE;
			}
			else
			{
				// no stored mode yet: use the default preset and save it
				Time startTime=new Time();
				Time endTime=new Time();
				int DimmerPer=0;
				int ColorPer=0;
				// Example: mode3 with nothing stored gives 500, so dimmerPercent is
				// 500*PERCENT_RATE, which updateUI shows as 5, "Min"; mode2 gives 80% brightness
				// and color 0, shown as pure yellow.
				switch(modeIndex)
				{
					case 0:
							
							DimmerPer=10000;
							ColorPer=10000;
							break;
					case 1:
							
							DimmerPer=8000;
							ColorPer=0;
							break;
					case 2:
	
							DimmerPer=500;
							ColorPer=0;
							break;
					default:
							DimmerPer=5000;
							ColorPer=5000;
				}
				
				dimmerPercent=DimmerPer*PERCENT_RATE;
				colorPercent=ColorPer*PERCENT_RATE;
				
				// The two Time objects are freshly constructed and unset, and the end values are
				// fixed at 10000.
				CeilingLedModeListDatabase.insertModeToDataBase(
						getMacId(), 
						getSubDeviceId(), 
						modeIndex, 
						(byte)1, 
						startTime, 
						DimmerPer, 
						ColorPer, 
						endTime, 
						10000, 
						10000, 
						((Button)arg0).getText().toString());
			}
			// The knobs are not moved here; they follow when a later status message passes the
			// queued-command check in handleMessage and runs updateUI.
			for(LedMark ledMark:mutiLedControlList)
			{
				new Signaling_0x83_CeilingLedDimmer(ledMark.macId,ledMark.subDeviceId,dimmerPercent,colorPercent).AddToSendingQueue();
			}
		}
    	
    };
    
    OnLongClickListener OnModeBtnLongClickListener=new OnLongClickListener(){

		@Override
		public boolean onLongClick(View arg0) {
			int modeIndex=0;
			switch(arg0.getId())
			{
				case R.id.mode1:
					modeIndex=0;
					break;
				case R.id.mode2:
					modeIndex=1;
					break;
				case R.id.mode3:
					modeIndex=2;
					break;
				default:
					return false;
			}
			// Returning true consumes the long press, so the click does not also apply the mode
			// before the rename dialog saves the current values.
			inputTitleDialog(modeIndex,((Button)arg0).getText().toString());
			return true;
		}
    	
    };
    
    /**
     * Converts knob angles to percentages. During a drag only the labels change; the command is
     * sent once, on release.
     */
    RotateButton.OnRotateButtonChangeListener rotateButtonChangeListener=new RotateButton.OnRotateButtonChangeListener(){

		@Override
		public void onTrackingTouch(RotateButton rotateButton,double dwRotatePos) {
			// The shown figure is the angle distance from ANGLE_235 times 100/110, then divided by
			// 10000 below, the same as dividing by 11000. This matches what updateUI shows after
			// onStopTrackingTouch. Example: a distance of 550000 gives 500000, then 50, shown as
			// "50%".
			long dwDimmerPercent=(long) (100.0*(RotateButton.ANGLE_235-seek_bw.getDwRotatePos())/110.0);
			long dwColorPercent=0;
			// the color knob counts outward from its center position in both directions
			if(seek_yw.getDwRotatePos()>RotateButton.ANGLE_180)
			{
				dwColorPercent=(long) (100.0*(seek_yw.getDwRotatePos()-RotateButton.ANGLE_180)/180.0);
			}
			else
			{
				dwColorPercent=(long) (100.0*(RotateButton.ANGLE_180-seek_yw.getDwRotatePos())/180.0);
			}
			// The color figure works the same way over 180 (distance/18000). Example: 900000 from
			// ANGLE_180 gives 50%.
			dwDimmerPercent=dwDimmerPercent/10000;
			dwColorPercent=dwColorPercent/10000;
			
			
			// The thresholds match updateUI, so the label does not change when the drag ends and
			// the lamp answers.
			if(dwDimmerPercent>=99)
			{
				value_bw.setText("Max");
			}
			else if(dwDimmerPercent<=5)
			{
				value_bw.setText("Min");
			}
			else
			{
				value_bw.setText(String.valueOf(dwDimmerPercent)+"%");
			}
			
			if(dwColorPercent>=99)
			{
				value_yw.setText(getString(R.string.pure_white));
			}
			else if(dwColorPercent<=1)
			{
				value_yw.setText(getString(R.string.pure_yellow));
			}
			else
			{
				value_yw.setText(String.valueOf(dwColorPercent)+"%");
			}
		}

		@Override
		public void onStopTrackingTouch(RotateButton rotateButton, double dwRotatePos) {
			// Equals PERCENT_RATE as long as 10000*PERCENT_RATE fits in a long.
			long rate=10000L*PERCENT_RATE/10000L;
			// This is the exact inverse of the angle formula in updateUI; both must be changed
			// together or the knob will jump after each update.
			dimmerPercent=(long) (rate*(RotateButton.ANGLE_235-seek_bw.getDwRotatePos())/110.0);
			if(seek_yw.getDwRotatePos()>RotateButton.ANGLE_180)
			{
				colorPercent=(long) (rate*(seek_yw.getDwRotatePos()-RotateButton.ANGLE_180)/180.0);
			}
			else
			{
				colorPercent=(long) (rate*(RotateButton.ANGLE_180-seek_yw.getDwRotatePos())/180.0);
			}
			
			for(LedMark ledMark:mutiLedControlList)
			{
				new Signaling_0x83_CeilingLedDimmer(ledMark.macId,ledMark.subDeviceId,dimmerPercent,colorPercent).AddToSendingQueue();
			}
		}
	};
    
    
	
	/**
	 * Stores the current dimmer and color values as the given mode under a new name. Cancel passes
	 * a null listener, so it only closes the dialog.
	 */
	private void inputTitleDialog(final int modeIndex,String oldModeName)
	{
		final EditText inputServer = new EditText(this);
		inputServer.setText(oldModeName);
		inputServer.setFocusable(true);
		AlertDialog.Builder builder = new Builder(this);
		builder.setTitle(getString(R.string.rename_and_save_mode)).setIcon(
				R.drawable.ic_launcher).setView(inputServer).setNegativeButton(
				getString(R.string.alert_dialog_cancel), null);
		
		builder.setPositiveButton(getString(R.string.save),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String inputName = inputServer.getText().toString().trim();
						Time startTime=new Time();
						Time endTime=new Time();
						// Dividing by PERCENT_RATE gives the unscaled form the click listener
						// multiplies back; the current values are written as both the start and
						// the end values.
						CeilingLedModeListDatabase.insertModeToDataBase(
								getMacId(), 
								getSubDeviceId(), 
								modeIndex, 
								(byte)1, 
								startTime, 
								(int)(dimmerPercent/PERCENT_RATE), 
								(int)(colorPercent/PERCENT_RATE), 
								endTime, 
								(int)(dimmerPercent/PERCENT_RATE), 
								(int)(colorPercent/PERCENT_RATE), 
								inputName);
						// Re-reads every mode so the renamed button shows the new text.
						initModename();
					}
				});
		builder.show();
	}
	
    /**
     * A pressed knob means the user is dragging; polling and incoming dimmer values wait until it
     * is released.
     */
    public boolean isTracking()
    {
    	return ((seek_yw!=null&&seek_yw.isPressed()==true) || (seek_bw!=null&&seek_bw.isPressed()==true));
    }
    
	@Override
	public SignalingBase checkTimerTask(int scanTheadTick) {
		// Polls the primary lamp on every 50th tick (0, 50, 100, …) when no knob is pressed and
		// timer tasks are enabled; every other tick is left to BaseActivity.
		if((scanTheadTick%50)==0 && isTracking()==false && isEnableTimerTask())
		{
			return new Signaling_0x81_GetCeilingLedInfo(getMacId(), getSubDeviceId());
		}
		else
		{
			return super.checkTimerTask(scanTheadTick);
		}
	}
	
	/**
	 * Copies only the sections whose bits are set. With no cached info yet, nothing changes and a
	 * waiting dialog is shown until a later call finds the info.
	 */
	public void updateData(int dataUpdateType)
	{
		CeilingLedDeviceInfo ceilingLedInfo=CeilingLedDeviceInfo.getCeilingLedInfo(getMacId(), getSubDeviceId());
		if(ceilingLedInfo!=null)
		{
			if((dataUpdateType&DataUpdateType.ONOFF)!=0)
			{
				onoff=ceilingLedInfo.getOnoff();
			}
			if((dataUpdateType&DataUpdateType.DIMMER)!=0)
			{
				dimmerPercent=ceilingLedInfo.getDimmerPercent();
				colorPercent=ceilingLedInfo.getColorPercent();
			}
			if((dataUpdateType&DataUpdateType.TIMER_LIST)!=0)
			{
				bGetOrderTimeList=ceilingLedInfo.isbGetOrderTimeList();
			}
			// Any call that finds cached info closes the waiting dialog, even with NONE.
			closeWaitingDialog();
		}
		else
		{
			showWaitingDialog(R.string.get_led_info,R.string.please_wait);
		}
	}

	/**
	 * Pushes the fields into the widgets and enables the controls only while the lamp is on.
	 */
	public void updateUI()
	{		
		long rate=10000L*PERCENT_RATE/10000L;
		double dwRotatePosOldYw=seek_yw.getDwRotatePos();
		// A zero dimmer puts the knob at ANGLE_235; a larger one moves it toward ANGLE_125.
		double dwRotatePosNewBw=(RotateButton.ANGLE_235-dimmerPercent*110L/rate);
		double dwRotatePosNewYw=(RotateButton.ANGLE_180-colorPercent*180L/rate);
		// keep the color knob on the side of its center it was on before
		if(dwRotatePosOldYw>RotateButton.ANGLE_180)
		{
			// colorPercent carries no side, so a knob that was past ANGLE_180 is placed with
			// ANGLE_360 minus the lower-side position instead of jumping to the other half.
			dwRotatePosNewYw=(RotateButton.ANGLE_360-dwRotatePosNewYw);
		}

		

		
		seek_bw.setDwRotatePos(dwRotatePosNewBw);
		seek_yw.setDwRotatePos(dwRotatePosNewYw);
		
		
		// Example: 8000*PERCENT_RATE / (PERCENT_RATE*100) = 80, shown as "80%".
		long dimmerPercentShow=(int)(dimmerPercent/(PERCENT_RATE*100L));
		long colorPercentShow=(int)(colorPercent/(PERCENT_RATE*100L));
		
		
		if(dimmerPercentShow>=99)
		{
			value_bw.setText("Max");
		}
		else if(dimmerPercentShow<=5)
		{
			value_bw.setText("Min");
		}
		else
		{
			value_bw.setText(String.valueOf(dimmerPercentShow)+"%");
		}
		
		if(colorPercentShow>=99)
			value_yw.setText(getString(R.string.pure_white));
		else if(colorPercentShow<=1)
			value_yw.setText(getString(R.string.pure_yellow));
		else
			value_yw.setText(String.valueOf(colorPercentShow)+"%");
				
		
		boolean bLedOn=(onoff!=0);
		
		// This fires onCheckedChanged, which returns early because onoff already matches, so no
		// command is sent.
		toggleButton_onoff.setChecked(bLedOn);
				
		seek_bw.setEnabled(bLedOn);
		
		seek_yw.setEnabled(bLedOn);
		
		mode1.setEnabled(bLedOn);
		
		mode2.setEnabled(bLedOn);
		
		mode3.setEnabled(bLedOn);
		
		seek_yw.setSlip_btn_id(bLedOn?R.drawable.seek_yw_n:R.drawable.seek_yw_f);
		
		// Set only on a change, so repeated status messages do not reset the button.
		if(ceilintLedToolBar.getBtn_timer().isEnabled()!=bGetOrderTimeList)
		{
			ceilintLedToolBar.getBtn_timer().setEnabled(bGetOrderTimeList);
		}
	}
	
	
	/**
	 * Each branch refreshes only the sections the message covers, and only when no command for
	 * that value is still queued.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case EventIdCollect.GET_CEILING2_INFO:
		{
			// values with a command still queued for sending are not overwritten
			SignalingQueryInfo[] queryInfo={new SignalingQueryInfo((byte)0x82,9,(byte)1)};
			// Starts with no sections; on/off and dimmer are added separately, so one pending
			// command does not block the other value.
			int dataUpdateType=DataUpdateType.NONE;
			if(SignalingBase.isWaitingForSending(getMacId(),queryInfo)==false)
			{
				dataUpdateType|=DataUpdateType.ONOFF;
			}
			if(isTracking()==false)
			{
				// The same query array is reused with the id switched to the dimmer command.
				queryInfo[0].id=(byte)0x83;
				boolean isDimmerSetting=SignalingBase.isWaitingForSending(getMacId(),queryInfo);
				if(isDimmerSetting==false)
				{
					dataUpdateType|=DataUpdateType.DIMMER;
				}
			}
			updateData(dataUpdateType);
			updateUI();
			break;
		}
		// Skipped entirely while an on/off command is queued, so the toggle keeps the user's
		// choice.
		case EventIdCollect.GET_CEILING2_ONOFF_STATUS:
		{
			SignalingQueryInfo[] queryInfo={new SignalingQueryInfo((byte)0x82,9,(byte)1)};
			if(SignalingBase.isWaitingForSending(getMacId(),queryInfo)==false)
			{
				updateData(DataUpdateType.ONOFF);
				updateUI();
			}
			break;
		}
		// Both a pressed knob and a queued dimmer command hold the knobs where the user left them.
		case EventIdCollect.GET_CEILING2_DIMMER_STATUS:
			if(isTracking()==false)
			{
				SignalingQueryInfo[] queryInfo={new SignalingQueryInfo((byte)0x83,9,(byte)1)};
				if(SignalingBase.isWaitingForSending(getMacId(),queryInfo)==false)
				{
					updateData(DataUpdateType.DIMMER);
					updateUI();
				}
			}
			break;
		// Only the timer-list flag changes; updateUI then enables or disables the toolbar timer
		// button to match.
		case EventIdCollect.GET_CEILING2_ORDER_TIME_LIST:
			updateData(DataUpdateType.TIMER_LIST);
			updateUI();
			break;
		case EventIdCollect.GET_LOUTER_INFO:
		case EventIdCollect.GET_AP_INFO:
		{
			// Only messages for this screen's macId refresh the connection text; others are
			// ignored here.
			DeviceInfo routerInfo=(DeviceInfo)msg.obj;
			if(routerInfo!=null&&CommonApi.isMacEquals(routerInfo.macId, getMacId()))
			{
				updateConnectModeText();
			}
		}
		// The branch above has no break, so BaseActivity's handleMessage also receives the router
		// and AP messages.
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
