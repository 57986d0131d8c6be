/*
 * Screen that adds or edits a router the selected lamps should join in station mode. Intent extras
 * preset the ssid and password and can lock the ssid or hide the password row. The header's right
 * button arrives as a message and runs submitRouter. submitRouter validates the input with
 * LedWifiApActivity.checkSsidAndKey, stores the router and queues a station-mode set command for
 * each lamp in mutiLedControlList. A GET_LOUTER_INFO set answer closes the dialog and opens the
 * router list.
 */
package com.renrato;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.renrato.Common.Signaling.Signaling_0x04_WifiRouter;
import com.renrato.Common.Signaling.Signaling_0x04_WifiRouter.WifiModeCollect;
import com.renrato.util.CommonApi;
import com.zaldetor.R;

/**
 * Adds or edits a router the lamps should join: saves it locally and sends it to every selected
 * lamp. The header's right button submits.
 */
public class RouterAddActivity extends BaseActivity {

	private EditText edit_ssid = null;
	private EditText edit_password = null;
	private boolean bConstPwd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_router);

		edit_ssid = (EditText) findViewById(R.id.edit_ssid);
		edit_password = (EditText) findViewById(R.id.edit_password);

		Intent intent = getIntent();
		edit_ssid.setText(intent.getStringExtra("ssid"));
		edit_password.setText(intent.getStringExtra("password"));
		// A fixed ssid can't be edited, and a fixed (open) password isn't asked for.
		edit_ssid.setEnabled(!intent.getBooleanExtra("constSsid", false));
		bConstPwd = intent.getBooleanExtra("constPwd", false);
		if (bConstPwd) {
			findViewById(R.id.password_layout).setVisibility(View.GONE);
		}
	}

	private void submitRouter() {
		String strSsid = edit_ssid.getText().toString();
		String strKey = edit_password.getText().toString();
		// With a fixed password the key is not checked, so an empty key is accepted; the ssid is
		// still required and limited to 32 chars.
		int iAlertTextId = LedWifiApActivity.checkSsidAndKey(strSsid, strKey, !bConstPwd);
		if (iAlertTextId != 0) {
			LedApplication.showToast(CommonApi.getApplication(), getString(iAlertTextId));
			return;
		}
		// The router is stored before any lamp answers, with auth type, crypt type and channel all
		// 0, the same zeros the commands below carry.
		CommonApi.insertRouterToList(strSsid, strKey, (byte) 0, (byte) 0, (byte) 0);
		showWaitingDialog(R.string.please_wait, R.string.wait_for_response);
		for (LedMark ledMark : mutiLedControlList) {
			new Signaling_0x04_WifiRouter(ledMark.macId, (byte) 1, (byte) 1, strSsid, strKey, (byte) WifiModeCollect.WIFI_MODE_STA, (byte) 0, (byte) 0, (byte) 0)
					.AddToSendingQueue();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case EventIdCollect.UI_CLICK_PAGE_HEADER_RIGHT_BTN:
			submitRouter();
			break;
		case EventIdCollect.GET_LOUTER_INFO:
			// BaseActivity's handling runs first for every router answer; only a set answer also
			// closes the dialog and moves to the list, and no mac is compared, so an answer from
			// any lamp does this.
			super.handleMessage(msg);
			// arg2 1 is the answer to a set.
			if (msg.arg2 == 1) {
				closeWaitingDialog();
				ChangeActivity(RouterListActivity.class);
			}
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
