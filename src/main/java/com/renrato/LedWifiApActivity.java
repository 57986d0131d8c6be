/*
 * Screen that shows and sets the access point a lamp broadcasts. onCreate looks up the cached
 * DeviceInfo of getMacId(). If that lamp's AP settings are already in the cache, it fills the
 * fields at once. Otherwise it shows a waiting dialog and queues an AP query, and handleMessage
 * fills the fields when the GET_AP_INFO answer for that lamp arrives. Submitting validates the
 * ssid and key and queues one set command per lamp in mutiLedControlList. A later GET_AP_INFO
 * answer with arg2 1 then closes the screen.
 */
package com.renrato;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrato.Common.Device.ApInfo;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Signaling.Signaling_0x04_WifiRouter;
import com.renrato.Common.Signaling.Signaling_0x04_WifiRouter.WifiModeCollect;
import com.renrato.util.CommonApi;
import com.zaldetor.R;

/**
 * The lamp's own Wi-Fi access point: shows the first selected lamp's settings and sends a new
 * ssid and key to every selected lamp.
 */
public class LedWifiApActivity extends BaseActivity {

	private EditText ssid = null;
	private EditText password = null;
	private TextView auth_type = null;
	private TextView channel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_led_wifi_ap);

		ssid = (EditText) findViewById(R.id.ssid);
		password = (EditText) findViewById(R.id.password);
		auth_type = (TextView) findViewById(R.id.auth_type);
		channel = (TextView) findViewById(R.id.channel);
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submitApInfo();
			}
		});

		// With no cached device for the current mac there is nothing to show, so the screen hands
		// over to the lamp list and returns before any query is queued.
		DeviceInfo deviceInfo = LedApplication.getDeviceInfo(getMacId());
		if (deviceInfo == null) {
			ChangeActivity(LedListActivity.class);
			return;
		}
		// Status 2 means the lamp has already answered the AP query.
		if (deviceInfo.apInfoStatus != 2) {
			showWaitingDialog(R.string.get_led_info, R.string.please_wait);
			new Signaling_0x04_WifiRouter(getMacId(), (byte) WifiModeCollect.WIFI_MODE_AP).AddToSendingQueue();
		} else {
			updateApInfo(deviceInfo.apInfo);
		}
	}

	private void updateApInfo(ApInfo apInfo) {
		if (apInfo != null) {
			// Reported values are trimmed for display, but submitApInfo sends the field text as
			// typed, without trimming.
			ssid.setText(apInfo.getSsid().trim());
			password.setText(apInfo.getApKey().trim());
			auth_type.setText(String.valueOf(apInfo.getAuthType()));
			channel.setText(String.valueOf(apInfo.getCh()));
		}
	}

	// 0 when the ssid and key may be sent, else the id of the message that tells why not.
	static int checkSsidAndKey(String strSsid, String strKey, boolean bCheckKey) {
		// Checks run in order and the first failure wins: an empty ssid with a 5-char key reports
		// ap_cannot_be_null, not the key length. Lengths count chars, so a 32-char ssid passes and
		// 33 fails; with bCheckKey false the key is never looked at.
		if (strSsid.isEmpty()) return R.string.ap_cannot_be_null;
		if (strSsid.length() > 32) return R.string.ap_cannot_big_32;
		if (bCheckKey && strKey.length() < 8) return R.string.pwd_cannot_small_8;
		if (bCheckKey && strKey.length() > 16) return R.string.pwd_cannot_big_16;
		return 0;
	}

	private void submitApInfo() {
		String strSsid = ssid.getText().toString();
		String strKey = password.getText().toString();
		int iAlertTextId = checkSsidAndKey(strSsid, strKey, true);
		if (iAlertTextId != 0) {
			LedApplication.showToast(CommonApi.getApplication(), getString(iAlertTextId));
			return;
		}
		// The auth type, crypt type and channel stay as the first lamp reported them.
		byte authType = 0, cryptType = 0, ch = 0;
		// Read at submit time, so values from an AP answer that arrived after onCreate are used;
		// if the device or its apInfo is missing, all three go out as 0.
		DeviceInfo deviceInfo = LedApplication.getDeviceInfo(getMacId());
		if (deviceInfo != null && deviceInfo.apInfo != null) {
			authType = deviceInfo.apInfo.getAuthType();
			cryptType = deviceInfo.apInfo.getCryptType();
			ch = deviceInfo.apInfo.getCh();
		}
		showWaitingDialog(R.string.please_wait, R.string.wait_for_response);
		// Each command carries its own lamp's mac but the same ssid, key and auth settings; the
		// dialog stays up until a set answer for getMacId() comes back.
		for (LedMark ledMark : mutiLedControlList) {
			new Signaling_0x04_WifiRouter(ledMark.macId, (byte) 1, (byte) 1, strSsid, strKey, (byte) WifiModeCollect.WIFI_MODE_AP, authType, cryptType, ch)
					.AddToSendingQueue();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case EventIdCollect.GET_AP_INFO: {
			DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
			// Answers for other lamps, such as the rest of a multi-lamp set, are ignored here, so
			// only the lamp of getMacId() closes the dialog or fills the fields.
			if (deviceInfo != null && CommonApi.isMacEquals(deviceInfo.macId, getMacId())) {
				closeWaitingDialog();
				// arg2 1 is the answer to a set.
				if (msg.arg2 == 1) {
					LedApplication.showToast(CommonApi.getApplication(), getString(R.string.ap_setup_success));
					backToPrevActivity();
				} else {
					updateApInfo(deviceInfo.apInfo);
				}
			}
		}
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
