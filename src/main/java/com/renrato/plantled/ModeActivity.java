/*
 * Lets the user tune one plant LED mode, cloudy or light as chosen by the "style" extra, through a
 * frequency slider and one brightness slider per PWM channel. updateUI copies the cached device
 * info into pwmBright and freq and redraws both controls. Releasing any slider writes its value
 * into those shared fields and calls sendModeInfoToDevice, which queues a mode signal for each
 * entry in mutiLedControlList. While a brightness bar is being dragged, bTracking stops both the
 * periodic query in checkTimerTask and the refresh in handleMessage.
 */
package com.renrato.plantled;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrato.BaseActivity;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.plantled.Device.plantledDeviceInfo;
import com.renrato.plantled.Signaling.Signaling_0x91_GetPlantLedInfo;
import com.renrato.plantled.Signaling.Signaling_0x94_PlantLedLightMode;
import com.renrato.plantled.Signaling.Signaling_0x95_PlantLedCloudyMode;
import com.renrato.util.PageHeaderView;
import com.zaldetor.R;

public class ModeActivity extends BaseActivity {

	int style = 0;  // 0: cloudy mode, 1: light mode
	
	/**
	 * Brightness percent per PWM channel, sized from the device's channel count. It stays null
	 * until device info is first loaded, and while it is null the list shows no rows and nothing
	 * is sent.
	 */
	byte[] pwmBright      = null;
	/**
	 * Mode frequency kept in the range 0..255, shared by the slider, the label and the outgoing
	 * signals.
	 */
	int    freq           = 0;

	/** The list. */
	private ListView lv;
	private PwmListAdapter mAdapter;

	SeekBar seekBarFreq;
	TextView textFreq;

	/**
	 * True only while a brightness bar is being dragged. The frequency slider never sets it.
	 */
	private boolean bTracking = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plant_mode);
		
		Intent intent = getIntent();
		style = intent.getIntExtra("style", 0);
		
		bTracking = false;
		
		lv          = (ListView) findViewById(R.id.pwm_list);
		mAdapter   = new PwmListAdapter(this);
		lv.setAdapter(mAdapter); 
		
		
		seekBarFreq = (SeekBar) findViewById(R.id.seekBarFreq);
		textFreq    = (TextView) findViewById(R.id.textFreq);
        
		seekBarFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Maps the slider position onto 0..255, e.g. progress 50 of max 100 gives
				// 50*255/100 = 127.
				freq = (seekBar.getProgress() * 255)
					/ seekBar.getMax();
				textFreq.setText(String.valueOf(freq));
				sendModeInfoToDevice();
			}
		});
		
		updateUI();
        
        PageHeaderView         pageHeaderView = (PageHeaderView) findViewById(R.id.page_header);
        TextView               text_mode_level = (TextView) findViewById(R.id.text_mode_level);
        
        if(style == 0)
        {
        	pageHeaderView.getHeaderTitleView().setText(R.string.cloudy_mode);
        	text_mode_level.setText(R.string.cloudy_freq);
        }
        else if(style == 1)
        {
        	pageHeaderView.getHeaderTitleView().setText(R.string.light_mode);
        	text_mode_level.setText(R.string.light_freq);
        }
		
	}

	/**
	 * Returns the cached info for this device. When there is none, it queues a 0x91 info request
	 * and returns null, so callers must handle null.
	 */
	public plantledDeviceInfo getPlantledInfo()
	{
		plantledDeviceInfo plantledInfo = plantledDeviceInfo.getPlantledInfo(getMacId(), getSubDeviceId());
		if(plantledInfo == null)
		{
			Signaling_0x91_GetPlantLedInfo sig = new Signaling_0x91_GetPlantLedInfo(getMacId(), getSubDeviceId());
			sig.AddToSendingQueue();
		}
		return plantledInfo;
	}
	
	public void sendModeInfoToDevice()
	{
		// freq is already 0..255 here, so the mask only narrows it to the single byte the signal
		// takes.
		byte freqTmp   = (byte) (freq & 0xFF);

		// Nothing is sent until device info has been received and shown, because enable flag and
		// start/end times come from it and are resent unchanged, and the brightness list from it.
		plantledDeviceInfo plantledInfo = plantledDeviceInfo.getPlantledInfo(getMacId(), getSubDeviceId());
		if(plantledInfo != null && pwmBright != null)
		{
			if(style == 0)
			{
				int enableFlag = plantledInfo.isCloudyModeEnable() ? 1 : 0;
				// One signal per listed LED, addressed by that entry's macId and subDeviceId, so
				// every listed LED receives this device's enable flag and times together with the
				// current brightness and frequency.
				for(LedMark mark:mutiLedControlList)
				{
					Signaling_0x95_PlantLedCloudyMode  sig = new Signaling_0x95_PlantLedCloudyMode(mark.macId, mark.subDeviceId, (byte)enableFlag, freqTmp,
							plantledInfo.getCloudyStartTime(), plantledInfo.getCloudyEndTime(), pwmBright, pwmBright.length);
					sig.AddToSendingQueue();
				}
			}
			else if(style == 1)
			{
				int enableFlag = plantledInfo.isLightModeEnable() ? 1 : 0;
				for(LedMark mark:mutiLedControlList)
				{
					Signaling_0x94_PlantLedLightMode   sig = new Signaling_0x94_PlantLedLightMode(mark.macId, mark.subDeviceId, (byte)enableFlag, freqTmp,
										plantledInfo.getLightStartTime(), plantledInfo.getLightEndTime(), pwmBright, pwmBright.length);
					sig.AddToSendingQueue();
				}
			}
		}
	}
	
	public void updateUI()
	{
		plantledDeviceInfo plantledInfo = getPlantledInfo();
		if(plantledInfo != null)
		{
			byte[]  pwmBrightTmp    = null;
			// A fresh array on each refresh, one slot per channel. Channels the stored data
			// doesn't cover stay at 0.
			pwmBright      = new byte[plantledInfo.getPwmChanel()];
			
			if(style == 0)
			{
				pwmBrightTmp = plantledInfo.getCloudyPwmBright();
				// The mask turns the signed byte into 0..255, e.g. a stored byte of -56 becomes
				// 200.
				freq         = plantledInfo.getCloudyFreq() & 0xFF;
			}
			else if(style == 1)
			{
				pwmBrightTmp = plantledInfo.getLightPwmBright();
				freq         = plantledInfo.getLightFreq() & 0xFF;
			}
			
			if(pwmBrightTmp != null)
			{
				// Copies only as many values as both arrays hold, e.g. 5 channels with 3 stored
				// values leaves channels D and E at 0.
				int maxLen = Math.min(pwmBrightTmp.length, pwmBright.length);
				for(int i = 0; i < maxLen; i++)
				{
					pwmBright[i]  = pwmBrightTmp[i];
				}
			}
		}
		
		textFreq.setText(String.valueOf(freq) );
		// The inverse of the slider mapping, e.g. freq 127 with max 100 gives 127*100/255 = 49.
		seekBarFreq.setProgress( (freq * seekBarFreq.getMax()) / 255 );
		
		mAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Every 50th scan tick, unless a brightness bar is held or the base class disables timer
	 * tasks, returns a query signal for the current mode. Otherwise it defers to the base class.
	 */
	public SignalingBase checkTimerTask(int scanThreadTick)
	{
		if(!bTracking && ( scanThreadTick % 50) == 0  && isEnableTimerTask())
		{
			if(style == 0)
			{
				return new Signaling_0x95_PlantLedCloudyMode(getMacId(), getSubDeviceId());
			}
			else if(style == 1)
			{
				return new Signaling_0x94_PlantLedLightMode(getMacId(), getSubDeviceId());
			}
		}
		
		return super.checkTimerTask(scanThreadTick);
	}
	
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case EventIdCollect.GET_PLANT_LIGHT_MODE_INFO:
			if(style == 1 && !bTracking)
			{
				// The UI is redrawn only when no mode signal of this kind is still queued for this
				// device, so a pending change isn't overwritten by older device data.
				SignalingBase.SignalingQueryInfo [] queryInfo = {new SignalingBase.SignalingQueryInfo((byte)0x94, 9, (byte) 1),};
				if( !SignalingBase.isWaitingForSending( getMacId(), queryInfo ))
				{
					updateUI();
				}
			}
			break;
		case EventIdCollect.GET_PLANT_CLOUDY_MODE_INFO:
			if(style == 0 && !bTracking)
			{
				SignalingBase.SignalingQueryInfo [] queryInfo = {new SignalingBase.SignalingQueryInfo((byte)0x95, 9, (byte) 1),};
				if( !SignalingBase.isWaitingForSending( getMacId(), queryInfo ))
				{
					updateUI();
				}
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}

	
	
	private class PwmListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		public PwmListAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			// One row per channel; zero rows until pwmBright has been filled.
			return pwmBright != null ? pwmBright.length : 0;
		}

		public Object getItem(int arg0)
		{
			return null;
		}

		public long getItemId(int arg0)
		{
			return 0;
		}

		/**
		 * One row per PWM channel, with a seek bar for its brightness
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			Log.v("MyListViewBase", "getView " + position + " " + convertView);
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_plant_bright, null);

				holder = new ViewHolder();
				holder.textIndex       = (TextView)  convertView.findViewById(R.id.textIndex);
				holder.seekBarBright   = (SeekBar)   convertView.findViewById(R.id.seekBarBright);
				holder.textBright      = (TextView)  convertView.findViewById(R.id.textBright);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			{
				if(pwmBright != null && position < pwmBright.length)
				{
					// Rows are lettered from 'A', e.g. position 2 shows "C. ".
					char chIndex = (char) ('A' + position);
					holder.textIndex.setText(chIndex + ". ");
					// Percent back to bar position, e.g. 40% with max 100 gives 40.
					holder.seekBarBright.setProgress( (pwmBright[position] * holder.seekBarBright.getMax() ) / 100 );
					// Leading spaces pad the label so one- and two-digit values line up with 100%.
					if(pwmBright[position] < 10)
					{
						holder.textBright.setText("    " + String.valueOf(pwmBright[position]) + "%");
					}
					else if(pwmBright[position] < 100)
					{
						holder.textBright.setText("  " + String.valueOf(pwmBright[position]) + "%");
					}
					else
					{
						holder.textBright.setText(String.valueOf(pwmBright[position]) + "%");
					}
				}
			}
			
			// Set again on every bind because recycled rows are reused for other positions, and
			// the listener must capture the current one.
			holder.seekBarBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					bTracking = true;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					do
					{
						if(pwmBright != null && position < pwmBright.length)
						{
							// Bar position to percent, e.g. progress 75 of max 100 gives 75.
							pwmBright[position] = (byte)( (seekBar.getProgress() * 100) / seekBar.getMax() );
							sendModeInfoToDevice();
							
							mAdapter.notifyDataSetChanged();
						}
					} while (false);

					// Cleared only after the new value is stored and sent, so a refresh during the
					// drag cannot reset the row.
					bTracking = false;
				}
			});
			return convertView;
		}

	}


	/**
	 * Caches a row's three views in its tag so the lookups run once per inflated row.
	 */
	public final class ViewHolder
	{
		public TextView textIndex;
		public SeekBar  seekBarBright;
		public TextView textBright;
	}

}
