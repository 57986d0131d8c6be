/*
 * Edits four temperature thresholds, fan on/off and brightness on/off, validates them and sends
 * them to each listed LED with a 0x99 signal. Submit shows a cancellable waiting dialog while
 * bWaitStatus is true. When handleMessage sees that no 0x99 signal is still queued, it clears the
 * flag, closes the dialog and reloads the fields from the cached device info. If the dialog is
 * dismissed while the flag is still set, the screen switches to PlantLedActivity.
 */
package com.renrato.plantled;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renrato.BaseActivity;
import com.renrato.Common.Signaling.SignalingBase;
import com.renrato.plantled.Device.plantledDeviceInfo;
import com.renrato.plantled.Signaling.Signaling_0x99_PlantLedTempAjust;
import com.zaldetor.R;

public class TempAjustActivity extends BaseActivity
{

	private EditText fanTempOpenEdit;
	private EditText fanTempCloseEdit;
	
	private EditText brightTempOpenEdit;
	private EditText brightTempCloseEdit;
	
	/**
	 * 调整的数据
	 */
	byte fanTempOpen    = 0;
	byte fanTempClose   = 0;
	byte brightTempOpen = 0;
	byte brightTempClose= 0;
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * True from submit until the device's reply is handled. The dismiss listener reads it to tell
	 * a cancelled wait from a completed one.
	 */
	boolean bWaitStatus = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plant_temp_ajust);

		bWaitStatus      = false;
		fanTempOpenEdit     = (EditText) findViewById(R.id.fan_ajust_open);
		fanTempCloseEdit    = (EditText) findViewById(R.id.fan_ajust_close);
		brightTempOpenEdit  = (EditText) findViewById(R.id.bright_ajust_open);
		brightTempCloseEdit = (EditText) findViewById(R.id.bright_ajust_close);

		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each field is read as a whole number; text that is empty or not a number leaves
				// that field and the ones after it at 0, which the range rules below reject.
				int fanTempOpenTmp = 0, fanTempCloseTmp = 0, brightTempOpenTmp = 0, brightTempCloseTmp = 0;
				try
				{
					fanTempOpenTmp     = Integer.parseInt(fanTempOpenEdit.getText().toString().trim());
					fanTempCloseTmp    = Integer.parseInt(fanTempCloseEdit.getText().toString().trim());
					brightTempOpenTmp  = Integer.parseInt(brightTempOpenEdit.getText().toString().trim());
					brightTempCloseTmp = Integer.parseInt(brightTempCloseEdit.getText().toString().trim());
				}
				catch (NumberFormatException e)
				{
				}
				
				int  iDataErrorType = 0;
				// The checks run in order and the first failure wins, e.g. fan 60/40 fails the
				// range check as type 1 before any ordering check.
				if(!((fanTempOpenTmp  >= 30) && (fanTempOpenTmp <= 55) && (fanTempCloseTmp  >= 30) && (fanTempCloseTmp  <= 55))) // 必须在30 -- 55范围
				{
					iDataErrorType    = 1; // 数值必须在30 -- 55范围内
				}
				else if(!((brightTempOpenTmp  >= 56) && (brightTempOpenTmp <= 85) && (brightTempCloseTmp  >= 56) && (brightTempCloseTmp  <= 85))) // 必须在56 -- 85范围
				{
					iDataErrorType    = 2; // 数值必须在56 -- 85范围内
				}
				else if(fanTempOpenTmp < fanTempCloseTmp)
				{
					iDataErrorType    = 3; // 打开温度不能小于关闭温度
				}
				else if(brightTempOpenTmp < brightTempCloseTmp)
				{
					iDataErrorType    = 4; // 打开温度不能小于关闭温度
				}
				
				if (iDataErrorType == 0)
				{
					fanTempOpen     = (byte) fanTempOpenTmp;
					fanTempClose    = (byte) fanTempCloseTmp;
					brightTempOpen  = (byte) brightTempOpenTmp;
					brightTempClose = (byte) brightTempCloseTmp;
					
					// Set before the dialog appears so that dismissing it without a reply leads to
					// PlantLedActivity.
					bWaitStatus = true;
					for(LedMark mark:mutiLedControlList)
					{
						Signaling_0x99_PlantLedTempAjust sig = new Signaling_0x99_PlantLedTempAjust(mark.macId, mark.subDeviceId, fanTempOpen, 
												fanTempClose, brightTempOpen, brightTempClose);

						sig.AddToSendingQueue();
					}
					showWaitingDialog(R.string.wait_for_response);
				} 
				else
				{
					int iAlertTextId = R.string.what_is;
					switch (iDataErrorType)
					{
						case 1:
							iAlertTextId = R.string.alert_fan_area;
							break;
						case 2:
							iAlertTextId = R.string.alert_bright_area;
							break;
						case 3:
							iAlertTextId = R.string.alert_fan_big;
							break;
						case 4:
							iAlertTextId = R.string.alert_bright_big;
							break;
					}

					new AlertDialog.Builder(TempAjustActivity.this)//
					.setIcon(R.drawable.ic_launcher)//
					.setTitle(R.string.warning)//
					.setMessage(iAlertTextId)//
					.setCancelable(false)//
					.setPositiveButton(R.string.alert_dialog_ok, null)//
					.show();
				}
			}
		});

		Button reflash = (Button) findViewById(R.id.reflash);
		reflash.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				updateUI();
			}
		});
		updateUI();
	}

	public void showWaitingDialog(int title)
	{
		if ( (progressDialog == null) || !progressDialog.isShowing())
		{
			// The last argument makes the dialog cancellable with Back, while touches outside are
			// ignored, so the user can leave without a reply.
			progressDialog = ProgressDialog.show(TempAjustActivity.this,
			                                    getResources().getString(title),
			                                    getResources().getString(R.string.please_wait),
			                                    true, true);
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Still true only if the dialog closed without handleMessage having received
					// the reply.
					if(bWaitStatus)
					{
						ChangeActivity(PlantLedActivity.class);
					}
				}
			});

		}
	}

	public void closeWaitingDialog()
	{
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Only rereads the cache and sends no query. Without cached info, the fields show the last
	 * held values, 0 at first.
	 */
	public void updateUI()
	{
		plantledDeviceInfo plantledInfo = plantledDeviceInfo.getPlantledInfo(getMacId(), getSubDeviceId());
		if(plantledInfo != null)
		{
			fanTempOpen     = plantledInfo.getFanTempOpen();
			fanTempClose    = plantledInfo.getFanTempClose();
			brightTempOpen  = plantledInfo.getBrightTempOpen();
			brightTempClose = plantledInfo.getBrightTempClose();
		}

		fanTempOpenEdit.setText(String.valueOf(fanTempOpen));
		fanTempCloseEdit.setText(String.valueOf(fanTempClose));
		brightTempOpenEdit.setText(String.valueOf(brightTempOpen));
		brightTempCloseEdit.setText(String.valueOf(brightTempClose));
	}

	public void handleMessage(Message msg)
	{
		switch (msg.what) 
		{
		case EventIdCollect.GET_PLANT_TEMP_AJUST:
		{
			SignalingBase.SignalingQueryInfo [] queryInfo = {new SignalingBase.SignalingQueryInfo((byte)0x99, 9, (byte) 1),};
			if( !SignalingBase.isWaitingForSending( getMacId(), queryInfo ))
			{
				// Cleared before closing the dialog so its dismiss listener stays on this screen.
				bWaitStatus = false;
				closeWaitingDialog();
				updateUI();
			}
		}
		break;
		default:
			super.handleMessage(msg);
		}
	}



}
