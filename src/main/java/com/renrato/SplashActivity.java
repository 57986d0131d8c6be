/*
 * Shows the splash layout, waits 800 ms, initialises the application object if there is one, then
 * switches to LedMainActivity 1500 ms later. When the application is null, the screen stays on the
 * splash.
 */
package com.renrato;

import android.os.Bundle;
import android.os.Handler;

import com.renrato.util.CommonApi;
import com.zaldetor.R;

public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityNoMemory(this);
		setContentView(R.layout.activity_splash);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				LedApplication app = CommonApi.getApplication();
				if (app != null) {
					app.init();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							ChangeActivity(LedMainActivity.class);
						}
					}, 1500);
				}
			}
		}, 800);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
